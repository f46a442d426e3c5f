/*
 * Drives a full first launch under Robolectric with native graphics. Before each test the phone is
 * reset and the vendor server started, and after it the server is stopped. The launcher intent
 * then runs through the loading screen to the main screen. The test checks the common-app table,
 * registration, the RAM-clean and floating-window settings, dismisses the guide and counts the
 * icons on the first page, writing screenshots on the way.
 */
package com.bravidor.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.bravidor.mini.activity.LoadingActivity;
import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.business.RamClean;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.view.GuideView;
import com.bravidor.mini.view.ScrollLayout;
import com.bravidor.mini.view.floatwindow.FloatController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import vendor.VendorServer;

/**
 * Starts the app as Android does, from the launcher intent, on a phone with a SIM and a few of the
 * listed apps, with the stand-in for the vendor's servers up, and runs it until the main screen
 * shows; each screen passed is written to target/screens/. It is the start command (mvn -q test -Dtest=LaunchApp) and the test of the
 * first launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Before
	public void setUp() throws Exception {
		// Reset comes before the server starts, so no static left by an earlier test in the same
		// JVM survives into this launch.
		Phone.reset();
		VendorServer.start();
	}

	@After
	public void tearDown() throws Exception {
		VendorServer.stop();
	}

	@Test
	public void firstLaunchShowsTheInstalledListedApps() throws Exception {
		Phone.insertSim();
		Phone.install("com.tencent.mm", "微信", Color.rgb(0x43, 0xA0, 0x47));
		Phone.install("com.sina.weibo", "微博", Color.rgb(0xE5, 0x39, 0x35));
		Phone.install("com.taobao.taobao", "淘宝", Color.rgb(0xFB, 0x8C, 0x00));
		// This package is not among the table's rows, so only three of the four installs may count
		// as installed.
		Phone.install("org.example.notlisted", "其他", Color.GRAY);

		Intent launcher = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
		final Activity loading = Phone.start(launcher);
		assertTrue(loading instanceof LoadingActivity);
		Phone.screenshot(loading, "loading");

		// The loading screen finishes itself once its work is done; the test polls for up to 10 s,
		// then builds the activity that the loading screen asked to start next.
		assertTrue(Phone.until(() -> loading.isFinishing(), 10000));
		final Activity main = Phone.start(shadowOf(Phone.app()).getNextStartedActivity());
		assertTrue(main instanceof MainActivity);

		List<CommonApp> rows = DaoUtil.getDao(Phone.app()).getCommonAppDao().loadAll();
		// The table holds all 20 rows whether or not their apps are present; only installed rows
		// get an icon.
		assertEquals(20, rows.size());
		int installed = 0;
		for (CommonApp row : rows) {
			if (row.getInstalled()) {
				installed++;
				assertNotNull(row.getIcon());
				assertNotNull(row.getName());
			} else {
				assertNull(row.getIcon());
			}
		}
		assertEquals(3, installed);
		// Registration runs in the background, so activation is polled rather than read once.
		assertTrue(Phone.until(() -> new VpnManage(main).hasActivated(), 10000));
		assertTrue(new RamClean(main).status());
		assertFalse(FloatController.status(main));

		Phone.screenshot(main, "guide");
		GuideView guide = main.findViewById(R.id.act_main_guid_view);
		((ViewPager) guide.getChildAt(0)).setCurrentItem(1);
		Phone.until(() -> main.findViewById(R.id.startButton) != null, 1000);
		main.findViewById(R.id.startButton).performClick();
		assertEquals(View.GONE, guide.getVisibility());

		ScrollLayout pages = main.findViewById(R.id.activity_main_app_container);
		assertEquals(1, pages.getChildCount());
		assertEquals(3, ((GridView) pages.getChildAt(0)).getAdapter().getCount());
		// Two seconds of main-looper time let delayed posts run before the final screenshot.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Phone.screenshot(main, "main");
	}
}
