/*
 * Keeps one static small overlay view and the big-window flag, which together decide whether
 * createSmallWindow adds anything. The small window starts at the right edge halfway down and
 * follows drags past the touch slop. A touch that never moved removes it, sets the flag and opens
 * FloatWindowActivity.
 */
package com.bravidor.mini.view.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.bravidor.mini.Constants;
import com.bravidor.mini.R;
import com.umeng.analytics.MobclickAgent;

/**
 * The small floating window over other apps. A tap on it opens the big one, FloatWindowActivity.
 */
public class FloatWindowManager {
	/**
	 * True while FloatWindowActivity shows; the small window is not added meanwhile.
	 */
	public static boolean IS_SHOWING_BIGWINDOW = false;

	/**
	 * The overlay view currently added, or null; createSmallWindow and removeSmallWindow keep it
	 * in step with the WindowManager.
	 */
	private static View smallWindow;

	/**
	 * Adds the small window unless it or the big one shows already.
	 */
	public static void createSmallWindow(final Context context) {
		if (smallWindow != null || IS_SHOWING_BIGWINDOW) {
			return;
		}
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// From Build.VERSION_CODES.O on, app overlays must use TYPE_APPLICATION_OVERLAY; earlier
		// versions use TYPE_PHONE.
		params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		// Not focusable and not touch modal, so key input and touches outside the small window go
		// to the app underneath.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Starting x is the screen width, which with LEFT|TOP gravity asks for the right edge; y
		// is half the screen height.
		params.x = context.getResources().getDisplayMetrics().widthPixels;
		params.y = context.getResources().getDisplayMetrics().heightPixels / 2;

		smallWindow = LayoutInflater.from(context).inflate(R.layout.float_window_small, null);
		smallWindow.setOnTouchListener(new View.OnTouchListener() {
			private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			private float downX, downY;
			private int startX, startY;
			private boolean moved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					// Records the window position at touch-down, so each move sets it to that
					// start plus the total finger offset in raw screen coordinates, which stay
					// correct while the window moves.
					startX = params.x;
					startY = params.y;
					moved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - downX;
					float dy = event.getRawY() - downY;
					// Once past the slop, moved stays true for the rest of the gesture, so small
					// jitters keep following and the release is not taken as a tap.
					if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
						moved = true;
						params.x = startX + (int) dx;
						params.y = startY + (int) dy;
						windowManager.updateViewLayout(v, params);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!moved) {
						openBigWindow(context);
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		windowManager.addView(smallWindow, params);
	}

	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(smallWindow);
			smallWindow = null;
		}
	}

	private static void openBigWindow(Context context) {
		// The small window is removed before the activity starts, so only the big one shows.
		removeSmallWindow(context);
		IS_SHOWING_BIGWINDOW = true;
		Intent intent = new Intent(context, FloatWindowActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		MobclickAgent.onEvent(context, Constants.UM_EVENT_CLICK_FLOATWINDOW);
	}
}
