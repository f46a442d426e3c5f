/*
 * Main screen that lays out the installed apps in paged three-column grids, shows a rotating
 * saved-traffic counter, and starts apps through a VPN path. The app grid is rebuilt from
 * Application.commonAppList by lazyinit, and again whenever a GAME_INFO_CHANGE broadcast arrives.
 * Saved-traffic figures come from the saved_value broadcast and from preferences into the pending
 * newSaved* fields, and the number-view listener copies them into the displayed fields.
 * switchSavedTypeRunnable, posted on the shared handler h, cycles the selected type every 3 s and
 * starts a GetUserSavedValueThread at most every 30 s. Launching goes OpenVpn, then
 * onActivityResult, then openApp, which may enable mobile data and retry before activating the VPN
 * and starting LaunchThread.
 */
package com.bravidor.mini.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.mini.Application;
import com.bravidor.mini.Constants;
import com.bravidor.mini.R;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.business.RamClean;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.observer.NetworkChangeListener;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.thread.LaunchThread;
import com.bravidor.mini.thread.RegistAndOpen;
import com.bravidor.mini.utils.NetworkUtil;
import com.bravidor.mini.utils.NewProtocolUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.StringUtil;
import com.bravidor.mini.utils.TrafficUtil;
import com.bravidor.mini.utils.UpdateAgent;
import com.bravidor.mini.view.AppAdapter;
import com.bravidor.mini.view.GuideView;
import com.bravidor.mini.view.PageSelector;
import com.bravidor.mini.view.SavedNumberView;
import com.bravidor.mini.view.ScrollLayout;
import com.bravidor.mini.view.ScrollLayout.PagerChangeListener;
import com.bravidor.mini.view.TipsView;
import com.bravidor.mini.view.floatwindow.FloatController;
import com.bravidor.mini.view.floatwindow.FloatWindowService;
import com.bravidor.mini.vpn.vpn.LocalVpnService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity{

	private static final String TAG = "MainActivity";
	private Context mContext = this;
	public static final int SHOW_PROGRESS = 1;
	public static final int DISMISS_PROGRESS = 2;
	public boolean showAinimation = true;
	private AppChangeReciver changeReciver;
	private ScrollLayout mAppScroll;
	private ArrayList<AppAdapter> adapterList;
	private SavedNumberView savedNumberView;
	private PageSelector pageSelector;
	private CheckedTextView savedTodayView;
	private CheckedTextView savedTotalView;
	private CheckedTextView savedAllView;
	private GuideView guideView;
	/**
	 * Displayed values for the three counter types; they change only through the number-view
	 * listener, setSavedBytesForUser's day reset, or initView.
	 */
	private long savedTodayBytes;
	private long savedTotalBytes;
	private long savedAllBytes;
	private ProgressDialog dialog;
	private boolean showingGuide = false; 
	/**
	 * Day key compared with the stored last_save_date to decide whether today's counter continues
	 * or starts again from zero.
	 */
	private SimpleDateFormat todayFormater = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
	private VpnManage vpnManage;
	
	private static final long SWITCH_SAVED_TYPE_INTERVAL = 3 * 1000;
	private static final long QUERY_SAVED_VALUE_INTERVAL = 30*1000;
	/**
	 * Null while no query is running; the rotation runnable starts a new query only when this is
	 * null, and the thread clears it in its finally block.
	 */
	private GetUserSavedValueThread getUserSavedValueThread;
	
	/**
	 * Set in ExperienceDialog.show and cleared by its OK button, so a repeated onStart does not
	 * stack a second dialog.
	 */
	boolean experenceModeDialogIsShowing = false;
	
	private static final long BACK_TO_EXIT_DELAY = 5000;
	/**
	 * Starts at 0, so the first back press always falls outside the 5000 ms window and only shows
	 * the confirmation toast.
	 */
	private long lastPressedBackTime = 0;

	/**
	 * When a VPN is available, records that the icon was clicked and asks the system for VPN
	 * consent with request code 1. A null prepare intent means consent already exists, so
	 * onActivityResult is called directly with request code 0 and RESULT_OK; in that path the
	 * requestCode == 1 branch that turns on the float window is skipped.
	 */
	public void OpenVpn()
	{
		VpnManage vpnManage = new VpnManage(mContext);
		boolean isAvailable = vpnManage.isVPNAvailable();
		if (isAvailable) {
			SharedPreferenceUtil.saveBooleanParam(mContext, SystemConfig.FILE_NAME, SystemConfig.KEY_CLICK_ICON, true);
			
			Intent intent = LocalVpnService.getPrepareVpnIntent(this);
			if (intent != null) {
				startActivityForResult(intent, 1);
			} else {
				onActivityResult(0, Activity.RESULT_OK, null);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.activity_main);
		changeReciver = new AppChangeReciver();
		adapterList = new ArrayList<AppAdapter>();
		vpnManage = new VpnManage(this);
		// Both receivers are registered before the grid is built and are unregistered in
		// onDestroy.
		registerReceiver(changeReciver, new IntentFilter(Constants.GAME_INFO_CHANGE));
		registerReceiver(savedValueReceiver, new IntentFilter("com.bravidor.mini.saved_value"));
		// initView must run first: lazyinit uses mAppScroll and pageSelector, which initView looks
		// up.
		initView();
		
		lazyinit();
		
		getUserSavedValueThread = new GetUserSavedValueThread();
		// First saved-value query at creation; later ones come from switchSavedTypeRunnable.
		getUserSavedValueThread.start();
		
		new UpdateAgent(this, null).checkNewVersion(false);
	}
	

	@Override
	public void onBackPressed() {
		// While the guide is showing, back is swallowed entirely.
		if(showingGuide){
			return;
		}
		// Example: a press at time t stores t and shows the toast; a second press before t + 5000
		// ms finishes; a later one restarts the window.
		long time = System.currentTimeMillis();
		if(time - lastPressedBackTime < BACK_TO_EXIT_DELAY){
			finish();
		}else{
			lastPressedBackTime = time;
			Toast.makeText(this, R.string.main_back_confirm, Toast.LENGTH_LONG).show();
		}
	}


	private void startFloatWindowService() {
		Intent intent = new Intent(this,FloatWindowService.class);
		startService(intent);
	}


	private void showExperenceModeDialog() {
		boolean isExperenceMode = SharedPreferenceUtil.getBooleanParam(this, SystemConfig.FILE_NAME, SystemConfig.EXPERENCE_MODE, false);
		if(isExperenceMode && !experenceModeDialogIsShowing){
			new ExperienceDialog(this).show();
			MobclickAgent.onEvent(this, "101_FinishedExperenceMode");
		}
	}
	
	private void initView() {
		// The flag is written true when the guide ends, so a false value, the default on first
		// run, means the guide has not yet been completed.
		if(!SharedPreferenceUtil.getBooleanParam(this, SystemConfig.FILE_NAME, SystemConfig.SHOULD_SHOW_GUIDE, false)){
			guideView = (GuideView) findViewById(R.id.act_main_guid_view);
			guideView.showGuide(new GuideView.OnGuideEndListener() {
				
				@Override
				public void onGuideEnd() {
					SharedPreferenceUtil.saveBooleanParam(getApplicationContext(), SystemConfig.FILE_NAME, SystemConfig.SHOULD_SHOW_GUIDE, true);
					MobclickAgent.onEvent(MainActivity.this, "103_finish_guide");
					showingGuide = false;
				}
			});
			showingGuide = true;
		}
		findViewById(R.id.action_setting).setOnClickListener(actionBarClickListener);
		findViewById(R.id.action_add).setOnClickListener(actionBarClickListener);
		mAppScroll = (ScrollLayout) findViewById(R.id.activity_main_app_container);
		pageSelector = (PageSelector) findViewById(R.id.activity_main_page_selector);
		savedNumberView = (SavedNumberView) findViewById(R.id.savedNumberTextView);
		savedNumberView.setOnNumberChangedListener(onSavedNumberChangedListener);
		savedTodayView = (CheckedTextView) findViewById(R.id.savedTodayTextView);
		savedTotalView = (CheckedTextView) findViewById(R.id.savedTotalTextView);
		savedAllView = (CheckedTextView) findViewById(R.id.savedAllTextView);
		savedTodayView.setOnClickListener(savedClickListener);
		savedTotalView.setOnClickListener(savedClickListener);
		savedAllView.setOnClickListener(savedClickListener);
		// Total and country-wide figures are read from the qb_user preferences written by
		// setSavedBytesForUser and elsewhere.
		savedTotalBytes = SharedPreferenceUtil.getLongParam(this, "qb_user", "save_byte");
		savedAllBytes = SharedPreferenceUtil.getLongParam(this, "qb_user", "china_save_byte");
		String lastDate = SharedPreferenceUtil.getStringParam(this, "qb_user", "last_save_date");
		String currentDate = todayFormater.format(new Date());
		// Today's value is the total minus the total stored at the start of the day. Example:
		// total 5,000,000 and last_save_byte 3,000,000 on the same date gives 2,000,000; a
		// different date gives 0.
		if(currentDate.equalsIgnoreCase(lastDate)){
			savedTodayBytes = savedTotalBytes - SharedPreferenceUtil.getLongParam(this, "qb_user", "last_save_byte");
		}else{
			savedTodayBytes = 0;
		}
		// Seeding the pending values equal to the displayed ones means the change listener finds
		// nothing to copy until new data arrives.
		newSavedTodayBytes = savedTodayBytes;
		newSavedTotalBytes = savedTotalBytes;
		newSavedAllBytes = savedAllBytes;
		setSavedChecked(R.id.savedTodayTextView);
		findViewById(R.id.savedBallLayout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the ball does not switch the type; it only restarts the 3 s countdown
				// before the next automatic switch.
				h.removeCallbacks(switchSavedTypeRunnable);
				h.postDelayed(switchSavedTypeRunnable, SWITCH_SAVED_TYPE_INTERVAL);
			}
		});
		
		mAppScroll.setPagerChangeListener(new PagerChangeListener() {
			
			@Override
			public void pageChange(int pageIndex) {
				pageSelector.setSelect(pageIndex);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When the shared list is empty, installed apps are loaded from the database off the UI
		// thread. The broadcast then makes AppChangeReciver call lazyinit, so the grid is rebuilt
		// with the loaded list.
		if(Application.commonAppList.isEmpty()){
			new AsyncTask<Void, Void, List<CommonApp>>(){
				@Override
				protected List<CommonApp> doInBackground(Void... params) {
					return DaoUtil.getDao(mContext).getCommonAppDao().queryBuilder().where(CommonAppDao.Properties.Installed.eq(true)).list();
				}
				@Override
				protected void onPostExecute(List<CommonApp> result) {
					if(result != null){
						Application.commonAppList = result;
						sendBroadcast(new Intent(Constants.GAME_INFO_CHANGE));
					}
				}
				
			}.execute();
		}
		// One-shot flag set for launches from the float window: the VPN flow is started and the
		// flag is cleared so a later resume does not repeat it.
		boolean launchFromFloatWindow = SharedPreferenceUtil.getBooleanParam(mContext, SystemConfig.FILE_NAME,
				"LAUNCH_MAINACTIVITY_FROM_FLOATWINDOW", false);
		if (launchFromFloatWindow) {
			OpenVpn();
			SharedPreferenceUtil.saveBooleanParam(mContext,
					SystemConfig.FILE_NAME,
					"LAUNCH_MAINACTIVITY_FROM_FLOATWINDOW", false);
		}
		// Removing before posting keeps only one rotation chain alive, because the runnable
		// reposts itself.
		h.removeCallbacks(switchSavedTypeRunnable);
		h.postDelayed(switchSavedTypeRunnable, SWITCH_SAVED_TYPE_INTERVAL);
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Rotation stops while paused and restarts in onResume.
		h.removeCallbacks(switchSavedTypeRunnable);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog = null;
		Application.MainActivityRun = false;
		unregisterReceiver(changeReciver);
		unregisterReceiver(savedValueReceiver);
	}

	/**
	 * Rebuilds the grid pages from Application.commonAppList, APP_NUM (9) apps per page. Example:
	 * 20 apps gives pageNum 2 and remaind 2, so there are three pages and the selector shows 3.
	 * With 5 apps, pageNum is 0, the selector is hidden and one page holds 5. With 9 apps, pageNum
	 * is 1 and remaind 0, so the selector is visible with count 1.
	 */
	private void lazyinit() {
		ArrayList<GridView> viewList = new ArrayList<GridView>();
		// Old pages are removed even when the list is empty, in which case the container is left
		// empty and the selector is not touched.
		if(mAppScroll != null)
			mAppScroll.removeAllViews();
		if (!Application.commonAppList.isEmpty()) {
			int pageNum = Application.commonAppList.size() / APP_NUM;
			int remaind = Application.commonAppList.size() % APP_NUM;
			if (pageNum > 0) {
				pageSelector.setVisibility(View.VISIBLE);
			} else {
				pageSelector.setVisibility(View.GONE);
			}
			pageSelector.setSelecterNum(remaind == 0 ? pageNum : pageNum + 1);
			// adapterList holds only the adapters of the current pages; getGridView appends to it.
			adapterList.clear();
			
			for(int i = 0;i<pageNum;i++){
				ArrayList<CommonApp> pieList = new ArrayList<CommonApp>();
				for(int z = 0;z<APP_NUM;z++){
					pieList.add(Application.commonAppList.get(i*APP_NUM + z));
				}
				viewList.add(getGridView(pieList));
			}
			if(remaind != 0){
				ArrayList<CommonApp> pieList = new ArrayList<CommonApp>();
				for(int z = 0;z<remaind;z++){
					pieList.add(Application.commonAppList.get(pageNum*APP_NUM + z));
				}
				viewList.add(getGridView(pieList));
			}
			mAppScroll.addChildView(viewList);
		}
	}
	/**
	 * Builds one page: three columns, so nine apps form a 3x3 grid; the transparent selector
	 * removes the press highlight.
	 */
	private GridView getGridView(ArrayList<CommonApp> list) {

		AppAdapter adpter = new AppAdapter(this, list);
		adapterList.add(adpter);
		GridView child = new GridView(this);
		child.setNumColumns(3);
		child.setAdapter(adpter);
		child.setSelector(new ColorDrawable(Color.TRANSPARENT));
		return child;
	}
	public static final int APP_NUM = 9;
	
	public static final int ALERT_REGISTE_FAILED = 8;
	public static final int SAVE_MONEY_ANIMATION = 7;
	
	class AppChangeReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			lazyinit();

		}

	}
	
	/**
	 * Handles progress and registration messages; it is passed to RegistAndOpen in openApp and
	 * also carries the rotation runnable.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				showProgressDialog();
				break;
			case DISMISS_PROGRESS:
				dismissProgressDialog();
				break;
			case ALERT_REGISTE_FAILED:
				// After the registration-failed toast, a DISMISS_PROGRESS message is queued so the
				// progress dialog closes.
				Toast.makeText(MainActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
				sendEmptyMessage(DISMISS_PROGRESS);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cycles the selected counter today → total → all → today and reposts itself every 3 s.
	 * lastQueryTime starts when the activity is constructed, so the first periodic query comes
	 * more than 30 s later. A query starts only if the previous thread has finished.
	 */
	private Runnable switchSavedTypeRunnable = new Runnable() {
		private long lastQueryTime = System.currentTimeMillis();
		@Override
		public void run() {
			if (savedTodayView.isChecked()) {
				setSavedChecked(R.id.savedTotalTextView);
			} else if (savedTotalView.isChecked()) {
				setSavedChecked(R.id.savedAllTextView);
			} else {
				setSavedChecked(R.id.savedTodayTextView);
			}
			h.postDelayed(this, SWITCH_SAVED_TYPE_INTERVAL);
			
			//每30秒向服务器查询一次节省的流量值
			long now = System.currentTimeMillis();
			if(now - lastQueryTime > QUERY_SAVED_VALUE_INTERVAL
					&& getUserSavedValueThread == null){
				getUserSavedValueThread = new GetUserSavedValueThread();
				getUserSavedValueThread.start();
				lastQueryTime = now;
			}
		}
	};
	
	private long newSavedTodayBytes;
	private long newSavedTotalBytes;
	private long newSavedAllBytes;
	/**
	 * Whenever the number view invokes this listener, only the currently selected type's pending
	 * value is copied into its displayed field and animated as an increment; the other types keep
	 * their old displayed values until selected.
	 */
	private SavedNumberView.OnNumberChangedListener onSavedNumberChangedListener = new SavedNumberView.OnNumberChangedListener() {
		
		@Override
		public void onChanged() {
			if(savedTodayView.isChecked()){
				if(savedTodayBytes != newSavedTodayBytes){
					savedTodayBytes = newSavedTodayBytes;
					updateSavedValue(true);
				}
			}else if(savedTotalView.isChecked()){
				if(savedTotalBytes != newSavedTotalBytes){
					savedTotalBytes = newSavedTotalBytes;
					updateSavedValue(true);
				}
			}else if(savedAllView.isChecked()){
				if(savedAllBytes != newSavedAllBytes){
					savedAllBytes = newSavedAllBytes;
					updateSavedValue(true);
				}
			}
		}
	};
	
	private BroadcastReceiver savedValueReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action check repeats the registration filter. Country-wide bytes go straight to
			// the pending field; the user's bytes go through setSavedBytesForUser so they are
			// persisted and today's share is recomputed.
			if(intent.getAction().equalsIgnoreCase("com.bravidor.mini.saved_value")){
				if(intent.hasExtra("saved_for_china")){
					newSavedAllBytes = intent.getLongExtra("saved_for_china", 0l);
				}
				if(intent.hasExtra("saved_for_user")){
					setSavedBytesForUser(intent.getLongExtra("saved_for_user", 0l));
				}
			}
		}
	};

	/**
	 * Non-null while a mobile-data retry chain is pending; openApp will not start a second chain
	 * while it is set.
	 */
	private OpenMobileDataRunnable openMobileDataRunnable = null;

	protected void showProgressDialog() {
		// A new cancelable dialog is created on each SHOW_PROGRESS message; its message means
		// "registering".
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在注册");
		dialog.setCancelable(true);
		dialog.show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		showExperenceModeDialog();
		// Off mobile data an open VPN is closed each time the activity starts.
		if(NetworkUtil.getNetworkType(this) != NetworkChangeListener.NET_TYPE_GPRS){
			if(vpnManage.isOpened()){
				vpnManage.close();
			}
		}
		// The float window service is started only when its stored switch is on.
		if(FloatController.status(mContext)){
			startFloatWindowService();
		}
		
		// Preferences may have grown while the activity was stopped; only a larger positive total
		// is applied. Example: stored 6,000,000 with 5,000,000 displayed calls
		// setSavedBytesForUser(6,000,000).
		long bytes = SharedPreferenceUtil.getLongParam(this, "qb_user", "save_byte");
		if(bytes > 0 && bytes > savedTotalBytes){
			setSavedBytesForUser(bytes);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// IS_NEW_USER stays true only until the first onStop. The event is logged if that first
		// session ended without OpenVpn having set KEY_CLICK_ICON.
		boolean isNewUser = SharedPreferenceUtil.getBooleanParam(this, SystemConfig.FILE_NAME, SystemConfig.IS_NEW_USER, true);
		boolean clickedIcon = SharedPreferenceUtil.getBooleanParam(mContext, SystemConfig.FILE_NAME, SystemConfig.KEY_CLICK_ICON, false);
		if(isNewUser && !clickedIcon){
			MobclickAgent.onEvent(this, "101_NotUsedOnFirst");
		}
		SharedPreferenceUtil.saveBooleanParam(this, SystemConfig.FILE_NAME, SystemConfig.IS_NEW_USER, false);
		// abort makes any already posted retry return immediately; clearing the field lets a later
		// openApp start a fresh chain.
		if(openMobileDataRunnable != null){
			openMobileDataRunnable.abort();
			openMobileDataRunnable = null;
		}
	}

	@Override
	protected void dismissProgressDialog() {
		// Exceptions from dismissing are caught and printed, so a failed dismiss does not
		// propagate.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void OnActionBarSettingClick() {
		Intent intent = new Intent(this, MoreActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Target package stored under CurrentApp preferences; it may be empty, in which case no
		// app is opened on success.
		String packageName = SharedPreferenceUtil.getStringParam(
				getApplicationContext(), CurrentApp.FILE_NAME,
				CurrentApp.PACKAGE_NAME);
		Log.i(TAG, "resultCode=" + resultCode + "\trequestCode=" + requestCode
				+ "\tpackageName=" + packageName);
		// Request code 1 comes only from the system consent flow in OpenVpn, so only then is the
		// float switch turned on and its service started.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				FloatController.changeSwitchStatus(this, true);
				startFloatWindowService();
			}
			if (!StringUtil.isNull(packageName)) {
				openApp(packageName);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// On cancel, an app is launched without the VPN only if the no-VPN float-window flag
			// is set; the flag is then cleared.
			boolean launchFromFloatWindow = SharedPreferenceUtil.getBooleanParam(mContext, SystemConfig.FILE_NAME,
					"LAUNCH_MAINACTIVITY_FROM_FLOATWINDOW_4_NO_VPN", false);
			if (launchFromFloatWindow) {

				new LaunchThread(packageName, this, null, getApplicationContext(), packageName).start();
				SharedPreferenceUtil.saveBooleanParam(mContext,
						SystemConfig.FILE_NAME,
						"LAUNCH_MAINACTIVITY_FROM_FLOATWINDOW_4_NO_VPN", false);
			}
		}

	}

	/**
	 * Without a network, turns on mobile data, shows a tip and checks again after 2 s via
	 * OpenMobileDataRunnable. With a network, marks experience mode on the first VPN open and
	 * shows tips. It then either starts RegistAndOpen and returns, when not yet activated, or
	 * opens the VPN and starts LaunchThread.
	 */
	private void openApp(String packageName) {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			// A call made while a retry chain is pending is dropped; the chain itself calls
			// openApp again once the network appears.
			if(openMobileDataRunnable == null){
				NetworkUtil.setMobileDataEnabled(this, true);
				MobclickAgent.onEvent(this, "103_enable_mobile_data");
			
				Toast toast = TipsView.showTips(this, getString(R.string.tips_enable_mobile_data));
				openMobileDataRunnable = new OpenMobileDataRunnable(toast,packageName);
				new Handler().postDelayed(openMobileDataRunnable, 2000);
			}
		} else {
			boolean isFirstOpenVPN = SharedPreferenceUtil.getBooleanParam(this, SystemConfig.FILE_NAME, SystemConfig.IS_FIRST_OPEN_VPN, true);
			if(isFirstOpenVPN){	//标识体验模式
				SharedPreferenceUtil.saveBooleanParam(this, SystemConfig.FILE_NAME, SystemConfig.EXPERENCE_MODE, true);
				SharedPreferenceUtil.saveBooleanParam(this, SystemConfig.FILE_NAME, SystemConfig.IS_FIRST_OPEN_VPN, false);
				
				MobclickAgent.onEvent(this, "101_FirstOpenVpn");
			}
			
			
			//display tips
			try {
				RamClean rc = new RamClean(this);
				boolean free = rc.status();
				if(free){
					String cleanedMemory = mContext.getString(R.string.tips_cleaned_memory);
					TipsView.showTips(mContext, cleanedMemory);
				}
				
				boolean isMobileNetwork = (NetworkUtil.getNetworkType(mContext) == NetworkChangeListener.NET_TYPE_GPRS);
				// The saved-traffic tip is shown if any condition holds, and OPENING_VPN is reset
				// so that condition fires only once.
				if(vpnManage.isOpened() || isFirstOpenVPN || (Constants.OPENING_VPN) || isMobileNetwork){
					String flowSaved = mContext.getString(R.string.tips_flow_saved);
					TipsView.showTips(mContext, flowSaved);
					Constants.OPENING_VPN = false;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			//VPN
			if(!vpnManage.hasActivated()){
				RegistAndOpen rao = new RegistAndOpen(this,h);
				rao.start();
				return;
			}
			vpnManage.open();
			new LaunchThread(packageName, this, null, getApplicationContext(), packageName)
				.start();
		}
		
	}
	
	
	private class OpenMobileDataRunnable implements Runnable{
		/**
		 * With a 2000 ms delay per attempt, connectivity is checked about 2, 4, 6, 8 and 10 s
		 * after the first post. The fifth failed check shows the failure tip. It, and a check
		 * that finds the network, clear openMobileDataRunnable so a later openApp can start a
		 * new chain.
		 */
		private int retry = 5;
		private Toast toast = null;
		private String packageName = null;
		
		/**
		 * The toast is kept so it can be shown again between attempts and cancelled on success or
		 * final failure.
		 */
		public OpenMobileDataRunnable(Toast toast, String packageName){
			this.toast = toast;
			this.packageName = packageName;
		}
		
		public void abort(){
			packageName = null;
		}
		
		@Override
		public void run() {
			if(packageName == null) return;
			
			if(NetworkUtil.isNetworkAvailable(MainActivity.this)){
				if(toast != null){
					toast.cancel();
				}
				openMobileDataRunnable = null;
				// On success the field is cleared first, so the openApp call below is not blocked
				// by the pending-chain check and takes its network-available branch.
				openApp(packageName);
			} else{
				retry--;
				if(retry <= 0){
					if(toast != null){
						toast.cancel();
					}
					TipsView.showTips(MainActivity.this, getString(R.string.tips_enable_mobile_data_failed));
					openMobileDataRunnable = null;
				} else {
					if(toast != null){
						toast.show();
					}
					new Handler().postDelayed(this, 2000);
				}
			}
		}
	}
	
	/**
	 * Persists the new user total and recomputes today's share. On the same date, today = total −
	 * last_save_byte. On a new date, the baseline becomes the current total, the date is stored
	 * and today is 0. Example: a new day at 7,000,000 stores baseline 7,000,000; later that day
	 * 7,500,000 gives 500,000.
	 */
	private void setSavedBytesForUser(long bytes){
		newSavedTotalBytes = bytes;
		SharedPreferenceUtil.saveLongParam(this, SystemConfig.FILE_NAME, "lastSaveData", newSavedTotalBytes);
		SharedPreferenceUtil.saveLongParam(this, "qb_user", "save_byte", newSavedTotalBytes);
		String lastDate = SharedPreferenceUtil.getStringParam(this, "qb_user", "last_save_date");
		String currentDate = todayFormater.format(new Date());
		if(currentDate.equalsIgnoreCase(lastDate)){
			newSavedTodayBytes = newSavedTotalBytes - SharedPreferenceUtil.getLongParam(this, "qb_user", "last_save_byte", 0l);
		}else{
			// The displayed today value is reset directly too, so the counter drops to 0 without
			// waiting for the listener.
			savedTodayBytes = 0l;
			newSavedTodayBytes = 0l;
			SharedPreferenceUtil.saveLongParam(this, "qb_user", "last_save_byte", newSavedTotalBytes);
			SharedPreferenceUtil.saveStringParam(this, "qb_user", "last_save_date", currentDate);
		}
		Log.v("TEST","Saved for user:" + newSavedTotalBytes + ", today:" + newSavedTodayBytes);
	}
	
	/**
	 * Pushes the selected type's displayed value to the number view on the UI thread. increment is
	 * false when the type is switched and true when the listener copies in a new value.
	 */
	private void updateSavedValue(final boolean increment){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(savedTodayView.isChecked()){
					savedNumberView.updateValue(savedTodayBytes, increment);
				}else if(savedTotalView.isChecked()){
					savedNumberView.updateValue(savedTotalBytes, increment);
				}else if(savedAllView.isChecked()){
					savedNumberView.updateValue(savedAllBytes, increment);
				}
			}
		});
	}
	
	private OnClickListener actionBarClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_setting:
				OnActionBarSettingClick();
				break;
			case R.id.action_add:
				addApp();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Shows an informational dialog that only closes on OK and logs the event.
	 */
	private void addApp(){
		final Dialog d = new Dialog(this, R.style.dialog);
		d.setContentView(R.layout.alert_add_app_dialog);
		d.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
		MobclickAgent.onEvent(this, "110_add_app");
	}
	
	private OnClickListener savedClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Selecting a type by tap also restarts the 3 s countdown so the choice stays visible
			// for a full interval.
			setSavedChecked(v.getId());
			h.removeCallbacks(switchSavedTypeRunnable);
			h.postDelayed(switchSavedTypeRunnable, SWITCH_SAVED_TYPE_INTERVAL);
		}
	};
	
	/**
	 * Leaves exactly one of the three views checked and refreshes the number without animation;
	 * any other id is ignored.
	 */
	private void setSavedChecked(int resId) {
		switch (resId) {
		case R.id.savedTodayTextView:
			savedTotalView.setChecked(false);
			savedAllView.setChecked(false);
			savedTodayView.setChecked(true);
			updateSavedValue(false);
			break;
		case R.id.savedTotalTextView:
			savedAllView.setChecked(false);
			savedTodayView.setChecked(false);
			savedTotalView.setChecked(true);
			updateSavedValue(false);
			break;
		case R.id.savedAllTextView:
			savedTodayView.setChecked(false);
			savedTotalView.setChecked(false);
			savedAllView.setChecked(true);
			updateSavedValue(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * When not activated, tries activate up to four times (retry 3, 2, 1, 0) with a 1 s sleep
	 * after each failure. After four failures retry is −1 and the thread returns without querying.
	 * The finally block still clears the field, so the rotation can start another attempt 30 s
	 * later.
	 */
	private class GetUserSavedValueThread extends Thread{
		@Override
		public void run() {
			try{
				if(!vpnManage.hasActivated()){
					int retry = 3;
					while(retry >= 0){
						if(vpnManage.activate()){
							break;
						}
						retry--;
						SystemClock.sleep(1000);
					}
					if(retry < 0){
						return;
					}
				}
				if(vpnManage.hasActivated()){
					NewProtocolUtil.GetUserSaved(mContext);
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				// allow the periodic query to start a new thread
				synchronized (MainActivity.this) {
					getUserSavedValueThread = null;
				}
			}
		}
	}
	
	/**
	 * Non-cancelable dialog. OK clears experience mode, posts a VPN close when the network is not
	 * mobile, clears the showing flag and dismisses the dialog.
	 */
	private class ExperienceDialog extends Dialog{
		public ExperienceDialog(Context context) {
			super(context, R.style.dialog);
			setContentView(R.layout.alert_experience_dialog);
			setCancelable(false);
			findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferenceUtil.saveBooleanParam(getApplicationContext(), SystemConfig.FILE_NAME, SystemConfig.EXPERENCE_MODE, false);
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(NetworkUtil.getNetworkType(MainActivity.this) != NetworkChangeListener.NET_TYPE_GPRS){
								if(vpnManage.isVPNAvailable()){
									vpnManage.close();
								}
							}
						}
					});
					experenceModeDialogIsShowing = false;
					ExperienceDialog.this.dismiss();
				}
			});
		}
		@Override
		public void show() {
			super.show();
			long flow = SharedPreferenceUtil.getLongParam(MainActivity.this, "qb_user", "save_byte");
			String save = TrafficUtil.formatTrafficForString(flow, "#0.0");
			// 100 * 1024 = 102,400 bytes; above that, the message includes the total formatted
			// with one decimal, otherwise the second, fixed message is used.
			String s = flow > 100 * 1024 ? getString(R.string.main_experence_mode_message1, save) : getString(R.string.main_experence_mode_message2);
			((TextView)findViewById(R.id.messageTextView)).setText(s);
			
			// Set after showing, so showExperenceModeDialog does not open another while this one
			// is up.
			experenceModeDialogIsShowing = true;
		}
	}
}
