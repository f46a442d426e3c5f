/*
 * Shapes the simulated device through Robolectric shadows and drives the app on it. A test first
 * calls reset to clear statics left by earlier tests. It then sets up the SIM, installed packages,
 * network and tun node, starts activities, and waits on background work with until, which pumps
 * the main looper while polling. The touch helpers feed raw event sequences, and screenshots
 * settle animations before rendering the root view to target/screens.
 */
package com.bravidor.mini;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.view.floatwindow.FloatController;
import com.bravidor.mini.view.floatwindow.FloatWindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Plays the phone around the app in tests: its SIM, the apps installed beside it, the tun
 * device, and screenshots of what it shows.
 */
public class Phone {
	/**
	 * One resource id serves as every installed app's icon; the drawable is registered per
	 * package, so each package still resolves to its own icon.
	 */
	private static final int ICON_RESOURCE = 0x7f020001;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Forgets what the app keeps in statics, as a new process would: Robolectric gives each test
	 * a new application and data directory, but the classes stay loaded.
	 */
	public static void reset() {
		// The field names are given as strings, so renaming those statics in the app breaks reset
		// without any compile error.
		ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
		ReflectionHelpers.setStaticField(FloatController.class, "instance", null);
		ReflectionHelpers.setStaticField(FloatWindowManager.class, "smallWindow", null);
		FloatWindowManager.IS_SHOWING_BIGWINDOW = false;
		com.bravidor.mini.Application.commonAppList = new ArrayList<CommonApp>();
	}

	/** Starts the activity that the intent names, through its whole start-up. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps the launcher icon and runs until the main screen shows; returns it. */
	public static MainActivity launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		final Activity loading = start(launcher);
		if (!until(() -> loading.isFinishing(), 10000)) {
			throw new AssertionError("the loading screen did not finish");
		}
		// When the loading screen finishes, the main activity's intent is left as the next started
		// one, and the main screen is built from that intent.
		return (MainActivity) start(shadowOf(app()).getNextStartedActivity());
	}

	/** A China Mobile SIM with an IMSI, and the permissions the app asks for. */
	public static void insertSim() {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** Installs a launchable user app whose icon is a bitmap of one colour. */
	public static void install(String packageName, String label, int color) {
		ApplicationInfo info = new ApplicationInfo();
		info.packageName = packageName;
		info.nonLocalizedLabel = label;
		// Flags of 0 mark no system app, so the package counts as a user app.
		info.flags = 0;
		info.icon = ICON_RESOURCE;
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		pkg.applicationInfo = info;
		shadowOf(app().getPackageManager()).installPackage(pkg);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		shadowOf(app().getPackageManager()).addDrawableResolution(packageName, ICON_RESOURCE,
				new BitmapDrawable(app().getResources(), icon));
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		// A main activity with a MAIN/LAUNCHER filter makes the package show up in launcher
		// queries.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Gives an installed app an adaptive icon, as most apps have on newer phones. */
	public static void adaptiveIcon(String packageName, int color) {
		GradientDrawable layer = new GradientDrawable();
		layer.setColor(color);
		layer.setSize(108, 108);
		// Overwrites the bitmap that install registered for the same package and id, so call it
		// after install, which would otherwise replace this icon.
		shadowOf(app().getPackageManager()).addDrawableResolution(packageName, ICON_RESOURCE,
				new AdaptiveIconDrawable(layer, layer));
	}

	/** The phone's active network: a connected one of a ConnectivityManager type, or none for -1. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
		// A negative type clears the active network, so the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A finger's tap on the view. */
	public static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Both events land at (5,5), 50 ms apart, with no movement between them.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** A finger's press on the view that moves off before it lifts. */
	public static void drag(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 30, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30, 5, 0));
	}

	/** The node VpnManage.isVPNAvailable() looks for. */
	public static void tunDevice() throws IOException {
		if (!new File("/dev/tun").exists()) {
			// Links /dev/tun to /dev/net/tun on the machine running the tests; creating the link
			// needs write access to /dev.
			Files.createSymbolicLink(Paths.get("/dev/tun"), Paths.get("/dev/net/tun"));
		}
	}

	/**
	 * Runs the main looper, where background work reports, until the condition holds; false when
	 * it still does not after timeoutMs.
	 */
	public static boolean until(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass runs queued main-looper work first, so results that background threads
			// posted reach their handlers before the check.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			// The deadline is checked after the condition, so even a zero timeout checks once, and
			// the last pass may end slightly past the deadline.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The short sleep gives background threads time to progress between passes.
			Thread.sleep(20);
		}
	}

	/** Writes what the activity shows to target/screens/name.png; needs native graphics. */
	public static void screenshot(Activity activity, String name) throws IOException {
		screenshot(activity.getWindow().getDecorView(), name);
	}

	/** Ends the views' animations: nothing draws frames here, so they would stay at their start. */
	private static void settle(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				settle(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	public static void screenshot(View window, String name) throws IOException {
		View root = window.getRootView();
		// A root that was never laid out has zero width, and createBitmap rejects a zero size.
		if (root.getWidth() == 0) {
			// a window of its own, such as the small floating one, that nothing has laid out
			root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		// The bitmap takes the root's laid-out size, so the whole window is drawn, not just the
		// view passed in.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		settle(root);
		root.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
