/*
 * Thread that runs the RegistThread activation and its handler messages, then checks VpnManage
 * again. If activation succeeded it opens the VPN and launches the package name saved in the
 * CurrentApp preferences; otherwise it shows a toast.
 */
package com.bravidor.mini.thread;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.utils.SharedPreferenceUtil;

public class RegistAndOpen extends RegistThread {

	public RegistAndOpen(Activity context, Handler h) {
		super(context, h);
	}
	@Override
	public void run() {
		super.run();
		if(vpnManage.hasActivated()){
			vpnManage.open();
			String packageName = SharedPreferenceUtil.getStringParam(context, CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME);
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if(intent != null){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}else{
			// run executes on this worker thread, and a toast must be shown from the UI thread,
			// hence runOnUiThread.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "注册失败不开启VPN", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
