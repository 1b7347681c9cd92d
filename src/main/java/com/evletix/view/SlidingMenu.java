package com.evletix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Side menu of the main screen. Its first child is the menu, its second the content, which
 * covers the menu until it slides aside: by toggle(), or by a horizontal drag while sliding is
 * enabled.
 */
public class SlidingMenu extends FrameLayout {
	/** True while the menu is open; the menu's actions run only then. */
	public static boolean leftSlide = false;

	private boolean menuEnabled = true;
	private final int touchSlop;
	private float downX;
	private float downTranslation;
	private boolean dragging;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Starts shut, with the content over the menu. */
	public void init() {
		moveContent(0);
	}

	/** Turns sliding by drag on and off; toggle() works either way. */
	public void setMenuEnabled(boolean enabled) {
		menuEnabled = enabled;
	}

	/** Opens the menu when it is shut, and shuts it when it is open. */
	public void toggle() {
		// Opens to the menu's measured width. Before layout that width is 0, so toggle leaves the
		// menu shut.
		moveContent(leftSlide ? 0 : menuWidth());
	}

	private View content() {
		return getChildAt(1);
	}

	private int menuWidth() {
		return getChildAt(0).getWidth();
	}

	private void moveContent(float x) {
		content().setTranslationX(x);
		// leftSlide is static and shared by every SlidingMenu. Drag moves skip this method, so
		// only settled positions update it.
		leftSlide = x > 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downTranslation = content().getTranslationX();
			dragging = false;
			// A tap on the content beside an open menu shuts it.
			return leftSlide && downX > downTranslation;
		case MotionEvent.ACTION_MOVE:
			// Intercepts only past the touch slop, so taps still reach the children.
			dragging = menuEnabled && Math.abs(ev.getX() - downX) > touchSlop;
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Clamped to 0..menu width. Starting at 40 on a 200-wide menu and dragging 300 to the
		// right gives 200.
		float x = Math.max(0, Math.min(menuWidth(), downTranslation + ev.getX() - downX));
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || Math.abs(ev.getX() - downX) > touchSlop) {
				// With sliding disabled, a drag past the slop moves nothing, yet the event is
				// still consumed.
				dragging = menuEnabled;
				if (dragging) {
					content().setTranslationX(x);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// Settles on the nearer end: past half the width it opens, otherwise it shuts.
				moveContent(x > menuWidth() / 2 ? menuWidth() : 0);
			} else if (leftSlide) {
				moveContent(0);
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
