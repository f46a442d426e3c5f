/*
 * Lists the package names of running processes that are worth acting on, as input for RamClean's
 * process killing. getRunAPP drops this app, names matching system-like substrings, and packages
 * the user marked true in the "ignoredPkgs" preferences; PackageScanner supplies installed-app
 * listing.
 */
package com.bravidor.mini.business;

import android.app.ActivityManager;
import android.content.Context;

import com.bravidor.mini.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class AppScanner extends PackageScanner {
    
    private Context context;
    
	public AppScanner(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * 获取系统正在运行的应用列表
	 * @param c
	 * @return
	 */
	public ArrayList<String> getRunAPP(Context c){
		ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager
				.getRunningAppProcesses();
		ArrayList<String> pkgNames = new ArrayList<String>();
		
		// getRunningAppProcesses can return null, in which case an empty list is returned.
		if(appProcessList == null) {
		    return pkgNames;
		}
		
		try {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
			    // One process may carry several packages, and a package shared by several
			    // processes is added once per process, so the list can hold duplicates.
			    for(String pkgName : appProcess.pkgList) {
			        // These are substring tests, so unrelated names are filtered too:
			        // "com.example.homework" contains "home" and is skipped.
			        if(pkgName.equals(c.getPackageName()) 
	                        || pkgName.contains("launcher")
	                        || pkgName.contains("home")
	                        || pkgName.contains("desk")
	                        || pkgName.contains("com.android")
	                        || pkgName.equals("com.android.phone")
	                        || pkgName.contains("input")
	                        || pkgName.contains("keybroad")
	                        || pkgName.contains("telephony")
	                        || pkgName.contains("system")
	                        || pkgName.startsWith("android")
	                        || pkgName.contains("clock")) {
	                    continue;
	                }
			        
			        // Each package name is its own boolean key in the "ignoredPkgs" file; a
			        // missing key is read through getBooleanParam.
			        if(SharedPreferenceUtil.getBooleanParam(c, "ignoredPkgs", pkgName)) {
			            continue;
			        }
			        
			        pkgNames.add(pkgName);
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pkgNames;
	}
	
	public static boolean isUninstalled(String pkgName) {
	    return false;
	}
	
	public static boolean isInstalled(String pkgName) {
	    return false;
	}
	
	public static boolean isCommonApp(String pkgName) {
	    return false;
	}
	
}
