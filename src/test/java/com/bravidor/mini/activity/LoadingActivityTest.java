/*
 * Runs the launcher activity under Robolectric through the shared Phone helper and checks what the
 * first screen does with the SIM and the app table. One test starts with no SIM and expects a
 * blocking dialog whose button ends the activity before any app row is written. The other launches
 * twice and changes the installed packages in between, so the second launch must update the stored
 * rows and the in-memory list. setUp calls Phone.reset before each test, and each test then sets
 * up only the SIM and packages it needs.
 */
package com.bravidor.mini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.bravidor.mini.Application;
import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.service.AppRevisionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingActivityTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void withoutSimTheDialogsButtonClosesTheApp() throws Exception {
		TelephonyManager tm = (TelephonyManager) Phone.app().getSystemService(Activity.TELEPHONY_SERVICE);
		// The SIM state is set before the activity starts, because the dialog is expected to be
		// showing as soon as the start call returns.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		final Activity loading = Phone.start(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(Phone.app().getString(R.string.nosim_title), shadowOf(dialog).getTitle().toString());
		Phone.screenshot(dialog.getWindow().getDecorView(), "nosim");
		// Checking that the activity is not finishing before the click shows that the finish comes
		// from the neutral button and not from showing the dialog.
		assertFalse(loading.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The finish may come after the click returns, so the test waits up to 1000 ms for it.
		assertTrue(Phone.until(() -> loading.isFinishing(), 1000));
		// An empty table shows that leaving at the SIM check happens before any rows are seeded.
		assertEquals(0, DaoUtil.getDao(Phone.app()).getCommonAppDao().count());
	}

	@Test
	public void laterLaunchReconcilesTheRowsWithTheInstalledApps() throws Exception {
		Phone.insertSim();
		Phone.install("com.tencent.mm", "微信", Color.GREEN);
		Phone.install("com.sina.weibo", "微博", Color.RED);
		Phone.adaptiveIcon("com.sina.weibo", Color.RED);
		// This first launch seeds the table while two of the listed packages are installed.
		Phone.launch();

		shadowOf(Phone.app().getPackageManager()).deletePackage("com.tencent.mm");
		Phone.install("com.taobao.taobao", "淘宝", Color.YELLOW);
		Phone.adaptiveIcon("com.taobao.taobao", Color.YELLOW);
		// The static list is cleared so that its size afterwards counts only what the second
		// launch put in it.
		Application.commonAppList.clear();
		Phone.launch();

		Intent service = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(AppRevisionService.class.getName(), service.getComponent().getClassName());
		CommonAppDao dao = DaoUtil.getDao(Phone.app()).getCommonAppDao();
		// The count is 20 after one package is removed and another added, so reconciling flags
		// rows as installed or not and does not insert or delete them.
		assertEquals(20, dao.count());
		assertFalse(row(dao, "com.tencent.mm").getInstalled());
		CommonApp taobao = row(dao, "com.taobao.taobao");
		assertTrue(taobao.getInstalled());
		assertEquals("淘宝", taobao.getName());
		assertNotNull(taobao.getIcon());
		assertNotNull(row(dao, "com.sina.weibo").getIcon());
		// Two entries are expected, one for each package still installed; the removed package is
		// left out even though its row remains.
		assertEquals(2, Application.commonAppList.size());
	}

	private static CommonApp row(CommonAppDao dao, String packageName) {
		// unique() expects at most one row per package name, which the count check above relies
		// on.
		return dao.queryBuilder().where(CommonAppDao.Properties.Packagename.eq(packageName)).unique();
	}
}
