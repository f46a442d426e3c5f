/*
 * Worker thread that calls VpnManage.activate and reports through the handler: message 1 before
 * activating, then 2 on success or 8 on failure.
 */
package com.bravidor.mini.thread;

import android.app.Activity;
import android.os.Handler;

import com.bravidor.mini.business.VpnManage;

public class RegistThread extends Thread {
	protected Activity context;
	protected VpnManage vpnManage;
	protected Handler h;
	public RegistThread(Activity context,Handler h) {
		super();
		this.context = context;
		this.h = h;
		vpnManage = new VpnManage(context);
	}

	@Override
	public void run() {
		h.sendEmptyMessage(1);
		vpnManage.activate();
		if (vpnManage.hasActivated()) {
			h.sendEmptyMessage(2);
		} else {
			h.sendEmptyMessage(8);
		}
	}
}
