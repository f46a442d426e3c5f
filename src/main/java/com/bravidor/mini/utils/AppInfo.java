/*
 * Reads the running app's own package metadata through PackageManager. A static helper returns the
 * version name, and the abstract methods, implemented by the nested AppInfoImpl, return the
 * version name, the version code and the channel meta-data value. Lookup failures are caught and
 * fall back to an empty string or zero.
 */
package com.bravidor.mini.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 应用程序信息	 
  */
public abstract class AppInfo {

	/**
	 * 获取应用程序版本名称信息
	 * 
	 * @param context
	 * @return 当前应用的版本名称
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty version name returns an empty string, so this helper never returns
			// null.
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	public abstract String getVersionName(Context context);

	public abstract int getVersionCode(Context context);

	public abstract String getChannelName(Context context);

	public String printAppInfo(Context context) {
		return null;
	}

	public static class AppInfoImpl extends AppInfo {
		final String UMENG_CHANNEL_FIELD = "UMENG_CHANNEL";

		@Override
		public String getVersionName(Context context) {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo;
			String versionName = "";
			try {
				pinfo = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_CONFIGURATIONS);
				// Unlike getAppVersionName, a null versionName is passed through unchanged.
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			return versionName;
		}

		@Override
		public int getVersionCode(Context context) {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo;
			int versionCode = 0;
			try {
				pinfo = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_CONFIGURATIONS);
				versionCode = pinfo.versionCode;
			} catch (Exception e) {
			}
			return versionCode;
		}

		@Override
		public String getChannelName(Context context) {
			String value = "";
			ApplicationInfo appInfo;
			try {
				appInfo = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				// String.valueOf turns a missing key into the text null rather than a null
				// reference, and turns non-string meta-data, such as a numeric channel, into text.
				value = String.valueOf(appInfo.metaData
						.get(UMENG_CHANNEL_FIELD));
				if (StringUtil.isNull(value)) {
					value = "";
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return value;
		}
	}
}
