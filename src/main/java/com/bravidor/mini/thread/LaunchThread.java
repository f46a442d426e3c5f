/*
 * Thread that first runs the inherited MemoryClean step to kill the stored package's process, then
 * starts that package's launch activity on the same thread.
 */
package com.bravidor.mini.thread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class LaunchThread extends MemoryClean {
	
	private String mPackageName;
	private Context mContext;

	public LaunchThread(String packagename, Activity activity, Handler h) {
		super(packagename, activity, h);
		this.mContext = activity;
	}

	public LaunchThread(String packagename, Activity activity, Handler h,Context context,String packageName) {
		super(packagename, activity, h);
		this.mContext = context;
		this.mPackageName = packageName;
	}

	@Override
	public void run() {
		// The kill step runs to completion before the launch begins, so the package is started
		// only after the kill call returns.
		super.run();
        Intent i = mContext.getPackageManager().getLaunchIntentForPackage(packagename);  
        if(i!=null){  
            // NEW_TASK is needed because the start may come from a context that is not an
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            mContext.startActivity(i);  
        } 
	}
}
