/*
 * Kills the background processes of running apps, sparing one package, but only while a switch
 * stored under SystemConfig.FILE_NAME and RC_SWITCH_STATUS is on.
 */
package com.bravidor.mini.business;

import android.app.ActivityManager;
import android.content.Context;

import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.SharedPreferenceUtil;

import java.util.ArrayList;

public class RamClean {
	
	private Context mContext;
	
	/**
	 * Leaves mContext null, so status and changeSwitchStatus need killProcess or the other
	 * constructor to set a context first.
	 */
	public RamClean() {}
	public RamClean(Context context){
		mContext = context;
	}
	
	/**
	 * 加速功能清理除启动以外的app
	 */
	public void killProcess(Context context, String pkgname){
		// Replaces the stored context so status reads preferences through the caller's context.
		this.mContext = context;
		if(status()){
			AppScanner appScanner = new AppScanner(context);
			ArrayList<String> namelist = appScanner.getRunAPP(context);
			for (String pkageName : namelist) {
				// The passed package is the one kept alive; every other scanned name is killed.
				if (!pkageName.equals(pkgname)) {
					ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
					// Only background processes are affected; the call needs the
					// KILL_BACKGROUND_PROCESSES permission.
					am.killBackgroundProcesses(pkageName);
				}
			}
		}
	}
	
	/**
	 * 更改switch的状态
	 * @param status true 开 false 关
	 */
	public void changeSwitchStatus(boolean status){
		SharedPreferenceUtil.saveBooleanParam(mContext, SystemConfig.FILE_NAME, SystemConfig.RC_SWITCH_STATUS, status);
	}
	
	/**
	 * 获取加速开关的状态
	 * @return
	 */
	public boolean status(){
		return SharedPreferenceUtil.getBooleanParam(mContext, SystemConfig.FILE_NAME, SystemConfig.RC_SWITCH_STATUS);
	}
}
