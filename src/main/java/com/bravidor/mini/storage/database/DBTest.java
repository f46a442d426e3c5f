/*
 * Test runner that logs when instrumentation starts, then lets the base runner start the tests.
 */
package com.bravidor.mini.storage.database;

import android.test.InstrumentationTestRunner;
import android.util.Log;

public class DBTest extends InstrumentationTestRunner {
	private final String TAG = "DBTest";

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

}
