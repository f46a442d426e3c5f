/*
 * Thread that creates a RamClean and asks it to kill the stored package's process using the stored
 * activity; subclasses reuse the protected fields.
 */
package com.bravidor.mini.thread;

import android.app.Activity;
import android.os.Handler;

import com.bravidor.mini.business.RamClean;

public class MemoryClean extends Thread {
	protected String packagename;
	protected Activity context;
	protected Handler h;


	public MemoryClean(String packagename, Activity activity, Handler h) {
		super();
		this.packagename = packagename;
		this.context = activity;
		this.h = h;
	}

	@Override
	public void run() {
		RamClean ramClean = new RamClean();
		ramClean.killProcess(context, packagename);
	}
}
