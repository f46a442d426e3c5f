/*
 * Sends the broadcasts the manifest registers receivers for and checks what those receivers do.
 * Connectivity changes start the VPN service on mobile data, send a stop broadcast on Wi-Fi once
 * enough time has passed since the last change, and record the network type. Package added and
 * removed broadcasts update the grid, the app table and the static app list, but only for listed
 * packages that are actually installed. A completed download is resolved through a shadowed
 * DownloadManager query and opens the package installer. setUp resets the device before each test.
 */
package com.bravidor.mini.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.GridView;

import com.bravidor.mini.Application;
import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.utils.FileBackedPreference;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.view.ScrollLayout;
import com.bravidor.mini.vpn.vpn.LocalVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** The receivers, reached through the broadcasts that the manifest registers them for. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void mobileDataOpensTheVpnWifiClosesItAndQuickChangesAreIgnored() throws Exception {
		Context context = Phone.app();
		// A null prepare result is what VpnService.prepare returns when consent is already given,
		// which lets the receiver start the service without asking.
		ShadowVpnService.setPrepareResult(null);
		connect(ConnectivityManager.TYPE_MOBILE);
		Intent start = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(LocalVpnService.class.getName(), start.getComponent().getClassName());
		assertEquals("VPN_START_ACTION", start.getAction());

		// The VPN is marked as connected so that a move to Wi-Fi has something to stop.
		FileBackedPreference.isVpnConnected(context).setBoolean(true);
		connect(ConnectivityManager.TYPE_WIFI);
		// This Wi-Fi change comes right after the mobile one and is ignored, so no stop broadcast
		// is sent yet.
		assertFalse(stopSent());

		// Moving the recorded change time 4 s into the past puts the last change far enough back
		// that the next Wi-Fi change is acted on.
		SharedPreferenceUtil.saveLongParam(context, "systemconfig", "NETCHANGE_TIME", System.currentTimeMillis() - 4000);
		connect(ConnectivityManager.TYPE_WIFI);
		// The stop is a VPN_STOP_ACTION broadcast that may be sent after the receiver returns, so
		// the test waits up to 3000 ms for it.
		assertTrue(Phone.until(() -> stopSent(), 3000));
		// 2 is the Wi-Fi code, the same value NetworkUtil.getNetworkType returns for Wi-Fi.
		assertEquals(2, SharedPreferenceUtil.getIntParam(context, "systemconfig", "NETWORK_TYPE"));
	}

	private static void connect(int type) {
		Phone.network(type);
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper makes the receiver run before connect returns, so the checks that
		// follow see its effects.
		ShadowLooper.idleMainLooper();
	}

	private static boolean stopSent() {
		// Every broadcast sent since the reset is scanned, so one stop anywhere in the test makes
		// this true.
		for (Intent intent : shadowOf(Phone.app()).getBroadcastIntents()) {
			if ("VPN_STOP_ACTION".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void listedAppsJoinAndLeaveTheGridWhenInstalledAndRemoved() throws Exception {
		Phone.insertSim();
		Phone.install("com.tencent.mm", "微信", Color.GREEN);
		MainActivity main = Phone.launch();
		final ScrollLayout pages = main.findViewById(R.id.activity_main_app_container);
		// Only the one installed listed package is in the grid at launch.
		assertEquals(1, ((GridView) pages.getChildAt(0)).getAdapter().getCount());

		Phone.install("com.sina.weibo", "微博", Color.RED);
		Phone.adaptiveIcon("com.sina.weibo", Color.RED);
		// The row for an added listed package is updated with its installed flag, label and icon,
		// and the grid grows within 2000 ms.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sina.weibo")));
		assertTrue(Phone.until(() -> ((GridView) pages.getChildAt(0)).getAdapter().getCount() == 2, 2000));
		CommonApp weibo = row("com.sina.weibo");
		assertTrue(weibo.getInstalled());
		assertEquals("微博", weibo.getName());
		assertNotNull(weibo.getIcon());

		shadowOf(Phone.app().getPackageManager()).deletePackage("com.tencent.mm");
		// A removed package leaves the grid and the static list, but its row stays with installed
		// set to false.
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.tencent.mm")));
		assertTrue(Phone.until(() -> ((GridView) pages.getChildAt(0)).getAdapter().getCount() == 1, 2000));
		assertEquals(1, Application.commonAppList.size());
		assertFalse(row("com.tencent.mm").getInstalled());

		// an added package that is gone again by the time it is looked up stays out of the grid
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.tencent.mm")));
		assertFalse(row("com.tencent.mm").getInstalled());
		assertEquals(1, Application.commonAppList.size());

		// A package that is not listed gets no row and does not change the list; the looper is
		// idled first so any work the receiver posted has run.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notlisted")));
		ShadowLooper.idleMainLooper();
		assertNull(row("org.example.notlisted"));
		assertEquals(1, Application.commonAppList.size());
	}

	/**
	 * Hands the broadcast to the receivers that the manifest names for it: Robolectric registers
	 * manifest receivers by their actions only, so it would not match a package: data scheme.
	 */
	private static void deliver(Intent intent) throws Exception {
		// Each resolved receiver is created by reflection through its no-argument constructor and
		// called on the test thread, so its onReceive has returned before the next line.
		for (ResolveInfo info : Phone.app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(Phone.app(), intent);
		}
	}

	private static CommonApp row(String packageName) {
		return DaoUtil.getDao(Phone.app()).getCommonAppDao().queryBuilder()
				.where(CommonAppDao.Properties.Packagename.eq(packageName)).unique();
	}

	/** The phone's download list; Robolectric's own cursor lacks the getType that the receiver logs with. */
	@Implements(DownloadManager.class)
	public static class Downloads {
		/**
		 * The test sets these rows before it broadcasts; query ignores the filter it is given and
		 * returns all of them.
		 */
		static MatrixCursor rows;

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			return rows;
		}
	}

	@Test
	@Config(shadows = Downloads.class)
	public void aSuccessfulDownloadOpensTheInstaller() {
		Uri apk = Uri.parse("file:///sdcard/apk/new.apk");
		long id = 7;
		// Id, status and local URI are the columns the receiver is expected to read.
		Downloads.rows = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_LOCAL_URI });
		Downloads.rows.addRow(new Object[] { id, DownloadManager.STATUS_SUCCESSFUL, apk.toString() });
		// Download id 7 matches the single row, which is marked successful and points at the apk
		// URI.
		Phone.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk, install.getData());
		// The installer intent must carry the apk URI and the package-archive MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
