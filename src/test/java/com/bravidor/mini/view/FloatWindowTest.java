/*
 * Robolectric tests of the floating window: the small window that FloatWindowService adds to the
 * window manager, and the big window, FloatWindowActivity, with its handovers to MoreActivity,
 * LoadingActivity, LocalVpnService and launched apps. Each test builds activities and services
 * through Robolectric, drives them with clicks, taps and key events, then checks the intents that
 * were started, shared preferences and the small windows that windows() finds.
 * FloatWindowManager.IS_SHOWING_BIGWINDOW is a static flag shared by the window code and the
 * tests. Between steps, tests remove the small window so that each later count of one comes only
 * from the latest action.
 */
package com.bravidor.mini.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.activity.LoadingActivity;
import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.activity.MoreActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.IOUtils;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.view.floatwindow.FloatController;
import com.bravidor.mini.view.floatwindow.FloatWindowActivity;
import com.bravidor.mini.view.floatwindow.FloatWindowManager;
import com.bravidor.mini.view.floatwindow.FloatWindowService;
import com.bravidor.mini.vpn.vpn.LocalVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatWindowTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	/** The small floating windows among the phone's windows. */
	private static List<View> windows() {
		// Only views with the small window's id are kept, so other views in the window manager
		// never change the count; a list is returned so callers can also pick the view itself.
		ShadowWindowManagerImpl wm = Shadow.extract(Phone.app().getSystemService(Context.WINDOW_SERVICE));
		List<View> small = new ArrayList<View>();
		for (View view : wm.getViews()) {
			if (view.getId() == R.id.small_window_layout) {
				small.add(view);
			}
		}
		return small;
	}

	private static String started(Activity activity) {
		// getNextStartedActivity consumes the intent it returns, so each call sees the next start;
		// with none started, the chained getComponent call throws.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theSwitchInMoreShowsTheSmallWindowWhoseTapOpensTheBigOne() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.float_window_switch).performClick();
		// The click only records a service intent; the test runs create and startCommand itself so
		// the service adds its window.
		Intent intent = shadowOf(more).getNextStartedService();
		ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class, intent)
				.create().startCommand(0, 1);
		assertEquals(1, windows().size());
		View small = windows().get(0);

		// The big window is started from the application context rather than an activity, which is
		// why the intent must carry FLAG_ACTIVITY_NEW_TASK.
		Phone.tap(small);
		assertTrue(windows().isEmpty());
		assertTrue(FloatWindowManager.IS_SHOWING_BIGWINDOW);
		Intent big = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(FloatWindowActivity.class.getName(), big.getComponent().getClassName());
		assertTrue((big.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// the big window's exits bring the small one back, which MainActivity's restart keeps single
		Robolectric.buildActivity(FloatWindowActivity.class, big).setup().get().findViewById(R.id.title_setting).performClick();
		assertEquals(1, windows().size());
		Phone.screenshot(windows().get(0), "smallwindow");
		// A repeated start command, with start id 2, must not add a second small window.
		service.startCommand(0, 2);
		assertEquals(1, windows().size());
		// A second click turns the switch off; Robolectric only records the stop, so destroy is
		// called by hand to remove the window.
		more.findViewById(R.id.float_window_switch).performClick();
		assertEquals(FloatWindowService.class.getName(), shadowOf(more).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void theVpnConsentInMainTurnsTheWindowOn() throws Exception {
		Phone.tunDevice();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.OpenVpn();
		// OpenVpn asks for consent through startActivityForResult; receiveResult feeds RESULT_OK
		// back so the activity's result handling runs.
		Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
		assertTrue(FloatController.status(main));
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(FloatWindowService.class.getName(), service.getComponent().getClassName());
	}

	/**
	 * Installs the package and stores a matching row whose last-used time is used milliseconds;
	 * the icon's red channel is 40 per whole second, for example 3000 ms gives red 120, so
	 * screenshots tell the icons apart.
	 */
	private static void addApp(CommonAppDao dao, String pkg, boolean installed, long used) {
		Phone.install(pkg, pkg, Color.BLUE);
		CommonApp app = new CommonApp();
		app.setPackagename(pkg);
		app.setName(pkg);
		app.setInstalled(installed);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.rgb(40 * (int) (used / 1000), 120, 200));
		app.setIcon(IOUtils.drawable2Bytes(new BitmapDrawable(Phone.app().getResources(), icon)));
		app.setLastUsedDate(new Date(used));
		dao.insert(app);
	}

	@Test
	public void theBigWindowShowsSpeedSavedBytesAndRecentApps() throws Exception {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		// 2 MiB saved, stored in bytes, is expected to show as 2.0 with the MB unit image.
		SharedPreferenceUtil.saveLongParam(Phone.app(), "qb_user", "save_byte", 2L * 1024 * 1024);
		CommonAppDao dao = DaoUtil.getDao(Phone.app()).getCommonAppDao();
		// Seven rows, app0 to app6, used at 0 to 6000 ms; app6 is marked not installed, so the
		// grid is expected to hold five apps led by app5, the newest installed one.
		for (int i = 0; i < 7; i++) {
			addApp(dao, "app" + i, i != 6, i * 1000L);
		}
		FloatWindowActivity big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		Phone.screenshot(big, "floatwindow");
		assertEquals("--", ((TextView) big.findViewById(R.id.speed)).getText().toString());
		assertEquals("2.0", ((TextView) big.findViewById(R.id.save)).getText().toString());
		assertEquals(R.drawable.desktop_savedata_mb, shadowOf(((ImageView) big.findViewById(R.id.saveUnit)).getDrawable()).getCreatedFromResId());
		GridView grid = big.findViewById(R.id.gridview);
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("app5", ((CommonApp) grid.getAdapter().getItem(0)).getPackagename());
	}

	@Test
	public void onMobileDataTheSpeedIsTheLastRefreshsRateAndNothingSavedShowsDashes() throws Exception {
		Phone.network(ConnectivityManager.TYPE_MOBILE);
		// A starting traffic reading for the first refresh to measure from.
		ShadowTrafficStats.setTotalRxBytes(1000);
		FloatWindowActivity big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		assertEquals("--", ((TextView) big.findViewById(R.id.save)).getText().toString());
		assertEquals(R.drawable.desktop_savedata_b, shadowOf(((ImageView) big.findViewById(R.id.saveUnit)).getDrawable()).getCreatedFromResId());

		TextView speed = big.findViewById(R.id.speed);
		assertTrue(Phone.until(() -> speed.getText().length() > 0, 3000));
		// one refresh brings the reading in step with the 2 s timer; the next counts 1500 B
		nextRefresh(speed, 1000 + 3000);
		// 1500 B over a 2 s refresh is 750 B/s; the bounds 600 and 800 accept an interval between
		// about 1.9 s and 2.5 s.
		double rate = Double.parseDouble(nextRefresh(speed, 1000 + 3000 + 1500));
		assertTrue(rate + " B/s", rate > 600 && rate < 800);
		assertEquals(R.drawable.desktop_speed_b, shadowOf(((ImageView) big.findViewById(R.id.speedUnit)).getDrawable()).getCreatedFromResId());
	}

	/** The speed that the next refresh shows, with the phone's traffic at rxBytes. */
	private static String nextRefresh(TextView speed, int rxBytes) throws Exception {
		// The wait ends only when the text changes, so a refresh that shows the same text as
		// before fails the assertion after 3000 ms.
		String before = speed.getText().toString();
		ShadowTrafficStats.setTotalRxBytes(rxBytes);
		assertTrue(before, Phone.until(() -> !before.equals(speed.getText().toString()), 3000));
		return speed.getText().toString();
	}

	@Test
	public void anAppTappedThereOpensThroughTheVpnOrHandsOverToLoading() throws Exception {
		CommonAppDao dao = DaoUtil.getDao(Phone.app()).getCommonAppDao();
		addApp(dao, "com.tencent.mm", true, 1000);
		Phone.tunDevice();

		FloatWindowActivity big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		// A drag on the icon must not count as a tap, so the big window stays open.
		Phone.drag(((GridView) big.findViewById(R.id.gridview)).getChildAt(0));
		assertFalse(big.isFinishing());
		// With the VPN not yet prepared, the tap hands over to LoadingActivity, storing the picked
		// package and the flag that Loading was reached from the float window.
		Phone.tap(((GridView) big.findViewById(R.id.gridview)).getChildAt(0));
		assertEquals(LoadingActivity.class.getName(), started(big));
		assertEquals("com.tencent.mm", SharedPreferenceUtil.getStringParam(big, CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME));
		assertTrue(SharedPreferenceUtil.getBooleanParam(big, SystemConfig.FILE_NAME, SystemConfig.LAUNCH_MAINACTIVITY_FROM_FLOATWINDOW));
		assertTrue(big.isFinishing());
		assertEquals(1, windows().size());

		// Clears the small window from the first half, so the next check starts from none.
		FloatWindowManager.removeSmallWindow(Phone.app());
		// A null prepare result makes VpnService.prepare report consent as given, so this tap
		// starts LocalVpnService and then the app itself.
		ShadowVpnService.setPrepareResult(null);
		SharedPreferenceUtil.saveStringParam(Phone.app(), "qb_user", "host", "127.0.0.1");
		big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		Phone.tap(((GridView) big.findViewById(R.id.gridview)).getChildAt(0));
		Intent vpn = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(LocalVpnService.class.getName(), vpn.getComponent().getClassName());
		assertTrue(Phone.until(() -> {
			Intent next = shadowOf(Phone.app()).getNextStartedActivity();
			return next != null && "com.tencent.mm".equals(next.getComponent().getPackageName());
		}, 3000));
		// The only row inserted is loaded by key 1; its last-used time moving past 1000 ms shows
		// the tap recorded a fresh use.
		assertTrue(DaoUtil.getDao(Phone.app()).getCommonAppDao().load(1L).getLastUsedDate().getTime() > 1000);
	}

	@Test
	public void itsButtonsOpenSettingsAndLoadingAndOutsideOrBackReturnsToTheSmallWindow() {
		// Set by hand so that the outside tap below is seen to clear it.
		FloatWindowManager.IS_SHOWING_BIGWINDOW = true;
		FloatWindowActivity big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		big.findViewById(R.id.title_setting).performClick();
		assertEquals(MoreActivity.class.getName(), started(big));
		assertTrue(big.isFinishing());
		assertEquals(1, windows().size());

		FloatWindowManager.removeSmallWindow(Phone.app());
		big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		big.findViewById(R.id.title_icon).performClick();
		assertEquals(LoadingActivity.class.getName(), started(big));
		assertEquals(1, windows().size());

		FloatWindowManager.removeSmallWindow(Phone.app());
		big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		Phone.tap(big.findViewById(R.id.background));
		assertFalse(FloatWindowManager.IS_SHOWING_BIGWINDOW);
		assertEquals(1, windows().size());
		assertTrue(big.isFinishing());

		FloatWindowManager.removeSmallWindow(Phone.app());
		big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		// onKeyDown is called directly with a Back press rather than dispatched through the
		// window.
		big.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, windows().size());
		assertTrue(big.isFinishing());
	}
}
