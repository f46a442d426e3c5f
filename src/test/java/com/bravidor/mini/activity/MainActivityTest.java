/*
 * Launches the main activity through Phone and checks its screens: the first-run guide, the app
 * grid paged nine to a page with a dot selector, the rotating saved-traffic ball, the action bar,
 * the double back press, and the experience-mode dialog. setUp resets the device and inserts a SIM
 * before each test, so every launch gets past the SIM check. The tests drive views directly with
 * clicks, synthetic touch events and advances of the main looper clock. The outcomes they assert
 * come from persisted preferences, the drawables behind the selector dots, toasts and
 * Robolectric's dialog shadows.
 */
package com.bravidor.mini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.bravidor.mini.Phone;
import com.bravidor.mini.R;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.view.GuideView;
import com.bravidor.mini.view.PageSelector;
import com.bravidor.mini.view.ScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Ten packages, one more than a page holds, so installing them all forces a second page.
	 */
	private static final String[] LISTED = { "com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo",
			"com.taobao.taobao", "com.baidu.searchbox", "com.UCMobile", "com.tencent.mtt", "com.qiyi.video",
			"com.youku.phone", "com.tencent.news" };

	@Before
	public void setUp() {
		Phone.reset();
		Phone.insertSim();
	}

	@Test
	public void guideShowsUntilStartIsPressedOnce() throws Exception {
		final MainActivity main = Phone.launch();
		GuideView guide = main.findViewById(R.id.act_main_guid_view);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// A back press while the guide is showing must not finish the activity.
		main.onBackPressed();
		assertFalse(main.isFinishing());

		((ViewPager) guide.getChildAt(0)).setCurrentItem(1);
		Phone.until(() -> main.findViewById(R.id.startButton) != null, 1000);
		main.findViewById(R.id.startButton).performClick();
		assertEquals(View.GONE, guide.getVisibility());

		// A second, separate activity keeps the guide hidden, which shows that pressing start was
		// persisted and not just applied to the view.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.act_main_guid_view).getVisibility());
	}

	@Test
	public void appsArePagedByNineAndASwipeMovesTheDot() throws Exception {
		for (String pkg : LISTED) {
			Phone.install(pkg, pkg, Color.BLUE);
		}
		MainActivity main = Phone.launch();
		ScrollLayout pages = main.findViewById(R.id.activity_main_app_container);
		// Ten apps at nine per page give two pages, holding 9 and 1.
		assertEquals(2, pages.getChildCount());
		assertEquals(9, ((GridView) pages.getChildAt(0)).getAdapter().getCount());
		assertEquals(1, ((GridView) pages.getChildAt(1)).getAdapter().getCount());
		PageSelector dots = main.findViewById(R.id.activity_main_page_selector);
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.guide_step_indicator_checked, dot(dots, 0));

		// All events share a down time of t and are 10 ms apart, at half the layout's height, so
		// the gesture is a flat drag.
		long t = SystemClock.uptimeMillis();
		float y = pages.getHeight() / 2f;
		// The x values run from 300 to 60, a 240 px drag to the left, which should move to the
		// second page and move the checked dot with it.
		float[] xs = { 300, 270, 200, 120, 60 };
		for (int i = 0; i < xs.length; i++) {
			// The first event is DOWN, the last is UP, and the three between are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], y, 0));
		}
		assertEquals(R.drawable.guide_step_indicator_normal, dot(dots, 0));
		assertEquals(R.drawable.guide_step_indicator_checked, dot(dots, 1));

		// a press that moves off its icon before it lifts opens nothing
		Phone.drag(((GridView) pages.getChildAt(1)).getChildAt(0));
		assertEquals("", SharedPreferenceUtil.getStringParam(main, CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME));
	}

	private static int dot(PageSelector dots, int index) {
		// getCreatedFromResId returns the drawable resource the dot's background was built from,
		// so the checked and normal states can be compared as resource ids.
		return shadowOf(dots.getChildAt(index).getBackground()).getCreatedFromResId();
	}

	@Test
	public void savedBallTurnsEveryThreeSecondsAndOnTap() throws Exception {
		MainActivity main = Phone.launch();
		CheckedTextView today = main.findViewById(R.id.savedTodayTextView);
		CheckedTextView total = main.findViewById(R.id.savedTotalTextView);
		CheckedTextView all = main.findViewById(R.id.savedAllTextView);
		// The tap checks the today view at once; from then on the ball moves today, total, all,
		// and back to today every 3 seconds.
		today.performClick();
		assertTrue(today.isChecked() && !total.isChecked() && !all.isChecked());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(total.isChecked() && !today.isChecked());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(all.isChecked() && !total.isChecked());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(today.isChecked() && !all.isChecked());
		// The ball is 2 s into today when total is tapped; 2 s later total is still checked, and 1
		// s after that, 3 s after the tap, it moves to all, so a tap restarts the 3 s timer.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		total.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(total.isChecked());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(all.isChecked());
	}

	@Test
	public void backTwiceExitsAndTheBarOpensItsDialogAndSettings() throws Exception {
		SharedPreferenceUtil.saveBooleanParam(Phone.app(), SystemConfig.FILE_NAME, SystemConfig.SHOULD_SHOW_GUIDE, true);
		MainActivity main = Phone.launch();
		// The OK button of the add dialog must dismiss it.
		main.findViewById(R.id.action_add).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		assertTrue(add.isShowing());
		add.findViewById(R.id.okButton).performClick();
		assertFalse(add.isShowing());

		main.findViewById(R.id.action_setting).performClick();
		// The settings button is checked only by the activity it starts, MoreActivity.
		assertEquals(MoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The first back press only shows the confirm toast, and the second one finishes the
		// activity.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.main_back_confirm), ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void experienceModeEndsWithItsDialog() throws Exception {
		// Experience mode and a saved count of 200 * 1024 = 204800 bytes are stored before the
		// activity is built, so its first setup shows the ending dialog.
		SharedPreferenceUtil.saveBooleanParam(Phone.app(), SystemConfig.FILE_NAME, SystemConfig.EXPERENCE_MODE, true);
		SharedPreferenceUtil.saveLongParam(Phone.app(), "qb_user", "save_byte", 200 * 1024L);
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString();
		// 204800 bytes is formatted as 200.0KB in the dialog's message.
		assertTrue(message, message.contains("200.0KB"));
		dialog.findViewById(R.id.okButton).performClick();
		assertFalse(dialog.isShowing());
		// Pressing OK both closes the dialog and clears the experience-mode flag, so the dialog
		// will not return on the next launch.
		assertFalse(SharedPreferenceUtil.getBooleanParam(Phone.app(), SystemConfig.FILE_NAME, SystemConfig.EXPERENCE_MODE));
	}
}
