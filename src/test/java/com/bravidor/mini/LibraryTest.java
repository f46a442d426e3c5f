/*
 * Exercises helpers one at a time under Robolectric, with app statics reset before each test. It
 * covers the crash handler's log on external storage, the database helper and its constraints, APN
 * and package lookups, the pcap packet logger, the error counters and the HTTP downloader against
 * a local server. Each test sets up only what its helper reads.
 */
package com.bravidor.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.bravidor.mini.storage.database.DBManage;
import com.bravidor.mini.storage.database.DBOpenHelper;
import com.bravidor.mini.utils.APNUtil;
import com.bravidor.mini.utils.CrashHandler;
import com.bravidor.mini.utils.Download;
import com.bravidor.mini.utils.IOUtils;
import com.bravidor.mini.utils.PieUtils;
import com.bravidor.mini.vpn.vpn.ErrorStorage;
import com.bravidor.mini.vpn.vpn.PacketLogger;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The helpers that the app's code offers to be called: each does what its code says. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void crashHandlerLogsToTheCardBeforeTheProcessEnds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		CrashHandler.getInstance().init(Phone.app());
		// Installing the handler replaces the JVM-wide default; putting the previous one back at
		// once keeps a later failure in this run from reaching it.
		Thread.setDefaultUncaughtExceptionHandler(before);
		IllegalStateException crash = new IllegalStateException("boom");
		// the crash counts as handled, so uncaughtException gives the log its time and ends the
		// process itself instead of handing the crash on at once; that end would end this run too
		Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
		handle.setAccessible(true);
		assertTrue((Boolean) handle.invoke(CrashHandler.getInstance(), crash));
		final File log = new File(Environment.getExternalStorageDirectory(), "qb-crash.log");
		// The log is written asynchronously, so the test polls for up to 3 s until both the file
		// and the message are there.
		assertTrue(Phone.until(() -> log.exists() && IOUtils.readFile(log.getPath()).contains("Message:boom"), 3000));
		// The exception was created in this method, so its top stack frame names this method.
		assertTrue(IOUtils.readFile(log.getPath()).contains("MethodName:crashHandlerLogsToTheCardBeforeTheProcessEnds"));
	}

	@Test
	public void dbManageOpensAppes1WithBothTables() {
		// The name and version passed to DBManage do not decide the file: the helper reports
		// APP_DB_NAME.
		DBOpenHelper helper = new DBManage(Phone.app(), "ignored.db", 9).getInstance(Phone.app());
		assertEquals(DBOpenHelper.APP_DB_NAME, helper.getDatabaseName());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("insert into meta_appes (packagename, ismain) values ('p', 'y')");
		try {
			// The schema must refuse a row without an icon; reaching the next line means the row
			// was accepted.
			db.execSQL("insert into appes (name, packagename) values ('n', 'p')");
			throw new AssertionError("icon is required");
		} catch (SQLiteConstraintException expected) {
		}
	}

	@Test
	public void apnUtilTellsOperatorsAndFindsTheirServer() {
		assertEquals(0, APNUtil.getNetworkTypeCodeByIMSI("460071234567890"));
		assertEquals(1, APNUtil.getNetworkTypeCodeByIMSI("460011234567890"));
		assertEquals(2, APNUtil.getNetworkTypeCodeByIMSI("460031234567890"));
		assertEquals(3, APNUtil.getNetworkTypeCodeByIMSI("460051234567890"));
		// A null IMSI falls back to code 0 rather than throwing.
		assertEquals(0, APNUtil.getNetworkTypeCodeByIMSI((String) null));
		assertEquals("3gnet", APNUtil.getNetworkTypeENNameByIMSI("46001"));
		assertTrue(APNUtil.isKuaiNiaoApn("x", "doodoobird.example"));
		assertFalse(APNUtil.isKuaiNiaoApn("cmnet", null));
		Phone.insertSim();
		// With the inserted SIM, the server address resolves to the loopback one.
		assertEquals("127.0.0.1", APNUtil.getServerAddr(Phone.app()));
	}

	@Test
	public void pieUtilsReadsThePackage() {
		assertEquals("1.0.10", PieUtils.getVersionName(Phone.app()));
		assertEquals(10, PieUtils.getVersionCode(Phone.app()));
		assertEquals("bravidor", PieUtils.readKey(Phone.app(), "UMENG_CHANNEL"));
		assertNull(PieUtils.readKey(Phone.app(), "missing"));
		assertTrue(PieUtils.getNowTime().matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void packetLoggerWritesPcapRecords() throws Exception {
		// The logger writes to /sdcard/onavo.cap, so the directory has to exist first.
		new File("/sdcard").mkdirs();
		int[] sizes = { 40, 33, 42 };
		for (int i = 0; i < sizes.length; i++) {
			byte[] packet = new byte[sizes[i]];
			Arrays.fill(packet, (byte) (i + 1));
			PacketLogger.log(packet, i == 1);
		}
		// The capture is little-endian, and its first int is the standard pcap magic number.
		ByteBuffer pcap = ByteBuffer.wrap(Files.readAllBytes(new File("/sdcard/onavo.cap").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0xa1b2c3d4, pcap.getInt());
		// The pcap global header is 24 bytes; the records follow it.
		pcap.position(24);
		for (int i = 0; i < sizes.length; i++) {
			// Skips the two timestamp ints of each record header, then reads the captured and
			// original lengths.
			pcap.position(pcap.position() + 8);
			// Each packet gains a 14-byte link header, so the 33-byte packet is stored as 47
			// bytes.
			assertEquals(sizes[i] + 14, pcap.getInt());
			assertEquals(sizes[i] + 14, pcap.getInt());
			byte[] record = new byte[sizes[i] + 14];
			pcap.get(record);
			// The boolean passed to log shows in the first header byte: 1 for the second call and
			// 0 for the others. Byte 12 is the high byte of the IPv4 EtherType, and the packet
			// itself starts at byte 14.
			assertEquals(i == 1 ? 1 : 0, record[0]);
			assertEquals(0x08, record[12]);
			assertEquals(i + 1, record[14]);
			assertEquals(i + 1, record[record.length - 1]);
		}
		assertFalse(pcap.hasRemaining());
	}

	@Test
	public void errorCountersAreCollectedOnce() throws Exception {
		// Loading the class runs its static initialisation first; the following collectCounters
		// empties any counts already held, so only this test's increments are seen.
		Class.forName("com.bravidor.mini.vpn.vpn.VpnWatchdogThread");
		ErrorStorage.collectCounters();
		assertEquals(0, ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_REOPEN, 5, Phone.app()));
		// Errno 5 and 261 land in one counter reported as errno 5; the two calls return 0 and then
		// 1, and once collected the counter is gone.
		assertEquals(1, ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_REOPEN, 5 + 256, Phone.app()));
		List<ErrorStorage.Error> errors = ErrorStorage.collectCounters();
		assertEquals(1, errors.size());
		assertEquals(ErrorStorage.ErrorType.TCP_SERVER_REOPEN, errors.get(0).type);
		assertEquals(5, errors.get(0).errno);
		assertEquals(2, errors.get(0).count);
		assertTrue(ErrorStorage.collectCounters().isEmpty());
	}

	@Test
	public void downloadSavesTheWholeFile() throws Exception {
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		origin.createContext("/f", exchange -> {
			byte[] body = "0123456789".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		origin.start();
		try {
			File file = File.createTempFile("download", ".bin");
			String url = "http://127.0.0.2:" + origin.getAddress().getPort();
			assertTrue(Download.justDownload(url + "/f", file.getPath()));
			assertEquals("0123456789", IOUtils.readAndClose(new FileInputStream(file)));
			// The server has no context for /missing and answers 404, which justDownload reports
			// as false.
			assertFalse(Download.justDownload(url + "/missing", file.getPath()));
		} finally {
			origin.stop(0);
		}
	}
}
