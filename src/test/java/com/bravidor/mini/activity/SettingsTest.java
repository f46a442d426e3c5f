/*
 * Builds the settings and about activities directly with Robolectric and checks what each control
 * does. The RAM-clean and floating-window switches are read from their view tags, toggled by
 * clicks and then read back in a second activity, which shows the state was stored and that the
 * floating window service is started and stopped with it. Other tests cover the share chooser, the
 * feedback log line, opening About, a horizontal fling that closes More only when it goes right,
 * and the About screen's version, id, site tip and back button.
 */
package com.bravidor.mini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.business.RamClean;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.view.floatwindow.FloatController;
import com.bravidor.mini.view.floatwindow.FloatWindowService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the about screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void switchesTogglePersistAndDriveTheFloatingWindow() throws Exception {
		// RAM clean is switched on through RamClean before More is built, so the first screen must
		// show that switch on.
		new RamClean(Phone.app()).changeSwitchStatus(true);
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
		MoreActivity more = controller.get();
		Phone.screenshot(more, "more");
		assertEquals("switch_on", more.findViewById(R.id.momery_clean_switch).getTag());
		assertEquals("switch_off", more.findViewById(R.id.float_window_switch).getTag());

		// The RAM-clean switch is toggled by clicking its row, while the floating-window switch is
		// clicked directly; both must flip.
		more.findViewById(R.id.more_ramclean_switch).performClick();
		more.findViewById(R.id.float_window_switch).performClick();
		assertFalse(new RamClean(more).status());
		// Turning the floating window on is stored for FloatController.status and also starts
		// FloatWindowService.
		assertTrue(FloatController.status(more));
		Intent started = shadowOf(more).getNextStartedService();
		assertEquals(FloatWindowService.class.getName(), started.getComponent().getClassName());
		// The first activity is taken through pause, stop and destroy before a second one is
		// built, so the second can only learn the switch states from storage.
		controller.pause().stop().destroy();

		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("switch_off", more.findViewById(R.id.momery_clean_switch).getTag());
		assertEquals("switch_on", more.findViewById(R.id.float_window_switch).getTag());
		// Turning the floating window off through its row stops the same service.
		more.findViewById(R.id.more_float_window_switch).performClick();
		assertFalse(FloatController.status(more));
		assertEquals(FloatWindowService.class.getName(), shadowOf(more).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void rowsShareFeedbackAndOpenAbout() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("1.0.10", ((TextView) more.findViewById(R.id.more_version_code)).getText().toString());
		more.findViewById(R.id.more_recommend).performClick();
		// Sharing goes through a chooser whose EXTRA_INTENT is the ACTION_SEND intent that carries
		// the text.
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("省流量钥匙"));

		more.findViewById(R.id.more_feedback).performClick();
		// Feedback is checked only by the single log line it writes under the FeedbackAgent tag.
		assertEquals(1, ShadowLog.getLogsForTag("FeedbackAgent").size());
		more.findViewById(R.id.more_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFlingToTheRightClosesAndOneToTheLeftDoesNot() {
		// From x 40 to 280 the fling goes right and closes More; the reverse fling leaves it open.
		assertTrue(fling(40, 280).isFinishing());
		assertFalse(fling(280, 40).isFinishing());
	}

	/** A flat horizontal fling on More, from x0 to x1. */
	private static MoreActivity fling(float x0, float x1) {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		long t = SystemClock.uptimeMillis();
		more.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		for (int i = 1; i <= 3; i++) {
			int action = i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// Each step covers a third of the distance, so for 40 to 280 the events are at x 40
			// (down), 120 and 200 (move) and 280 (up), all at y 100 and 10 ms apart.
			more.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x0 + (x1 - x0) * i / 3, 100, 0));
		}
		return more;
	}

	@Test
	public void aboutShowsVersionAndIdAndASiteWithoutBrowserGivesATip() throws Exception {
		// The token stored in the qb_user preferences is shown on About with an "id:" prefix.
		SharedPreferenceUtil.saveStringParam(Phone.app(), "qb_user", "token", "t-42");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Phone.screenshot(about, "about");
		assertEquals("1.0.10", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals("id:t-42", ((TextView) about.findViewById(R.id.token)).getText().toString());

		// With activity checking on, starting an activity that nothing resolves throws, so tapping
		// the site row with no browser must fall back to a toast that ends with the site address.
		shadowOf(Phone.app()).checkActivities(true);
		about.findViewById(R.id.action_site).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("http://www.appvendor.example/key/"));
		about.findViewById(R.id.action_back_btn).performClick();
		assertTrue(about.isFinishing());
	}
}
