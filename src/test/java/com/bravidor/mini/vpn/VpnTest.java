package com.bravidor.mini.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.activity.MainActivity;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.business.RamClean;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.observer.NetworkChangeListener;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.NewProtocolUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.vpn.proxy.TcpProxyServer;
import com.bravidor.mini.vpn.proxy.identify.NetstatFetcher;
import com.bravidor.mini.vpn.proxy.identify.NetstatTable;
import com.bravidor.mini.vpn.vpn.ErrorStorage;
import com.bravidor.mini.vpn.vpn.LocalVpnService;
import com.bravidor.mini.vpn.vpn.PacketLogger;
import com.bravidor.mini.vpn.vpn.TcpSocketCache;
import com.bravidor.mini.vpn.vpn.TunPacketHandler;
import com.bravidor.mini.vpn.vpn.UdpHookHandler;
import com.bravidor.mini.vpn.vpn.VpnWatchdogThread;
import com.sun.net.httpserver.HttpServer;

import device.ShadowVpnService;
import device.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.zip.GZIPInputStream;

import vendor.VendorServer;

/**
 * The VPN through the app's own classes: LocalVpnService's watchdog runs libzsp's loops and the
 * TCP proxy server, while the test plays the phone's network stack at the other end of the tun
 * that the device stand-in hands out, with origins on loopback and the stand-in for the vendor's
 * servers (registration, the compressing proxy).
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
	private static final String PICKED = "com.tencent.mm";
	private static final String OTHER = "com.sina.weibo";
	private static final String TUN = "198.51.100.10";
	private static final String ORIGIN = "127.0.0.2";
	private static final String REQUEST = "GET /x HTTP/1.1\r\nHost: 127.0.0.2\r\nAccept-Encoding: gzip\r\n\r\n";
	private static final byte[] PAGE = "<p>A page that compresses well.</p>\n".repeat(500).getBytes();
	private static final int TCP = 6, UDP = 17, SYN = 0x02, SYN_ACK = 0x12;

	private ServiceController<LocalVpnService> vpn;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		forgetMonitorTimer();
		Phone.tunDevice();
		Phone.insertSim();
		VendorServer.start();
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "Home");
		shadowOf(activityManager()).setTasks(Collections.singletonList(home));
	}

	@After
	public void tearDown() throws Exception {
		if (vpn != null) {
			vpn.destroy();
		}
		forgetMonitorTimer();
		VendorServer.stop();
	}

	@Test
	public void aTappedIconOpensTheVpnAndThePickedAppsHttpGoesThroughTheCompressingProxy() throws Exception {
		Phone.install(PICKED, "微信", Color.GREEN);
		Phone.install(OTHER, "微博", Color.RED);
		shadowOf(activityManager()).setProcesses(Arrays.asList(process(PICKED), process(OTHER)));
		new RamClean(Phone.app()).changeSwitchStatus(true);
		DaoUtil.getDao(Phone.app()).getCommonAppDao().insert(new CommonApp(null, "微信", PICKED, new byte[0], null, 0L, 0L, true));

		// the first tap: consent, then registration with the vendor before the VPN opens
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.until(() -> grid(main) != null && grid(main).getChildCount() == 1, 3000));
		Phone.tap(grid(main).getChildAt(0));
		Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
		ShadowVpnService.setPrepareResult(null);
		shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
		assertTrue(SharedPreferenceUtil.getBooleanParam(main, SystemConfig.FILE_NAME, SystemConfig.EXPERENCE_MODE));
		assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.tips_cleaned_memory), R.id.msg_content));
		assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.tips_flow_saved), R.id.msg_content));
		assertTrue(Phone.until(() -> launched(PICKED), 10000));
		assertTrue(new VpnManage(main).hasActivated());
		start(startedVpn());
		// a later tap, registered and approved: the other running app is cleaned away
		Phone.tap(grid(main).getChildAt(0));
		assertTrue(Phone.until(() -> launched(PICKED), 3000));
		assertEquals(OTHER, shadowOf(activityManager()).getBackgroundPackage());

		shadowOf(Phone.app().getPackageManager()).setNameForUid(0, PICKED);
		// another app's stray connection to the proxy server's port leaves it serving
		new Socket("127.0.0.1", 1337).close();
		assertTrue(Phone.until(() -> counted(ErrorStorage.ErrorType.TCP_SERVER_REOPEN) > 0, 10000));
		HttpServer origin = HttpServer.create(new InetSocketAddress(ORIGIN, 80), 0);
		origin.createContext("/x", x -> {
			x.sendResponseHeaders(200, PAGE.length);
			x.getResponseBody().write(PAGE);
			x.close();
		});
		origin.start();
		int sent;
		try (Socket app = connect(ORIGIN, 80, REQUEST)) {
			byte[] answer = readAll(app.getInputStream());
			String head = head(new ByteArrayInputStream(answer));
			assertTrue(head, head.startsWith("HTTP/1.1 200 ") && head.contains("Content-Encoding: gzip"));
			byte[] body = Arrays.copyOfRange(answer, head.length(), answer.length);
			assertArrayEquals(PAGE, readAll(new GZIPInputStream(new ByteArrayInputStream(body))));
			sent = body.length;
		} finally {
			origin.stop(0);
		}
		// the proxy counted what it saved for this phone's token
		assertEquals(PAGE.length - sent, NewProtocolUtil.GetUserSaved(Phone.app()));

		// an opening that is not HTTP goes straight to its origin
		String binary = "\u0000\u0001BIN";
		try (ServerSocket direct = new ServerSocket(80, 5, InetAddress.getByName(ORIGIN));
				Socket app = connect(ORIGIN, 80, binary)) {
			direct.setSoTimeout(10000);
			try (Socket accepted = direct.accept()) {
				assertEquals(binary, new String(accepted.getInputStream().readNBytes(binary.length()), "latin1"));
			}
		}
	}

	@Test
	public void anotherAppsTcpGoesStraightToTheOriginAndUdpRepliesComeBackThroughTheTun() throws Exception {
		assertTrue(new VpnManage(Phone.app()).activate());
		start(approvedStart());
		SharedPreferenceUtil.saveStringParam(Phone.app(), CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME, PICKED);
		shadowOf(Phone.app().getPackageManager()).setNameForUid(0, OTHER);
		try (ServerSocket origin = new ServerSocket(80, 5, InetAddress.getByName(ORIGIN));
				Socket app = connect(ORIGIN, 80, REQUEST); Socket direct = origin.accept()) {
			assertEquals(REQUEST, head(direct.getInputStream()));
		}

		try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName(ORIGIN))) {
			send(udp(TUN, 40000, ORIGIN, echo.getLocalPort(), "ping"));
			DatagramPacket ping = new DatagramPacket(new byte[100], 100);
			echo.setSoTimeout(5000);
			echo.receive(ping);
			assertEquals("ping", new String(ping.getData(), 0, ping.getLength()));
			echo.send(new DatagramPacket("pong".getBytes(), 4, ping.getSocketAddress()));
			byte[] pong = receive();
			assertEquals(ORIGIN + ":" + echo.getLocalPort() + ">" + TUN + ":40000", flow(pong));
			assertEquals("pong", new String(pong, 28, pong.length - 28));
		}
	}

	@Test
	public void mobileDataOpensTheVpnWifiPausesItAndCloseStopsIt() throws Exception {
		assertTrue(new VpnManage(Phone.app()).activate());
		ShadowVpnService.setPrepareResult(null);
		SharedPreferenceUtil.saveIntParam(Phone.app(), "systemconfig", "NETWORK_TYPE", NetworkChangeListener.NET_TYPE_WIFI);
		Phone.network(ConnectivityManager.TYPE_MOBILE);
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		start(startedVpn());
		assertBounced(41000);

		Phone.network(ConnectivityManager.TYPE_WIFI);
		new VpnManage(Phone.app()).reFresh();
		vpn.withIntent(startedVpn()).startCommand(0, 2);
		assertFalse(running());

		Phone.network(ConnectivityManager.TYPE_MOBILE);
		new VpnManage(Phone.app()).reFresh();
		vpn.withIntent(startedVpn()).startCommand(0, 3);
		assertBounced(41001);
		new VpnManage(Phone.app()).close();
		ShadowLooper.idleMainLooper();
		assertFalse(running());
	}

	@Test
	public void aStartAfterTheMonitorsThirtyMinuteStopRunsOn() throws Exception {
		assertTrue(new VpnManage(Phone.app()).activate());
		start(approvedStart());
		SharedPreferenceUtil.saveStringParam(Phone.app(), CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME, PICKED);
		// the picked app has been away for 1800 of the monitor's one-second ticks
		ReflectionHelpers.setField(vpn.get(), "timerCount", 1800);
		assertTrue(Phone.until(() -> !running(), 10000));

		vpn.withIntent(approvedStart()).startCommand(0, 2);
		// two more ticks away from the picked app
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
		assertBounced(43000);
	}

	@Test
	public void theProxysPacketsGoBackByTheCacheAndOnesWithoutAnEntryAreDroppedAndCounted() throws Exception {
		assertTrue(new VpnManage(Phone.app()).activate());
		start(approvedStart());
		ErrorStorage.collectCounters();
		send(tcp(TUN, 42000, "203.0.113.5", 8080, SYN));
		assertEquals("203.0.113.5:42000>" + TUN + ":1337", flow(receive()));
		TcpSocketCache entry = new TcpSocketCache(42000);
		assertEquals("203.0.113.5:8080", entry.getRemoteIP().getHostAddress() + ":" + entry.getRemotePort());

		send(tcp(TUN, 1337, "203.0.113.5", 9, SYN_ACK));
		send(tcp(TUN, 1337, "203.0.113.5", 42000, SYN_ACK));
		assertEquals("203.0.113.5:8080>" + TUN + ":42000", flow(receive()));
		assertEquals(1, counted(ErrorStorage.ErrorType.TUN_UNKNOWN_TCP_PACKET));
	}

	@Test
	public void theMonitorOutlivesAnEmptyTaskListAndAStopBeforeItsFirstTickEndsIt() throws Exception {
		assertTrue(new VpnManage(Phone.app()).activate());
		SharedPreferenceUtil.saveStringParam(Phone.app(), CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME, PICKED);
		// no task listed to the app: the monitor counts the picked app away and ticks on
		shadowOf(activityManager()).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		start(approvedStart());
		assertTrue(Phone.until(() -> ReflectionHelpers.<Integer>getField(vpn.get(), "timerCount") >= 2, 5000));
		ActivityManager.RunningTaskInfo picked = new ActivityManager.RunningTaskInfo();
		picked.topActivity = new ComponentName(PICKED, "Main");
		shadowOf(activityManager()).setTasks(Collections.singletonList(picked));
		assertTrue(Phone.until(() -> startedVpn() != null, 3000));

		// a start and a stop within a second: no tick of the monitor opens the VPN again
		new VpnManage(Phone.app()).close();
		ShadowLooper.idleMainLooper();
		vpn.withIntent(approvedStart()).startCommand(0, 2);
		while (startedVpn() != null) {
		}
		new VpnManage(Phone.app()).close();
		ShadowLooper.idleMainLooper();
		Thread.sleep(1500);
		assertNull(startedVpn());
	}

	@Test
	public void aSessionWaitsForAnAppThatDoesNotReadAndCarriesBothWaysAtOnce() throws Exception {
		assertTrue(new VpnManage(Phone.app()).activate());
		start(approvedStart());
		SharedPreferenceUtil.saveStringParam(Phone.app(), CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME, PICKED);
		// more than the sockets between the session and the app hold
		final byte[] big = new byte[16 << 20];
		new Random(1).nextBytes(big);

		// the picked app's page through the compressing proxy, read only once the session waits
		shadowOf(Phone.app().getPackageManager()).setNameForUid(0, PICKED);
		HttpServer origin = HttpServer.create(new InetSocketAddress(ORIGIN, 80), 0);
		origin.createContext("/big", x -> {
			x.sendResponseHeaders(200, big.length);
			x.getResponseBody().write(big);
			x.close();
		});
		origin.start();
		try (Socket app = connect(ORIGIN, 80, "GET /big HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\n")) {
			assertTrue(Phone.until(VpnTest::sessionWaits, 10000));
			String head = head(app.getInputStream());
			assertTrue(head, head.startsWith("HTTP/1.1 200 "));
			assertArrayEquals(big, readAll(app.getInputStream()));
		} finally {
			origin.stop(0);
		}

		// another app sends while its session waits for it; then both ways are carried
		shadowOf(Phone.app().getPackageManager()).setNameForUid(0, OTHER);
		try (ServerSocket server = new ServerSocket(80, 5, InetAddress.getByName(ORIGIN));
				Socket app = connect(ORIGIN, 80, REQUEST); final Socket direct = server.accept()) {
			assertEquals(REQUEST, head(direct.getInputStream()));
			new Thread(() -> {
				try {
					direct.getOutputStream().write(big);
				} catch (IOException e) {
				}
			}).start();
			assertTrue(Phone.until(VpnTest::sessionWaits, 10000));
			app.getOutputStream().write("more".getBytes());
			assertArrayEquals(big, app.getInputStream().readNBytes(big.length));
			direct.setSoTimeout(5000);
			assertEquals("more", new String(direct.getInputStream().readNBytes(4)));
		}
	}

	@Test
	public void theProxyGetsEachRequestRewrittenOnceWhereverTheBulksEnd() throws Exception {
		assertTrue(new VpnManage(Phone.app()).activate());
		// in the compressing proxy's place, a socket that keeps what reaches it
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			proxy.setSoTimeout(10000);
			SharedPreferenceUtil.saveStringParam(Phone.app(), "qb_user", "host", "127.0.0.1");
			SharedPreferenceUtil.saveStringParam(Phone.app(), "qb_user", "port", String.valueOf(proxy.getLocalPort()));
			start(approvedStart());
			SharedPreferenceUtil.saveStringParam(Phone.app(), CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME, PICKED);
			shadowOf(Phone.app().getPackageManager()).setNameForUid(0, PICKED);
			String xqb = "X-QB:" + SharedPreferenceUtil.getStringParam(Phone.app(), "qb_user", "token") + "^KEY^MY^" + PICKED + "\r\n";

			// pipelined requests; the bulks end inside the first and inside the third
			try (Socket app = connect(ORIGIN, 80, "GET /a HTTP/1.1\r\nHo"); Socket got = proxy.accept()) {
				got.setSoTimeout(5000);
				app.getOutputStream().write(("st: " + ORIGIN + "\r\n\r\nGET /b HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\nGET /c").getBytes());
				String ab = rewritten("/a", "", xqb) + rewritten("/b", "", xqb);
				assertEquals(ab, new String(got.getInputStream().readNBytes(ab.length()), "latin1"));
				app.getOutputStream().write((" HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\n").getBytes());
				String c = rewritten("/c", "", xqb);
				assertEquals(c, new String(got.getInputStream().readNBytes(c.length()), "latin1"));
			}

			// a head of two bulks that together outgrow the decoding buffer
			String cookie = "Cookie: " + "c".repeat(9000) + "\r\n";
			try (Socket app = connect(ORIGIN, 80, "GET /d HTTP/1.1\r\n" + cookie.substring(0, 5000)); Socket got = proxy.accept()) {
				got.setSoTimeout(5000);
				app.getOutputStream().write((cookie.substring(5000) + "Host: " + ORIGIN + "\r\n\r\n").getBytes());
				String d = rewritten("/d", cookie, xqb);
				assertEquals(d, new String(got.getInputStream().readNBytes(d.length()), "latin1"));
			}

			// a head too long to rewrite: none of it reaches the proxy rather than a part
			String huge = "Cookie: " + "c".repeat(20000) + "\r\n";
			try (Socket app = connect(ORIGIN, 80, "GET /e HTTP/1.1\r\n" + huge + "Host: " + ORIGIN + "\r\n\r\n");
					Socket got = proxy.accept()) {
				got.setSoTimeout(10000);
				String reached = new String(readAll(got.getInputStream()), "latin1");
				assertTrue(reached, rewritten("/e", huge, xqb).startsWith(reached));
			}
		}
	}

	@Test
	public void netstatKeepsAUidOfMoreThanFiveDigits() {
		NetstatFetcher fetcher = new NetstatFetcher();
		ByteBuffer file = ReflectionHelpers.getField(fetcher, "readBuffer");
		file.clear();
		// a secondary user's app: user 10, app id 10123
		file.put(("  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n"
				+ "   0: 0100007F:9C40 0200007F:0050 01 00000000:00000000 00:00000000 00000000 1010123        0 4242 1 0000000000000000 20 4 30 10 -1\n")
				.getBytes());
		file.flip();
		NetstatTable table = new NetstatTable();
		ReflectionHelpers.callInstanceMethod(fetcher, "parseNetstatFileLocalPorts", ClassParameter.from(ByteBuffer.class, file),
				ClassParameter.from(String.class, "/proc/net/tcp"), ClassParameter.from(NetstatTable.class, table));
		assertEquals(1010123, table.get(40000));
	}

	@Test
	public void packetLoggerWithoutItsFileLeavesTheCallerRunning() throws Exception {
		File capture = new File("/sdcard/onavo.cap");
		capture.delete();
		// a folder where the file goes: it cannot be opened
		assertTrue(capture.mkdirs());
		DataOutputStream open = ReflectionHelpers.getStaticField(PacketLogger.class, "pcapFile");
		if (open != null) {
			open.close();
		}
		ReflectionHelpers.setStaticField(PacketLogger.class, "pcapFile", null);
		try {
			PacketLogger.log(new byte[40], false);
		} finally {
			capture.delete();
		}
	}

	/** An app's request head as the proxy gets it: the URI made absolute, the X-QB line added. */
	private static String rewritten(String path, String headers, String xqb) {
		return "GET http://" + ORIGIN + path + " HTTP/1.1\r\n" + headers + "Host: " + ORIGIN + "\r\n" + xqb + "\r\n";
	}

	/** Whether a proxy session sleeps, waiting for a socket that takes no more bytes. */
	private static boolean sessionWaits() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String frames = Arrays.toString(stack);
			if (frames.contains("Thread.sleep") && frames.contains("TcpProxySessionThread.handleNewData")) {
				return true;
			}
		}
		return false;
	}

	/** How often the VPN counted the error since the last collection, over all its errnos. */
	private static int counted(ErrorStorage.ErrorType type) {
		int count = 0;
		for (ErrorStorage.Error error : ErrorStorage.collectCounters()) {
			if (error.type == type) {
				count += error.count;
			}
		}
		return count;
	}

	/**
	 * LocalVpnService keeps its monitor Timer in a static; one that an earlier test's service left
	 * running is dropped, as a new process starts without one.
	 */
	private static void forgetMonitorTimer() {
		Timer timer = ReflectionHelpers.getStaticField(LocalVpnService.class, "timer");
		if (timer != null) {
			timer.cancel();
		}
		ReflectionHelpers.setStaticField(LocalVpnService.class, "timer", null);
	}

	private void start(Intent intent) {
		vpn = Robolectric.buildService(LocalVpnService.class, intent).create().startCommand(0, 1);
	}

	private static Intent approvedStart() {
		ShadowVpnService.setPrepareResult(null);
		LocalVpnService.sendVpnStartIntent(Phone.app());
		return startedVpn();
	}

	/** The next intent that the app sent to LocalVpnService. */
	private static Intent startedVpn() {
		Intent intent;
		do {
			intent = shadowOf(Phone.app()).getNextStartedService();
		} while (intent != null && !LocalVpnService.class.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	private static boolean launched(String packageName) {
		Intent intent;
		while ((intent = shadowOf(Phone.app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && packageName.equals(intent.getComponent().getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/** Whether a thread of the VPN is alive or port 1337 is taken. */
	private static boolean running() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof VpnWatchdogThread || thread instanceof TunPacketHandler
					|| thread instanceof UdpHookHandler || thread instanceof TcpProxyServer) {
				return true;
			}
		}
		try (ServerSocket server = new ServerSocket(1337)) {
			return false;
		} catch (IOException taken) {
			return true;
		}
	}

	/** An app's SYN comes back from the tun turned towards the proxy server. */
	private static void assertBounced(int port) throws IOException {
		send(tcp(TUN, port, ORIGIN, 80, SYN));
		assertEquals(ORIGIN + ":" + port + ">" + TUN + ":1337", flow(receive()));
	}

	/**
	 * An app's connection: its SYN goes into the tun and comes back turned towards the proxy
	 * server, which the connection from the same port then reaches; the opening is sent.
	 */
	private static Socket connect(String host, int port, String opening) throws IOException {
		Socket app = new Socket();
		app.bind(new InetSocketAddress("127.0.0.1", 0));
		int local = app.getLocalPort();
		send(tcp(TUN, local, host, port, SYN));
		assertEquals(host + ":" + local + ">" + TUN + ":1337", flow(receive()));
		app.connect(new InetSocketAddress("127.0.0.1", 1337));
		app.setSoTimeout(10000);
		app.getOutputStream().write(opening.getBytes("latin1"));
		return app;
	}

	private static void send(byte[] packet) throws IOException {
		ShadowVpnServiceBuilder.network().write(ByteBuffer.wrap(packet));
	}

	/** The next packet that the VPN writes into the tun; its checksums must hold. */
	private static byte[] receive() throws IOException {
		DatagramSocket network = ShadowVpnServiceBuilder.network().socket();
		network.setSoTimeout(5000);
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		network.receive(packet);
		byte[] p = Arrays.copyOf(packet.getData(), packet.getLength());
		assertEquals(0xffff, sum(p, 0, 20, 0));
		assertEquals(0xffff, sum(p, 20, p.length - 20, pseudoHeaderSum(p)));
		return p;
	}

	private static byte[] tcp(String src, int srcPort, String dst, int dstPort, int flags) throws IOException {
		ByteBuffer b = ipv4(TCP, 20, src, srcPort, dst, dstPort);
		b.putInt(1).putInt(flags == SYN ? 0 : 2).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0);
		return checksummed(b.array(), 16);
	}

	private static byte[] udp(String src, int srcPort, String dst, int dstPort, String payload) throws IOException {
		byte[] data = payload.getBytes();
		ByteBuffer b = ipv4(UDP, 8 + data.length, src, srcPort, dst, dstPort);
		b.putShort((short) (8 + data.length)).putShort((short) 0).put(data);
		return checksummed(b.array(), 6);
	}

	/** An IPv4 header and the ports that start the TCP or UDP header. */
	private static ByteBuffer ipv4(int protocol, int length, String src, int srcPort, String dst, int dstPort)
			throws IOException {
		ByteBuffer b = ByteBuffer.allocate(20 + length);
		b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + length)).putInt(0);
		b.put((byte) 64).put((byte) protocol).putShort((short) 0);
		b.put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName(dst).getAddress());
		return b.putShort((short) srcPort).putShort((short) dstPort);
	}

	private static byte[] checksummed(byte[] p, int checksumOffset) {
		ByteBuffer.wrap(p).putShort(10, (short) ~sum(p, 0, 20, 0));
		ByteBuffer.wrap(p).putShort(20 + checksumOffset, (short) ~sum(p, 20, p.length - 20, pseudoHeaderSum(p)));
		return p;
	}

	/** The ones' complement sum of len bytes from off, starting from start. */
	private static int sum(byte[] p, int off, int len, int start) {
		int sum = start;
		for (int i = 0; i < len; i += 2) {
			sum += (p[off + i] & 0xff) << 8 | (i + 1 < len ? p[off + i + 1] & 0xff : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		return sum;
	}

	private static int pseudoHeaderSum(byte[] p) {
		return sum(p, 12, 8, p[9] + p.length - 20);
	}

	/** The packet's addresses and ports, as "src:port>dst:port". */
	private static String flow(byte[] p) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(p);
		return InetAddress.getByAddress(Arrays.copyOfRange(p, 12, 16)).getHostAddress() + ":" + (b.getShort(20) & 0xffff)
				+ ">" + InetAddress.getByAddress(Arrays.copyOfRange(p, 16, 20)).getHostAddress() + ":"
				+ (b.getShort(22) & 0xffff);
	}

	/** The request line and headers, up to the blank line. */
	private static String head(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				break;
			}
			head.append((char) c);
		}
		return head.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static ActivityManager activityManager() {
		return (ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE);
	}

	private static ActivityManager.RunningAppProcessInfo process(String packageName) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = packageName;
		info.pkgList = new String[] { packageName };
		return info;
	}

	private static GridView grid(MainActivity main) {
		return (GridView) ((ViewGroup) main.findViewById(R.id.activity_main_app_container)).getChildAt(0);
	}
}
