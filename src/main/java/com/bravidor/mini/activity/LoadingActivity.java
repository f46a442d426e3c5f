/*
 * Splash screen that prepares the cached list of installed apps and then opens MainActivity. With
 * no SIM, unless the android_id matches TEST_ID, it only shows a dialog that closes the screen. On
 * first launch InitAppListTask fills the app table from a compressed JSON asset while a thread
 * registers the device. Later launches start AppRevisionService and ScanAndUpdatePackageTask,
 * which brings the table in line with the packages now installed. Both tasks drive the progress
 * bar, store installed rows in Application.commonAppList and call gotoMain.
 */
package com.bravidor.mini.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bravidor.mini.Application;
import com.bravidor.mini.Constants;
import com.bravidor.mini.R;
import com.bravidor.mini.bean.AppRevision;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.business.PackageScanner;
import com.bravidor.mini.business.RamClean;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.service.AppRevisionService;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.thread.GetChinaSaved;
import com.bravidor.mini.utils.FileUtils;
import com.bravidor.mini.utils.IOUtils;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.ShotCatUtil;
import com.bravidor.mini.utils.StringUtil;
import com.bravidor.mini.view.floatwindow.FloatController;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

	private static final String TAG = "LoadingActivity";
	private Context mContext;
	private ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);
		mProgressBar = (ProgressBar) findViewById(R.id.pb);
		// Kept for the inner tasks and the thread, which use it to reach the database and show
		// toasts.
		mContext = this;
		initData();
	}

	private void initData() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The comparison is called on the constant, so a null android_id simply compares unequal
		// and throws nothing.
		if(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT && !TEST_ID.equalsIgnoreCase(Secure.getString(
                getContentResolver(),"android_id"))){
			showNoSimDialog();
		} else{
			// Resets "cur_revation" to 0 on every launch; the first-launch branch then sets it to
			// 2.
			SharedPreferenceUtil.saveIntParam(this, SystemConfig.FILE_NAME, "cur_revation", 0);
			// GetChinaSaved starts on both branches, independently of the loading tasks.
			new GetChinaSaved(this).start();
			boolean isApplicationInit = SharedPreferenceUtil.getBooleanParam(mContext, SystemConfig.FILE_NAME, SystemConfig.DATABASE_INIT);
			// DATABASE_INIT is saved as true only at the end of InitAppListTask, so this branch
			// keeps running until that task has finished once.
			if(!isApplicationInit){
				MobclickAgent.onEvent(this,Constants.UM_EVENT_FIRST_LAUNCH);
				// Registration runs on its own thread alongside the list task, and gotoMain does
				// not wait for it.
				new registThread(this).start();
				new RamClean(this).changeSwitchStatus(true);
				FloatController.changeSwitchStatus(this,false);
				SharedPreferenceUtil.saveIntParam(this,SystemConfig.FILE_NAME,"cur_revation",2);
				// Only params[0] is read; the two nulls are ignored.
				new InitAppListTask().execute(this, null, null);
			}else{
				updateAppRevision();
				new ScanAndUpdatePackageTask().execute(null, null, null);
			}
		}
		
	}
	
	private void updateAppRevision() {
		Intent intent = new Intent(this, AppRevisionService.class);
		startService(intent);
	}
	
	/**
	 * finish only schedules the close, so starting MainActivity afterwards still works from this
	 * context.
	 */
	private void gotoMain(){
		this.finish();
		Intent intent = new Intent(this, MainActivity.class);
		this.startActivity(intent);
	}
	
	/**
	 * First-launch task run on a worker thread. It returns the installed rows, or null if reading
	 * the asset, parsing it or a package lookup threw.
	 */
	class InitAppListTask extends AsyncTask<Context, Integer, List<CommonApp>> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			mProgressBar.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected List<CommonApp> doInBackground(Context... params) {
			List<CommonApp> result = null;
			Context context = params[0];
			// Progress steps are 10 at the start, 10 to 80 across the asset entries, then 80 and
			// finally 100.
			publishProgress(10);
			PackageScanner scanner = new PackageScanner(context);
			ArrayList<String> pkgNameList = scanner.getPackageNameList();
			AppRevision appRevision = new AppRevision();
			try {
				InputStream resourceAsStream = FileUtils.getAssertFile(context, "uka.txt");
				// The asset is gzip-compressed JSON with new_revision, is_updated and key_apps
				// keys, where key_apps is an array of package names.
				InputStream isu = new GZIPInputStream(resourceAsStream);
				String json = StringUtil.inputStream2String(isu);
				JSONObject jsonObject = new JSONObject(json);
				appRevision.setRevision(jsonObject.getInt("new_revision"));
				appRevision.setUpdate(jsonObject.getInt("is_updated") != 0);
				JSONArray appList = jsonObject.getJSONArray("key_apps");
				float len = appList.length();
				// Spreads 70 points across the entries. For example, 35 names give 2 each, so
				// entry 34 reports (int)(34 * 2) + 10 = 78. With an empty array the loop never
				// runs.
				float preg = 70f/len;
				CommonAppDao commonAppDao = DaoUtil.getDao(LoadingActivity.this).getCommonAppDao();
				for(int i = 0; i < len; i++) {
					String packageName  = appList.getString(i);
					CommonApp commonApp = new CommonApp();
					commonApp.setPackagename(packageName);
					commonApp.setInstalled(false);
					// A row is inserted for every listed name, installed or not, but only
					// installed packages get an icon and label from PackageManager.
					if(pkgNameList.contains(packageName)) {
						commonApp.setInstalled(true);
						PackageManager pm = LoadingActivity.this.getPackageManager();
						PackageInfo info = pm.getPackageInfo(packageName,0);
						byte[] drawable2Bytes = IOUtils.drawable2Bytes(info.applicationInfo.loadIcon(pm));
						commonApp.setIcon(drawable2Bytes);
						commonApp.setName(info.applicationInfo.loadLabel(pm).toString());
						
					}
					commonApp.setLastUsedDate(null);
					commonAppDao.insert(commonApp);
					publishProgress((int)(i * preg) + 10);
				}
				
				Map<String,String> m = new HashMap<String, String>();
				// The number of installed rows goes to the analytics event as the string attribute
				// "count".
				m.put("count", ""+ commonAppDao.queryBuilder()
						.where(CommonAppDao.Properties.Installed.eq(true)).list().size());
				MobclickAgent.onEvent(context, Constants.UM_EVENT_APP_COUNT, m);

				publishProgress(80);
				result = DaoUtil.getDao(LoadingActivity.this).getCommonAppDao().queryBuilder()
						.where(CommonAppDao.Properties.Installed.eq(true)).list();
				publishProgress(100);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage()+"\t"+e.getCause());
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			// These preference writes run even after an exception, so DATABASE_INIT becomes true
			// and the next launch takes the rescan path.
			SharedPreferenceUtil.saveBooleanParam(context, SystemConfig.FILE_NAME, SystemConfig.FLOAT_VIEW,true);
			// The shortcut is set up only once: any existing one is removed before adding, and
			// then SHOT_CUT is recorded.
			if(!SharedPreferenceUtil.getBooleanParam(context, SystemConfig.FILE_NAME, SystemConfig.SHOT_CUT)){
				ShotCatUtil.delShortcut(context);
				ShotCatUtil.addShortcut(context);
				SharedPreferenceUtil.saveBooleanParam(context, SystemConfig.FILE_NAME, SystemConfig.SHOT_CUT,true);
			}
			SharedPreferenceUtil.saveBooleanParam(context, SystemConfig.FILE_NAME, SystemConfig.DATABASE_INIT,true);
			return result;
		}

		@Override
		protected void onPostExecute(List<CommonApp> result) {
			// On failure the previous list is kept, but the app still moves on to MainActivity.
			if(result != null){
				Application.commonAppList = result;
			}
			gotoMain();
		}


	}

	/**
	 * An android_id that initData lets past the SIM check.
	 */
	private final static String TEST_ID = "5963ff13eacccba3";
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	class registThread extends Thread{
		private VpnManage manage;
		public registThread(Context context){
			manage = new VpnManage(context);
		}
		@Override
		public void run() {
			int triesLeft = 3;
			// activate() is called at most three times; if all three fail the check below shows the toast.
			while(!manage.activate()) {
				triesLeft --;
				if(triesLeft == 0)   break;
			}
			// Checks the manager's own state rather than the loop's outcome. The toast is posted
			// to the UI thread because a Toast needs a thread with a Looper.
			if(!manage.hasActivated()) {
				LoadingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "注册失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	@Override
	protected void dismissProgressDialog() {
		super.dismissProgressDialog();
		gotoMain();
	}
	
	private class ScanAndUpdatePackageTask extends AsyncTask<URL , Integer, Long>{

		@Override
		protected Long doInBackground(URL... params) {
			// Progress runs from 0 to 60 across installed packages and from 60 to 80 across
			// installed rows, then reports 90 and 100.
			publishProgress(0);
			PackageScanner scanner = new PackageScanner(LoadingActivity.this);
			ArrayList<String> pkgNameList = scanner.getPackageNameList();
			float     len= pkgNameList.size();
			// For example, 120 packages give 0.5 each, so the last one (i = 119) reports (int)59.5
			// = 59. An empty list makes preg infinite, but then the loop body never runs.
			float             preg = 60f/len;
			int                 i = 0;
			CommonAppDao commonAppDao = DaoUtil.getDao(LoadingActivity.this).getCommonAppDao();
			for(String packageName : pkgNameList) {
				// Finds rows for this package that are still marked not installed, meaning apps
				// installed since the last check. Only the first match is updated.
				List<CommonApp> apps = commonAppDao.queryBuilder() 
					.where(CommonAppDao.Properties.Packagename.eq(packageName),
							  CommonAppDao.Properties.Installed.eq(false)).list();
				if(!apps.isEmpty()){
					CommonApp commonApp = apps.get(0);
					commonApp.setInstalled(true);
					try {
						PackageManager pm = LoadingActivity.this.getPackageManager();
						PackageInfo info = pm.getPackageInfo(packageName, 0);
						byte[] drawable2Bytes = IOUtils.drawable2Bytes(info.applicationInfo.loadIcon(pm));
						commonApp.setIcon(drawable2Bytes);
						commonApp.setName(info.applicationInfo.loadLabel(pm).toString());
						commonApp.setLastUsedDate(null);
						DaoUtil.getDao(mContext).getCommonAppDao().update(commonApp);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				Log.i("LoadingActivity","size="+apps.size() + "\tprogress="+i*preg);
				publishProgress((int)(i*preg));
				i++;
			}
			
			// Second pass: rows marked installed whose package is no longer present are set back
			// to not installed. Their icon and name are left on the row.
			List<CommonApp> list = commonAppDao.queryBuilder() 
					.where(CommonAppDao.Properties.Installed.eq(true)).list();
			i=0;
			float p = 0; 
			if(!list.isEmpty()){
				 // The guard avoids dividing by zero on an empty list. For example, 40 rows give
				 // 0.5 each, so progress tops out at 60 + 19 = 79.
				 p = 20f/list.size();
			}
			for(CommonApp  app : list){
				if(!pkgNameList.contains(app.getPackagename())) {
					app.setInstalled(false);
					commonAppDao.update(app);
				}
				Log.i("LoadingActivity","progress="+i*p);
				publishProgress(60 + (int)(i*p));
				i++;
			}

			publishProgress(90);
			// Assigned on the worker thread. onPostExecute runs only after doInBackground returns,
			// so MainActivity sees the finished list.
			Application.commonAppList = DaoUtil.getDao(mContext).getCommonAppDao().queryBuilder()
					.where(CommonAppDao.Properties.Installed.eq(true)).list();
			publishProgress(100);
			// onPostExecute ignores this Long result.
			return 0l;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressBar.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
	
		@Override
		protected void onPostExecute(Long result) {
			gotoMain();
		}

	}

	
	/**
	 * Both the confirm button and a cancel (back key or touch outside) finish the activity, so
	 * without a SIM the app stops here.
	 */
	private void showNoSimDialog(){
		
		NoSimListener l = new NoSimListener();
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);
		builder.setTitle(R.string.nosim_title);
		builder.setMessage(R.string.nosim_message);
		builder.setNeutralButton(R.string.confirm, l);
		builder.setCancelable(true);
		builder.setOnCancelListener(l);
		builder.show();
		MobclickAgent.onEvent(mContext, Constants.UM_EVENT_SIM_NOT_FOUND);
	}
	
	private class NoSimListener implements OnClickListener,OnCancelListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LoadingActivity.this.finish();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			LoadingActivity.this.finish();
		}
	}
	
}
