/*
 * Lays its children side by side, each sized to the layout, and shows one of them through the
 * view's scroll offset. Horizontal drags are intercepted and move the offset with the finger. On
 * release, the fling velocity or the nearest page picks the target, and a Scroller animates there
 * through computeScroll. currentPage holds the target page.
 */
package com.bravidor.mini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal pager: each child is one full-width page; a swipe or a fling snaps to a page.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Called with the new page's index each time the shown page changes.
	 */
	public interface PagerChangeListener {
		public void pageChange(int pageIndex);
	}

	/** Pixels per second above which a fling turns the page. */
	private static final int SNAP_VELOCITY = 600;
	private static final int SNAP_DURATION = 300;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private float lastMotionX;
	private boolean dragging;
	private int currentPage;
	private PagerChangeListener pagerChangeListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPagerChangeListener(PagerChangeListener listener) {
		pagerChangeListener = listener;
	}

	/**
	 * Puts the grids in as the pages, in order, and shows the first one.
	 */
	public void addChildView(ArrayList<GridView> pages) {
		removeAllViews();
		for (GridView page : pages) {
			addView(page);
		}
		currentPage = 0;
		// Stops any running snap and resets the offset, so the new first page shows even if an old
		// animation was mid-way.
		scroller.forceFinished(true);
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans from i times width to (i + 1) times width; with width 480 the third
			// page covers 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			// A touch that lands during a snap animation is taken at once, so the user can catch a
			// moving page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal travel past the slop steals the gesture, so the child grid keeps
			// taps and vertical scrolls.
			if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Clamps the offset between 0 and (count - 1) times width; 3 pages of 480 allow 0 to
			// 960.
			int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
			int target = (int) (getScrollX() + lastMotionX - x);
			scrollTo(Math.max(0, Math.min(maxScroll, target)), 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// Velocity is in pixels per second after computeCurrentVelocity(1000); a positive
			// value means a swipe to the right, which goes back one page.
			if (velocityX > SNAP_VELOCITY && currentPage > 0) {
				snapToPage(currentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentPage < getChildCount() - 1) {
				snapToPage(currentPage + 1);
			} else if (getWidth() > 0) {
				// Without a fast fling the nearest page wins: adding half a width rounds, so an
				// offset of 300 with width 480 gives (300 + 240) / 480 = 1.
				snapToPage((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	private void snapToPage(int page) {
		// With no children the clamp gives min(page, -1) = -1, then 0, so the target never goes
		// negative.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = page * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		invalidate();
		// The listener fires when the animation starts, not when it ends.
		if (page != currentPage) {
			currentPage = page;
			if (pagerChangeListener != null) {
				pagerChangeListener.pageChange(page);
			}
		}
	}
}
