/*
 * A ViewPager that takes over a gesture once its summed horizontal movement exceeds its summed
 * vertical movement by more than 8 pixels. Otherwise it defers to ViewPager's own interception.
 */
package com.evletix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 重写ViewPager
 * 
 * 横向累计滑动距离明显大于纵向时拦截触摸事件
 * 
 */
public class MyViewPager extends ViewPager {

	/** 上次触摸位置 */
	private float lastX;

	/** 上次触摸位置 */
	private float lastY;

	private float totalDx, totalDy;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			totalDx = 0;
			totalDy = 0;
			lastX = ev.getX();
			lastY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			float moveX = ev.getX();
			float moveY = ev.getY();
			// Absolute steps are summed, so back-and-forth motion still adds up. Moves of (5,1)
			// then (6,2) give 11 and 3, a difference of 8, which is not yet enough.
			totalDx += Math.abs(moveX - lastX);
			totalDy += Math.abs(moveY - lastY);
			lastX = moveX;
			lastY = moveY;
			if (totalDx - totalDy > 8) {
				return true;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
