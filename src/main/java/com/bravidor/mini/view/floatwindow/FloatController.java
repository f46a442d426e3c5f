/*
 * Supplies the big float window with data and navigation: it opens the settings and loading
 * screens, turns byte counts into a number plus a unit drawable, and reads recently used installed
 * apps from the database. The speed compares the device-wide receive and transmit counters with
 * the totals and time stored in a private preferences file at the previous reading.
 * getSpeedUnitImageRes takes a new reading into the speed field, and getSpeedNum only formats that
 * field, so the two must be called in that order. The float window switch and the running-service
 * check are static and need no instance.
 */
package com.bravidor.mini.view.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.util.Log;

import com.bravidor.mini.R;
import com.bravidor.mini.activity.LoadingActivity;
import com.bravidor.mini.activity.MoreActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.TrafficUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FloatController {
	/**
	 * Set by the first getInstance call and kept for the life of the process, together with that
	 * call's context.
	 */
	private static FloatController instance;
	private Context mContext;
	private static final String TAG = "FloatController";
	/**
	 * Last cumulative saved-byte total read from preferences; each saved-data getter rereads it
	 * rather than trusting this value.
	 */
	private long saveData;
	/**
	 * Bytes per second from the most recent getSpeedUnit sample.
	 */
	private long speed;
	/**
	 * Reused by every getCommonAppList call, which clears and refills it, so a caller holding the
	 * returned list sees it change on the next call.
	 */
	private List<CommonApp> commonAppList=new ArrayList<CommonApp>();

	/*
	 * 返回FloatController单例对象
	 */
	public static FloatController getInstance(Context mContext) {
		// Only the first call's context is stored; later calls get the same object whatever
		// context they pass.
		if (instance == null) {
			instance = new FloatController(mContext);
		}

		return instance;
	}
	public FloatController(Context mContext) {
		this.mContext = mContext;
	}

	public void pushSettingView(){
    	//拉起设置界面
		Intent intent = new Intent(mContext, MoreActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance to the front and drops activities
		// above it instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
		Log.i(TAG,"pushSettingView");
	}
    public void pushLoadingView(){
		/* 拉起启动界面 */
		Intent intent = new Intent(mContext, LoadingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
		Log.i(TAG,"pushLoadingView");
    }

    public int getSpeedUnitImageRes(){
    	// Falls back to the KB drawable when the unit matches none of the three branches.
    	int res = R.drawable.desktop_speed_kb;
    	String unit = getSpeedUnit();
    	if (unit == "B") {
    		res = R.drawable.desktop_speed_b;
    	}else if (unit == "KB") {
    		res = R.drawable.desktop_speed_kb;
    	}else if (unit == "MB") {
			res = R.drawable.desktop_speed_mb;
		}
    	return res;
    }
    
    /**
     * Returns only the numeric part of the saved total as TrafficUtil formats it with the "#0.0"
     * pattern; the unit image comes from getOldSaveDataUnitImageRes, which reads the same key
     * again.
     */
    public String getOldSaveDataNum() {
    	saveData = SharedPreferenceUtil.getLongParam(mContext, "qb_user",
				"save_byte");
		Map<String, String> map = TrafficUtil.formatTrafficForMap(saveData, "#0.0");
		return map.get("data");
	}
    
    public int getOldSaveDataUnitImageRes() {
    	int res = R.drawable.desktop_savedata_kb;
    	saveData = SharedPreferenceUtil.getLongParam(mContext, "qb_user",
				"save_byte");
		Map<String, String> map = TrafficUtil.formatTrafficForMap(saveData, "#0.0");
    	String unit = map.get("unit");
    	if (unit == "B") {
    		res = R.drawable.desktop_savedata_b;
    	}else if (unit == "KB") {
    		res = R.drawable.desktop_savedata_kb;
    	}else if (unit == "MB") {
			res = R.drawable.desktop_savedata_mb;
		}
    	return res;
    }
    
    /**
     * The number of the reading that getSpeedUnitImageRes took last, so that one refresh shows one
     * reading.
     */
    public String getSpeedNum(){
		Map<String, String> map = TrafficUtil.formatTrafficForMap(speed, "#0.0");
		return map.get("data");
    }
	/**
	 * Each call takes a fresh sample, which also moves the stored baseline forward.
	 */
	private String getSpeedUnit() {
		speed = getLongSpeed(mContext);
		Map<String, String> map = TrafficUtil.formatTrafficForMap(speed, "#0.0");
		return map.get("unit");
	}


	public List<CommonApp> getCommonAppList() {
		commonAppList.clear();
		List<CommonApp> list = null;
		CommonAppDao commonAppDao = DaoUtil.getDao(mContext).getCommonAppDao();

		// Installed apps only, most recently used first, ties broken by ascending id, at most five
		// rows.
		list = commonAppDao
				.queryBuilder()
				.where(com.bravidor.mini.bean.CommonAppDao.Properties.Installed.eq(true))
				.orderDesc(com.bravidor.mini.bean.CommonAppDao.Properties.LastUsedDate)
				.orderAsc(com.bravidor.mini.bean.CommonAppDao.Properties.Id)
				.limit(5).list();

		// With limit(5) the list holds zero to five rows: three rows are added whole, while
		// exactly five go through the loop, which copies indexes 0 to 4.
		if (list.size() < 5) {
			commonAppList.addAll(list);
		} else {
			for (int i = 0; i < 5; i++) {
				commonAppList.add(list.get(i));
			}
		}

		return commonAppList;
	}

	/**
	 * Stores the float window's on/off switch under floatWindowStatus in the SystemConfig file;
	 * status reads the same key back.
	 */
	public static void changeSwitchStatus(Context mContext,boolean status) {
		SharedPreferenceUtil.saveBooleanParam(mContext, SystemConfig.FILE_NAME, "floatWindowStatus", status);
	}
	public static boolean status(Context mContext) {
		return SharedPreferenceUtil.getBooleanParam(mContext, SystemConfig.FILE_NAME, "floatWindowStatus");
	}

	/**
	 * 判断服务是否开启
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWorked(Context mContext, String serviceName) {

		ActivityManager myManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are checked, so a matching service beyond them yields
		// false.
		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			// Matches on the service's full class name, so serviceName must include the package.
			if (runningService.get(i).service.getClassName().toString()
					.equals(serviceName)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private long getLongSpeed(Context mContext) {
		// These counters cover all apps and interfaces on the device, not this app alone.
		long rx = TrafficStats.getTotalRxBytes();
		long tx = TrafficStats.getTotalTxBytes();
		long totalBytes = rx + tx;
		
		long times = System.currentTimeMillis();
		
		// The baseline lives in a preferences file rather than a field, so it carries over between
		// controller instances and app restarts.
		SharedPreferences settings = mContext.getSharedPreferences(
				"WindowManager_SharedPreferences", Context.MODE_PRIVATE);
		long lastTotalBytes = settings.getLong("lastTotalBytes", rx);
		long lastTimes = settings.getLong("lastReadTime", 0);
		// The speed is in bytes per second. For example, 4000 bytes over 2000 ms gives 4000 * 1000
		// / 2000 = 2000. On the first call lastReadTime is 0, so elapsed spans the whole epoch and
		// the result is near 0.
		long elapsed = times - lastTimes;
		// 两次读取在同一毫秒内时无法计算速度
		long speed = elapsed > 0 ? (totalBytes - lastTotalBytes) * 1000 / elapsed : 0;
		// Every call overwrites the baseline, so a reading covers the time since the last one.
		settings.edit().putLong("lastTotalBytes", totalBytes).commit();
		settings.edit().putLong("lastReadTime", times).commit();
        Log.i(TAG, "speed"+"\t"+ speed);
		return speed;
	}

}
