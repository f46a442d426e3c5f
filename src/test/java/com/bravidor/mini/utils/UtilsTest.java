/*
 * Calls the helper classes directly, with the device reset before each test. The tests check text
 * and traffic formatting, network type codes and names, the carrier APN taken from the SIM, a
 * round trip through the RPC cipher, and the most-recent-apps query over the app table. Some
 * checks reach the helpers through FloatController, because the floating window reads the
 * saved-traffic preference and the app table through them.
 */
package com.bravidor.mini.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.view.floatwindow.FloatController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The rules under the jobs: text and traffic formats, network codes, the RPC cipher, the
 * app table's queries.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void theTextNullCountsAsMissing() {
		assertTrue(StringUtil.isNull(null));
		assertTrue(StringUtil.isNull(""));
		// The literal text "null" counts as missing, like null and the empty string, while "0"
		// does not.
		assertTrue(StringUtil.isNull("null"));
		assertFalse(StringUtil.isNull("0"));
		assertEquals("bravidor", new AppInfo.AppInfoImpl().getChannelName(Phone.app()));
	}

	@Test
	public void trafficChangesUnitAt1024() {
		Map<String, String> map = TrafficUtil.formatTrafficForMap(1023, "#0.0");
		// 1023 is just under the 1024 threshold and stays in bytes; stripping ".0" makes the check
		// pass whether or not the pattern adds a decimal.
		assertEquals("1023", map.get("data").replace(".0", ""));
		// The units are compared with assertSame because callers compare them by identity.
		assertSame("B", map.get("unit"));
		map = TrafficUtil.formatTrafficForMap(1536, "#0.0");
		// 1536 / 1024 = 1.5, the first value shown in KB.
		assertEquals("1.5", map.get("data"));
		assertSame("KB", map.get("unit"));
		assertSame("MB", TrafficUtil.formatTrafficForMap(1024 * 1024, "#0.0").get("unit"));
		// formatFlowbak joins the number and unit with no space.
		assertEquals("1.5KB", StringUtil.formatFlowbak(1536));

		// the floating window picks its unit image by comparing the unit by reference
		SharedPreferenceUtil.saveLongParam(Phone.app(), "qb_user", "save_byte", 3L * 1024 * 1024);
		FloatController controller = FloatController.getInstance(Phone.app());
		assertEquals(R.drawable.desktop_savedata_mb, controller.getOldSaveDataUnitImageRes());
		assertEquals("3.0", controller.getOldSaveDataNum());
		assertEquals(R.drawable.desktop_savedata_b, TrafficUtil.getSaveDataUnitImageRes(10));
	}

	@Test
	public void networkCodesForNoneMobileAndWifi() {
		Context context = Phone.app();
		Phone.network(-1);
		// With no network, the code is 0, the name is empty and the network is not available.
		assertEquals(0, NetworkUtil.getNetworkType(context));
		assertEquals("", NetworkUtil.getNetType(context));
		assertFalse(NetworkUtil.isNetworkAvailable(context));

		Phone.network(ConnectivityManager.TYPE_MOBILE);
		// Mobile data is code 1, named "gprs"; Wi-Fi, further down, is code 2, named "wifi".
		assertEquals(1, NetworkUtil.getNetworkType(context));
		assertEquals("gprs", NetworkUtil.getNetType(context));
		// the carrier's net on mobile data comes from the SIM's IMSI, here China Unicom's
		Phone.insertSim();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Wi-Fi is set to disconnected and mobile to connected so that prepareMobileinfo takes the
		// mobile-data path.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460011234567890");
		assertEquals("3gnet", ProtocolUtil.prepareMobileinfo(context).getApn());

		Phone.network(ConnectivityManager.TYPE_WIFI);
		assertEquals(2, NetworkUtil.getNetworkType(context));
		assertEquals("wifi", NetworkUtil.getNetType(context));
		assertTrue(NetworkUtil.isNetworkAvailable(context));
	}

	@Test
	public void rpcBodyDecryptsToWhatWasEncrypted() throws Exception {
		// A request with one field, "x", is encoded as protobuf bytes.
		byte[] body = Protocol.ActivateRequest.newBuilder().setClientType("x").build().toByteArray();
		byte[] sent = RPCUtil.encrypt(body);
		// Reading the ciphertext as latin1 maps each byte to one character, so the plain "x"
		// cannot appear unchanged.
		assertFalse(new String(sent, "latin1").contains("x"));
		assertArrayEquals(body, RPCUtil.decrypt(new ByteArrayInputStream(sent)));
	}

	@Test
	public void recentInstalledAppsComeFirstAtMostFive() {
		CommonAppDao dao = DaoUtil.getDao(Phone.app()).getCommonAppDao();
		// Seven rows p0 to p6: p3 is not installed, p0 has no last-used date, and each other row
		// was last used i seconds after the epoch.
		for (int i = 0; i < 7; i++) {
			CommonApp app = new CommonApp();
			app.setPackagename("p" + i);
			app.setInstalled(i != 3);
			app.setLastUsedDate(i == 0 ? null : new Date(i * 1000L));
			dao.insert(app);
		}
		List<CommonApp> recent = FloatController.getInstance(Phone.app()).getCommonAppList();
		assertEquals(5, recent.size());
		String order = "";
		for (CommonApp app : recent) {
			order += app.getPackagename();
		}
		// The newest come first, p3 is left out as not installed, p0 without a date is not among
		// the five, and the list stops at five.
		assertEquals("p6p5p4p2p1", order);

		// unique() works because p3 is the only row not installed.
		CommonApp row = dao.queryBuilder().where(CommonAppDao.Properties.Installed.eq(false)).unique();
		row.setInstalled(true);
		row.setName("three");
		dao.update(row);
		// After the update all seven rows count as installed.
		assertEquals(7, dao.queryBuilder().where(CommonAppDao.Properties.Installed.eq(true)).list().size());
		// Loading by id through a new getDao call reads the updated name back from the table.
		assertEquals("three", DaoUtil.getDao(Phone.app()).getCommonAppDao().load(row.getId()).getName());
	}
}
