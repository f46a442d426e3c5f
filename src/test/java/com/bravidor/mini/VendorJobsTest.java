/*
 * Runs the app's registration, saved-byte and app-revision jobs end to end against VendorServer,
 * which is started after a reset and SIM insert before each test and stopped after it. The tests
 * also talk directly over sockets to the proxy it hands out. A local origin, started only by the
 * tests that need it, serves pages of a chosen size. fetch sends requests shaped as the VPN sends
 * them, and saving measures what gzip saved, so expected totals are computed rather than fixed.
 * The saved ball is read back from the drawables of its digit images.
 */
package com.bravidor.mini;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.service.AppRevisionService;
import com.bravidor.mini.thread.GetChinaSaved;
import com.bravidor.mini.utils.NewProtocolUtil;
import com.bravidor.mini.utils.TrafficUtil;
import com.bravidor.mini.view.SavedNumberView;
import com.bravidor.mini.view.ScrollLayout;
import com.bravidor.mini.view.floatwindow.FloatWindowActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import vendor.VendorServer;

/**
 * Registration, saved bytes and the later launch's key apps, each from its start, against the
 * stand-in for the vendor's servers (stubs/vendor), and the rules of those servers that the jobs
 * rest on. Origins that pages come from listen on 127.0.0.2:80.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VendorJobsTest {
	/**
	 * Set only by tests that call startOrigin; tearDown stops it when it is set.
	 */
	private HttpServer origin;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		Phone.insertSim();
		VendorServer.start();
	}

	@After
	public void tearDown() throws Exception {
		if (origin != null) {
			origin.stop(0);
		}
		VendorServer.stop();
	}

	@Test
	public void registrationStoresTheTokenAndTheProxyHandedOut() throws Exception {
		VpnManage vpn = new VpnManage(Phone.app());
		assertFalse(vpn.hasActivated());
		// the first launch registers in the background, without the failure toast
		Phone.launch();
		// Polls until the registration thread is gone, so its outcome is final before the checks.
		assertTrue(Phone.until(() -> !registering(), 10000));
		assertTrue(vpn.hasActivated());
		assertFalse(ShadowToast.showedToast("注册失败"));
		assertFalse(user().getString("token", "").isEmpty());
		// the stored host and port are where the proxy listens
		new Socket(user().getString("host", null), Integer.parseInt(user().getString("port", null))).close();
	}

	@Test
	public void registrationWithTheVendorDownFailsWithItsToasts() throws Exception {
		VendorServer.stop();
		// With the server down, activation fails synchronously.
		assertFalse(new VpnManage(Phone.app()).activate());
		// The tun node makes the VPN count as available, so the tap goes on to the consent step.
		Phone.tunDevice();
		Phone.install("com.tencent.mm", "微信", Color.GREEN);
		MainActivity main = Phone.launch();
		// the first launch's three tries fail, before any tap
		assertTrue(Phone.until(() -> ShadowToast.showedToast("注册失败"), 10000));

		// tapping the app registers first (RegistAndOpen), which fails
		ScrollLayout pages = main.findViewById(R.id.activity_main_app_container);
		View icon = ((GridView) pages.getChildAt(0)).getChildAt(0);
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Raw down and up events at (10,10) with equal times reach the grid item as a tap.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// the phone's VPN consent screen: allowed
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(Phone.until(() -> ShadowToast.showedToast("注册失败不开启VPN"), 10000));
		assertFalse(new VpnManage(main).hasActivated());
	}

	@Test
	public void savedBytesReachTheBall() throws Exception {
		startOrigin();
		VpnManage vpn = new VpnManage(Phone.app());
		// Each activate with empty preferences registers anew and yields a new token, so two
		// activations give two users of one server.
		assertTrue(vpn.activate());
		// that was another phone: this one registers anew
		String other = user().getString("token", null);
		user().edit().clear().commit();
		assertTrue(vpn.activate());
		String mine = user().getString("token", null);
		// Each fetch saves the page size less its gzip length; the other token's 40000-byte page
		// counts only toward the all-users total.
		long others = saving(fetch(other, 40000, true), 40000);
		long before = saving(fetch(mine, 20000, true), 20000);

		// the query at the start counts as today's first: what was saved before stays out of today
		MainActivity main = (MainActivity) Phone.start(new Intent(Phone.app(), MainActivity.class));
		// save_byte reaching exactly before shows that the start-up query ran and set the baseline
		// before the next fetch.
		assertTrue(Phone.until(() -> user().getLong("save_byte", 0) == before, 10000));
		long today = saving(fetch(mine, 20000, true), 20000);
		// the big floating window's query (SaveDataSubject) shows the new total and brings it to the main screen too
		FloatWindowActivity big = Robolectric.buildActivity(FloatWindowActivity.class).setup().get();
		// Building the big floating window triggers its own query, which raises save_byte to
		// include today's fetch.
		assertTrue(Phone.until(() -> user().getLong("save_byte", 0) == before + today, 10000));
		TextView bigSaved = big.findViewById(R.id.save);
		// The big window's text is formatted with TrafficUtil, so the expected string is produced
		// the same way.
		assertTrue(Phone.until(() -> bigSaved.getText().toString().equals(TrafficUtil.getSaveDataNum(before + today)), 2000));
		new GetChinaSaved(main).start();
		// The all-users figure sums the savings of both tokens.
		assertTrue(Phone.until(() -> user().getLong("china_save_byte", 0) == others + before + today, 10000));

		// The three tabs show all users, this user's total and today's share; each is a few KB,
		// inside the range that kb handles.
		assertEquals(kb(others + before + today), show(main, R.id.savedAllTextView));
		assertEquals(kb(before + today), show(main, R.id.savedTotalTextView));
		assertEquals(kb(today), show(main, R.id.savedTodayTextView));
	}

	@Test
	public void laterLaunchAddsTheNewInstalledKeyApps() throws Exception {
		Phone.install("com.tencent.mm", "微信", Color.GREEN);
		Phone.install("com.zhihu.android", "知乎", Color.BLUE);
		Phone.adaptiveIcon("com.zhihu.android", Color.BLUE);
		Phone.launch();
		// Reset between launches mimics a new process, while preferences and the database persist.
		Phone.reset();
		MainActivity main = Phone.launch();

		Intent started = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(AppRevisionService.class.getName(), started.getComponent().getClassName());
		// The service was only requested, so the test runs it by hand to do its work within this
		// test.
		Robolectric.buildService(AppRevisionService.class, started).create().startCommand(0, 1);
		ScrollLayout pages = main.findViewById(R.id.activity_main_app_container);
		// Polls until the revision's result reaches the grid: both installed key apps, in list
		// order.
		assertTrue(Phone.until(() -> ((GridView) pages.getChildAt(0)).getAdapter().getCount() == 2, 10000));
		List<String> shown = new ArrayList<>();
		for (CommonApp app : Application.commonAppList) {
			shown.add(app.getPackagename());
		}
		assertEquals(Arrays.asList("com.tencent.mm", "com.zhihu.android"), shown);
		// After the revision the table holds 24 rows, against the 20 of a first launch.
		assertEquals(3, Phone.app().getSharedPreferences("systemconfig", Context.MODE_PRIVATE).getInt("cur_revation", 0));
		assertEquals(24, DaoUtil.getDao(main).getCommonAppDao().count());
	}

	@Test
	public void theProxyCompressesOnlyForAClientThatAcceptsGzip() throws Exception {
		startOrigin();
		assertTrue(new VpnManage(Phone.app()).activate());
		// No Accept-Encoding line is sent, so the proxy must pass the page through unchanged.
		byte[][] answer = fetch(user().getString("token", null), 20000, false);
		assertTrue(new String(answer[0], ISO_8859_1).startsWith("HTTP/1.1 200 "));
		assertFalse(new String(answer[0], ISO_8859_1).contains("Content-Encoding"));
		assertArrayEquals(page(20000), answer[1]);
		// An uncompressed answer saves nothing, so the server reports 0 for this user.
		assertEquals(0, NewProtocolUtil.GetUserSaved(Phone.app()));
	}

	@Test
	public void savedBytesOfATokenNeverHandedOutAreNotAnswered() throws Exception {
		user().edit().putString("token", "0123456789abcdef").commit();
		assertEquals(0, NewProtocolUtil.GetUserSaved(Phone.app()));
		// no broadcast: the saved ball keeps what it showed rather than dropping to 0
		assertTrue(shadowOf(Phone.app()).getBroadcastIntents().isEmpty());
	}

	/** Whether the first launch's registration thread still runs. */
	private static boolean registering() {
		// Matches any live thread whose binary class name ends in $registThread, that is, a nested
		// class of that name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("$registThread"));
	}

	private static SharedPreferences user() {
		return Phone.app().getSharedPreferences("qb_user", Context.MODE_PRIVATE);
	}

	/** An origin serving /N as an N-byte page, to requests without the vendor's X-QB line. */
	private void startOrigin() throws IOException {
		// The absolute URI in fetch names no port, so the origin must listen on 80.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		origin.createContext("/", x -> {
			byte[] page = page(Integer.parseInt(x.getRequestURI().getPath().substring(1)));
			// A request that still carries X-QB gets 400, so a 200 shows the proxy removed that
			// line before forwarding.
			x.sendResponseHeaders(x.getRequestHeaders().containsKey("X-QB") ? 400 : 200, page.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(page);
			}
		});
		origin.start();
	}

	private static byte[] page(int size) {
		// The 36-byte line is repeated size/30 times, which gives at least size bytes whenever
		// size is 30 or more, and is then cut to size. For example, 20000 gives 666 copies, 23976
		// bytes, trimmed to 20000. Below 30 the page is all zero bytes.
		return Arrays.copyOf("<p>A page the proxy compresses.</p>\n".repeat(size / 30).getBytes(ISO_8859_1), size);
	}

	/**
	 * Asks for the page through the stored proxy as the VPN rewrites requests (absolute URI, X-QB
	 * line); returns the answer's head and body.
	 */
	private static byte[][] fetch(String token, int size, boolean gzip) throws IOException {
		try (Socket proxy = new Socket(user().getString("host", null), Integer.parseInt(user().getString("port", null)))) {
			proxy.getOutputStream().write(("GET http://127.0.0.2/" + size + " HTTP/1.1\r\nHost: 127.0.0.2\r\nX-QB:" + token
					+ "^KEY^MY^com.tencent.mm\r\n" + (gzip ? "Accept-Encoding: gzip\r\n" : "") + "\r\n").getBytes(ISO_8859_1));
			// readAllBytes returns only when the proxy closes the connection, so the answer must
			// end with a close.
			byte[] all = proxy.getInputStream().readAllBytes();
			// ISO-8859-1 maps each byte to one char, so the string index of the blank line is also
			// its byte offset; adding 4 skips the CRLFCRLF.
			int body = new String(all, ISO_8859_1).indexOf("\r\n\r\n") + 4;
			return new byte[][] { Arrays.copyOf(all, body), Arrays.copyOfRange(all, body, all.length) };
		}
	}

	/** What the gzip'd answer saved; checks that it is the page. */
	private static long saving(byte[][] answer, int size) throws IOException {
		assertTrue(new String(answer[0], ISO_8859_1).startsWith("HTTP/1.1 200 "));
		assertTrue(new String(answer[0], ISO_8859_1).contains("Content-Encoding: gzip"));
		assertArrayEquals(page(size), new GZIPInputStream(new ByteArrayInputStream(answer[1])).readAllBytes());
		// For example, a 20000-byte page sent as 6000 gzip bytes saved 14000.
		return size - answer[1].length;
	}

	/** The ball's text for values between 1 and 100 KB. */
	private static String kb(long bytes) {
		// Divides by 1000, not 1024, and rounds to two places: 12345 bytes gives 12.35KB.
		return String.format(Locale.US, "%.2f", bytes / 1000.0) + "KB";
	}

	/** Taps a tab of the saved ball and reads what the ball then shows from its images. */
	private static String show(MainActivity main, int tab) {
		main.findViewById(tab).performClick();
		// Two seconds of looper time let the ball finish switching before it is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		SavedNumberView ball = main.findViewById(R.id.savedNumberTextView);
		ViewGroup digits = (ViewGroup) ball.getChildAt(0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < digits.getChildCount(); i++) {
			int image = image(((ViewGroup) digits.getChildAt(i)).getChildAt(0));
			// A digit is read as the image's id offset from saved_number_0, which holds only while
			// the digit drawables have consecutive ids; the dot image reads as a point.
			shown.append(image == R.drawable.saved_dot ? "." : String.valueOf(image - R.drawable.saved_number_0));
		}
		// The ball's second child is the unit image; any unit but KB reads as ?.
		return shown + (image(ball.getChildAt(1)) == R.drawable.saved_unit_kb ? "KB" : "?");
	}

	private static int image(View view) {
		// Reads the resource id that the drawable was created from, as its shadow recorded it.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}
}
