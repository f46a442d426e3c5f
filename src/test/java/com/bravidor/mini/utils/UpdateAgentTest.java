/*
 * Runs the update check against the local VendorServer, which is started before and stopped after
 * every test, and waits for its asynchronous results with Phone.until. A manual check starts from
 * the update row in More, and an automatic daily check starts when MainActivity is set up. The
 * tests follow the outcome through toasts, the latest AlertDialog and its title, ShadowLog
 * entries, and the ignored-version and last-check values in SystemConfig. They cover downloading
 * and installing an offered version, the no-update dialog, how the daily check treats an ignored
 * version, no network, and an unreachable server.
 */
package com.bravidor.mini.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.activity.MoreActivity;
import com.bravidor.mini.storage.file.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import vendor.VendorServer;

/** The update check against the stand-in for the vendor's servers, which offers 1.0.11. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAgentTest {

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		Phone.insertSim();
		VendorServer.start();
	}

	@After
	public void tearDown() throws Exception {
		VendorServer.stop();
	}

	/**
	 * Builds More and taps its update row, which starts the manual check that ignores the daily
	 * limit.
	 */
	private static MoreActivity checkFromMore() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.more_update).performClick();
		return more;
	}

	/**
	 * Waits up to 5 s for the latest alert dialog's title to start with the given text, and
	 * returns null if it never does, so a caller fails when it uses the result.
	 */
	private static AlertDialog dialogTitled(String title) throws Exception {
		Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(title), 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && shadowOf(dialog).getTitle().toString().startsWith(title) ? dialog : null;
	}

	/**
	 * Looks for the text as a substring of any message logged under the tag.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aNewerVersionFromMoreIsDownloadedAndInstalled() throws Exception {
		checkFromMore();
		// The checking toast appears at once, before the server replies.
		assertEquals(Phone.app().getString(R.string.update_checking_new_ver), ShadowToast.getTextOfLatestToast());
		AlertDialog offer = dialogTitled(Phone.app().getString(R.string.update_found_new_ver, "1.0.11"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download ends with a "download finish:" line under the TEST tag, which can take up
		// to 10 s.
		assertTrue(Phone.until(() -> logged("TEST", "download finish:"), 10000));
		Intent install = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must match, byte for byte, the apk the server serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/vendor/data/mini-1.0.11.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(logged("MobclickAgent", "110_update_download"));
	}

	@Test
	public void theSameVersionGivesMoresNoUpdateDialog() throws Exception {
		// Raising the installed versionCode to 11 means the check finds no newer version.
		shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(Phone.app().getPackageName()).versionCode = 11;
		checkFromMore();
		assertTrue(dialogTitled(Phone.app().getString(R.string.update_no_update_title)).isShowing());
	}

	@Test
	public void theDailyCheckRunsOnceADayAndLeavesAnIgnoredVersionAlone() throws Exception {
		// Setting up MainActivity alone starts the daily check, which offers 1.0.11.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog offer = dialogTitled(Phone.app().getString(R.string.update_found_new_ver, "1.0.11"));
		// The negative button stores the offered version as ignored.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Phone.until(() -> "1.0.11".equals(SharedPreferenceUtil.getStringParam(Phone.app(), SystemConfig.FILE_NAME,
				SystemConfig.LAST_TIME_IGNORE_VERSION)), 1000));

		long checked = SharedPreferenceUtil.getLongParam(Phone.app(), SystemConfig.FILE_NAME, SystemConfig.LAST_TIME_CHECK_VERSION);
		// With the ignored version cleared and the last check less than a day old, a relaunch
		// shows no new dialog, so the latest one is still the earlier offer.
		SharedPreferenceUtil.saveStringParam(Phone.app(), SystemConfig.FILE_NAME, SystemConfig.LAST_TIME_IGNORE_VERSION, "");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(offer, dialogTitled(Phone.app().getString(R.string.update_found_new_ver, "1.0.11")));

		SharedPreferenceUtil.saveStringParam(Phone.app(), SystemConfig.FILE_NAME, SystemConfig.LAST_TIME_IGNORE_VERSION, "1.0.11");
		// Moving the last check 25 hours back lets the daily check run again, which the test sees
		// as a newer check time, but the ignored version brings no new dialog.
		SharedPreferenceUtil.saveLongParam(Phone.app(), SystemConfig.FILE_NAME, SystemConfig.LAST_TIME_CHECK_VERSION,
				checked - 25 * 60 * 60 * 1000L);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Phone.until(() -> SharedPreferenceUtil.getLongParam(Phone.app(), SystemConfig.FILE_NAME,
				SystemConfig.LAST_TIME_CHECK_VERSION) >= checked, 5000));
		assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

		// A manual check from More shows a dialog even for the ignored version.
		checkFromMore();
		assertTrue(Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != offer, 5000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void noNetworkGivesTheTipAndNoServerNoCrash() throws Exception {
		// -1 means no network, so the check gives the invalid-network toast.
		Phone.network(-1);
		checkFromMore();
		assertEquals(Phone.app().getString(R.string.update_network_invalid), ShadowToast.getTextOfLatestToast());

		Phone.network(ConnectivityManager.TYPE_MOBILE);
		// With the server stopped, the check logs "update check failed" under UpdateAgent and
		// shows no dialog.
		VendorServer.stop();
		checkFromMore();
		assertTrue(Phone.until(() -> logged("UpdateAgent", "update check failed"), 5000));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
