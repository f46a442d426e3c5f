/*
 * Reads facts about the running app: its version name and code from PackageManager, a value from
 * its manifest meta-data, and the current clock time as text. Each lookup targets the app's own
 * package and returns a fallback value when that lookup fails.
 */
package com.bravidor.mini.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提供程序中常用的一些工具
 *
 */
public class PieUtils {
	/**
	 * 获取当前包的版本名称
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();

		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo;
		// Starts empty so that a failed lookup returns an empty string; appending a null
		// versionName yields the text null.
		String versionName = "";
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName += packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * 获取当前包的版本号
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		PackageManager packageManager = context.getPackageManager();

		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	
	/**
	 * 获取当前系统时间
	 * @return
	 */
	@SuppressLint("SimpleDateFormat") 
	public static String getNowTime(){
		// Hours in 24-hour form and minutes in the default time zone, for example 14:05.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}
	
	//return the value of given key from meta-data
	public static Object readKey(Context context, String key) {
		 ApplicationInfo appInfo;
		Object value = null;
    	try {
			// GET_META_DATA is required, otherwise metaData is not filled in.
			appInfo = context.getPackageManager()
					  .getApplicationInfo(context.getPackageName(), 
					          PackageManager.GET_META_DATA);
           Bundle bundle = appInfo.metaData;
            // Returns whatever type the meta-data entry holds, or null if the key is absent; a
            // failed package lookup also leaves null.
            value = (bundle.get(key));
			} catch (PackageManager.NameNotFoundException e) {}
	    	return value;
	}
}
