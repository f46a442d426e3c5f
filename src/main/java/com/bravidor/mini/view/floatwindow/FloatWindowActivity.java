/*
 * Shows the expanded float window: live network speed, the cumulative saved-data total and a grid
 * of up to five recent apps, with every exit turning back into the small floating window. A Timer
 * posts UPDATE_SPEED to UiHandler every two seconds, and the handler asks FloatController for a
 * fresh speed unit and then its number. The saved total comes first from preferences and then from
 * SaveDataSubject through update. Tapping an app stores its package and last-used date. It then
 * either opens the VPN, whose consent result is handled in onActivityResult before the app is
 * launched, or opens the loading screen.
 */
package com.bravidor.mini.view.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravidor.mini.Constants;
import com.bravidor.mini.R;
import com.bravidor.mini.activity.BaseActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.business.RamClean;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.observer.NetworkChangeListener;
import com.bravidor.mini.observer.Observer;
import com.bravidor.mini.observer.SaveDataSubject;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.thread.LaunchThread;
import com.bravidor.mini.thread.RegistAndOpen;
import com.bravidor.mini.utils.IOUtils;
import com.bravidor.mini.utils.NetworkUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.StringUtil;
import com.bravidor.mini.utils.TrafficUtil;
import com.bravidor.mini.view.TipsView;
import com.bravidor.mini.vpn.vpn.LocalVpnService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowActivity extends BaseActivity  implements
		Observer, OnClickListener {
	private static final String TAG = "FloatWindowActivity";
	private TextView mSpeedTxt;
	private ImageView mSpeedUnitImage;
	private TextView mSaveDataTxt;
	private ImageView mSaveDataUnitImage;
	private FloatController mFloatController;
	private ImageButton mSettingButton;
	private LinearLayout mSettingLayout;
	private ImageView mIconImage;
	private LinearLayout mIconLayout;
	private UiHandler mUiHandler;
	private Timer mTimer;
	private List<CommonApp> mCommonAppList;
	private Context mContext;
	private VpnManage vpnManage;
	/**
	 * Read once in onCreate; the speed display keys on it and does not reread it while the window
	 * stays open.
	 */
	private int mNetType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_floatwindow);
		// If the controller already exists, it keeps the context it was first given, not this
		// activity.
		mFloatController = FloatController.getInstance(this);
		mUiHandler = new UiHandler();
		// The same list object the controller refills; the adapter keeps this reference.
		mCommonAppList = mFloatController.getCommonAppList();
		mContext = this;
		vpnManage = new VpnManage(mContext);
		initLayout();
		showGridView();
		
		// The timer fires RefreshTask at once and then every 2000 ms on its own thread. The task
		// only posts to mUiHandler, which was created here on the main thread and so updates the
		// views there.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new RefreshTask(), 0, 2*1000);
		}
		// Registers this activity so update receives the saved total, then asks for it; the stored
		// total shown by initLayout fills the gap until the answer arrives.
		SaveDataSubject sds = new SaveDataSubject();
		sds.registerObserver(this);
		sds.requestSaveData(this);
		
		mNetType = NetworkUtil.getNetworkType(mContext);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void OnActionBarBackClick() {

	}

	@Override
	protected void OnActionBarSettingClick() {

	}

	@Override
	public void update(Object object) {
		// The subject must pass a Long; any other type throws ClassCastException here.
		long savedata = (Long) object;
		String saveData_num = TrafficUtil.getSaveDataNum(savedata);
		int saveData_res = TrafficUtil.getSaveDataUnitImageRes(savedata);
		// The null checks let an update arriving without views do nothing instead of failing.
		if (mSaveDataTxt != null) {
			mSaveDataTxt.setText(saveData_num);
		}
		if (mSaveDataUnitImage != null) {
			mSaveDataUnitImage.setImageResource(saveData_res);
		}
	}

	@Override
	public void onClick(View v) {
		// The button and its surrounding layout share each case, so a tap on either responds.
		switch (v.getId()) {
		case R.id.title_setting_layout:
		case R.id.title_setting:
			mFloatController.pushSettingView();
			MobclickAgent.onEvent(mContext, "102_click_floatwindow_setting");
			// The big window closes back to the small one, which floats over what was opened.
			showSmallWindow();
			break;
		case R.id.title_icon_layout:
		case R.id.title_icon:
			mFloatController.pushLoadingView();
			MobclickAgent.onEvent(mContext, "102_click_floatwindow_icon");
			showSmallWindow();
			break;
		}
	}

	private void updateSpeedView(int resid, String speed_num) {
		// On WiFi the speed text shows "--" while the unit image is still updated from the fresh
		// sample.
		if (mNetType == NetworkChangeListener.NET_TYPE_WIFI) {
			mSpeedTxt.setText("--");
		} else {
			mSpeedTxt.setText(speed_num);
		}
		mSpeedUnitImage.setImageResource(resid);
	}

	private void updateSaveDataView(int resid, String savedata_num) {
		// A zero saved total shows "--" instead of "0.0".
		if ("0.0".equals(savedata_num)) {
			mSaveDataTxt.setText("--");
		} else {
			mSaveDataTxt.setText(savedata_num);
		}
		mSaveDataUnitImage.setImageResource(resid);
	}

	private void initLayout() {
		// 背景事件
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.background);
		// Closes on the first event of any touch, such as ACTION_DOWN, so the window goes before a
		// tap completes.
		mLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showSmallWindow();
				return false;
			}
		});

		// 中间区域事件（为了屏蔽点击背景相应的关闭事件）
		findViewById(R.id.desktop_center_area).setClickable(true);

		mSpeedTxt = (TextView) findViewById(R.id.speed);// 当前的流量使用值
		mSettingButton = (ImageButton) findViewById(R.id.title_setting);
		mSpeedUnitImage = (ImageView) findViewById(R.id.speedUnit);
		mSettingButton.setOnClickListener(this);
		mSettingLayout = (LinearLayout) findViewById(R.id.title_setting_layout);
		mSettingLayout.setOnClickListener(this);
		mIconImage = (ImageView) findViewById(R.id.title_icon);
		mIconImage.setOnClickListener(this);
		mIconLayout = (LinearLayout) findViewById(R.id.title_icon_layout);
		mIconLayout.setOnClickListener(this);

		mSaveDataTxt = (TextView) findViewById(R.id.save);// 累积的节省流量值
		mSaveDataUnitImage = (ImageView) findViewById(R.id.saveUnit);// 累积的节省流量单位
		
		// Shows the stored total at once, before the observer's update arrives.
		updateSaveDataView(
				mFloatController.getOldSaveDataUnitImageRes(), mFloatController.getOldSaveDataNum());
	}

	private void showGridView() {
		GridView grigview = (GridView) findViewById(R.id.gridview);
		AppAdapter mAdapter = new AppAdapter(this, mCommonAppList);
		grigview.setAdapter(mAdapter);
	}
	
	public void OpenVpn() {
		VpnManage mVpnManage = new VpnManage(mContext);
		// When the VPN is not available nothing happens here, so an app tap only records the app
		// and closes the window.
		boolean isAvailable = mVpnManage.isVPNAvailable();
		if (isAvailable) {
			SharedPreferenceUtil.saveBooleanParam(mContext, SystemConfig.FILE_NAME, SystemConfig.KEY_CLICK_ICON, true);
			// A null prepare intent means no consent screen is needed. The method then calls
			// onActivityResult with RESULT_OK itself, so both paths share the launch logic there.
			Intent intent = LocalVpnService.getPrepareVpnIntent(getApplicationContext());
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, 0);
			} else {
				onActivityResult(0, RESULT_OK, null);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Proceeds only on RESULT_OK and when StringUtil.isNull does not report the package stored
		// by the app tap as empty; otherwise nothing launches.
		if (result == RESULT_OK) {
			String app = SharedPreferenceUtil.getStringParam(getApplicationContext(),
					CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME);
			if (!StringUtil.isNull(app)) {
				// Defaults to true, so the first successful open sets experience mode and clears
				// the flag, and later opens skip this branch.
				boolean isFirstOpenVPN = SharedPreferenceUtil.getBooleanParam(this,
						SystemConfig.FILE_NAME,
						SystemConfig.IS_FIRST_OPEN_VPN, true);
				if (isFirstOpenVPN) {
					SharedPreferenceUtil.saveBooleanParam(this,
							SystemConfig.FILE_NAME,
							SystemConfig.EXPERENCE_MODE, true);
					SharedPreferenceUtil.saveBooleanParam(this,
							SystemConfig.FILE_NAME,
							SystemConfig.IS_FIRST_OPEN_VPN, false);
					MobclickAgent.onEvent(this, "101_FirstOpenVpn");
				}
				// Failures while showing tips are caught, so the VPN open and app launch below
				// still run.
				try {
					RamClean ramClean = new RamClean(this);
					if (ramClean.status()) {
						String cleaned_ram_flow = mContext
								.getString(R.string.tips_cleaned_memory);
						TipsView.showTips(mContext, cleaned_ram_flow);
					}
					int type = NetworkUtil.getNetworkType(mContext);
					boolean isMobile = false;
					if (type == NetworkChangeListener.NET_TYPE_GPRS) {
						isMobile = true;
					}
					// The saved-flow tip shows if the VPN is already open, on the first open,
					// while OPENING_VPN is set, or on mobile data, and OPENING_VPN is cleared
					// afterwards.
					if (vpnManage.isOpened() || isFirstOpenVPN || Constants.OPENING_VPN || isMobile) {
						String saved_flow_str = mContext
								.getString(R.string.tips_flow_saved);
						TipsView.showTips(mContext, saved_flow_str);
						Constants.OPENING_VPN = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Unactivated installs go through RegistAndOpen, which is given mUiHandler;
				// activated ones open the VPN and launch the stored package on a LaunchThread.
				if (!vpnManage.hasActivated()) {
					RegistAndOpen rao = new RegistAndOpen(this, mUiHandler);
					rao.start();
				} else {
					vpnManage.open();
					LaunchThread lt = new LaunchThread(app, this, null, getApplicationContext(), app);
					lt.start();
					Log.i(TAG, "packageName="+app);
				}

			}
		} 
	}
	
	class UiHandler extends Handler {
		private final static int UPDATE_SPEED = 0X1;
		private final static int UPDATE_SAVEDATA = 0X2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_SPEED:
				// The speed is sampled here, not taken from the message: the unit takes the
				// reading and the number shows the same one.
				updateSpeedView(
						mFloatController.getSpeedUnitImageRes(), mFloatController.getSpeedNum());
				break;
			case UPDATE_SAVEDATA:
				// UPDATE_SAVEDATA expects a bundle holding an int drawable id under "unit" and the
				// formatted number under "data".
				updateSaveDataView(
						msg.getData().getInt("unit"),
						msg.getData().getString("data"));
				break;
			default:
				break;
			}

		}
	}

	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread, so it only posts a message and leaves all view work to
			// the main thread.
			mUiHandler.sendEmptyMessage(UiHandler.UPDATE_SPEED);
		}
	}
	
	private class AppAdapter extends BaseAdapter {

		/**
		 * Replaced by the constructor's list, so the grid shows the controller's shared list.
		 */
		private List<CommonApp> mAppList = new ArrayList<CommonApp>();

		public AppAdapter(Context mContext, List<CommonApp> mAppList) {
			this.mContext = mContext;
			this.mAppList = mAppList;
		}

		private Context mContext;

		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public CommonApp getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the app's database id as the row id.
			return mAppList.get(position).getId();
		}

		class ViewHolder {
			public ImageView icon;

		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommonApp mApp = mAppList.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.icon_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final View v = convertView;
			final CommonApp app = mApp;
			// A new listener is attached on every bind so a recycled view acts on its current app;
			// the press state and down point belong to that listener alone.
			v.setOnTouchListener(new OnTouchListener() {
				boolean isPress = false;
				float x = 0;
				float y = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					// 按下时缩小图标
					case MotionEvent.ACTION_DOWN:
						if (!isPress) {
							x = event.getX();
							y = event.getY();
							Animation small = AnimationUtils.loadAnimation(mContext, R.anim.item_big_to_small);
							v.startAnimation(small);
						    isPress = true;
						}
						break;
					case MotionEvent.ACTION_UP:
						if (isPress) {
							Animation big = AnimationUtils.loadAnimation(mContext, R.anim.item_small_to_big);
							v.startAnimation(big);
							isPress = false;
							notifyDataSetInvalidated();
						
							// The package is stored before the approval branch so onActivityResult
							// or the loading screen can find the app to launch.
							SharedPreferenceUtil.saveStringParam(mContext,
									CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME,
									app.getPackagename());
							SharedPreferenceUtil.saveBooleanParam(mContext,
									SystemConfig.FILE_NAME,
									SystemConfig.IS_CLICKED_APP_ICON, true);
							// Updating the last-used date moves this app to the front of the next
							// getCommonAppList query.
							app.setLastUsedDate(new Date());
							DaoUtil.getDao(mContext).getCommonAppDao().update(app);
							Log.i(TAG, "isApproved="+vpnManage.isApproved());
							// Approved users go straight to the VPN flow; otherwise the two flags
							// and the package are saved and the loading screen is opened instead.
							if (vpnManage.isApproved()) {
								OpenVpn();
							} else {
								SharedPreferenceUtil.saveBooleanParam(mContext,
										SystemConfig.FILE_NAME,
										"LAUNCH_MAINACTIVITY_FROM_FLOATWINDOW", true);
								SharedPreferenceUtil.saveBooleanParam(mContext,
										SystemConfig.FILE_NAME, 
										"LAUNCH_MAINACTIVITY_FROM_FLOATWINDOW_4_NO_VPN", true);
								SharedPreferenceUtil.saveStringParam(mContext,
										CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME,
										app.getPackagename());
								mFloatController.pushLoadingView();
							}
							MobclickAgent.onEvent(mContext, "102_click_floatwindow_app");
							showSmallWindow();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// Moving more than 5 pixels from the down point restores the icon size and
						// cancels the tap.
						if (isPress && (Math.abs(event.getX() - x) > 5 || Math.abs(event.getY() - y) > 5)) {
							Animation big = AnimationUtils.loadAnimation(mContext, R.anim.item_small_to_big);
							v.startAnimation(big);
							isPress = false;
						}
						break;
					default:
						// Any other action, such as ACTION_CANCEL, also restores the icon and
						// drops the press without launching.
						if (isPress) {
							Animation big = AnimationUtils.loadAnimation(mContext, R.anim.item_small_to_big);
							v.startAnimation(big);
							isPress = false;
						}
						break;
					}
					// 返回true表示用户自己处理点击事件,返回false表示由系统处理点击事件
					return true;
				}

			});

			// The icon bytes from the database are decoded into a drawable on every bind.
			holder.icon.setBackgroundDrawable(IOUtils.bytes2Drawable(mApp
					.getIcon()));
			return convertView;

		}

	}
	
	/**
	 * Every exit path ends here: the flag is cleared before the small window is created, and then
	 * the activity finishes.
	 */
	public void showSmallWindow() {
		FloatWindowManager.IS_SHOWING_BIGWINDOW = false;
		FloatWindowManager.createSmallWindow(getApplicationContext());
		finish();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back, menu and home all return to the small window, and the default key handling still
		// runs afterwards.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_HOME:
			showSmallWindow();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Stops RefreshTask so no UPDATE_SPEED messages are posted after the activity is gone.
    	mTimer.cancel();
    	mTimer = null;
    }
}
