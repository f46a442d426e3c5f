/*
 * Ties the small floating window to this unbound service: each start command calls
 * createSmallWindow, and destroying the service removes the window.
 */
package com.bravidor.mini.view.floatwindow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the small floating window up while it runs; stopping it takes the window away.
 */
public class FloatWindowService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FloatWindowManager.createSmallWindow(getApplicationContext());
		// START_STICKY has the system restart a killed service, so the start command runs again
		// and the window comes back.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		FloatWindowManager.removeSmallWindow(getApplicationContext());
		super.onDestroy();
	}
}
