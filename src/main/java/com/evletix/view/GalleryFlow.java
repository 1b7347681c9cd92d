/*
 * A Gallery that shifts every child sideways by scrollOffset through a static transformation. It
 * also stops an enclosing ViewPager and the activity's sliding menu from taking its gestures. Each
 * touch path asks the ViewPager not to intercept and turns the menu off. Only ACTION_UP in
 * onTouchEvent turns the menu back on. setViewPager and setActivity are optional, and when either
 * is null its step is skipped. onTouchEvent moves touch coordinates by -scrollOffset, which keeps
 * touches in step with the drawn offset.
 */
package com.evletix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import com.evletix.activity.MainActivity;
import com.evletix.util.Logger;

/**
 * 轮播控件，可以左右滑动，
 * 并处理与外层ViewPager及侧滑菜单之间的滑动冲突
 * 
 */
public class GalleryFlow extends Gallery {

	private MainActivity activity;
	private Camera camera;
	private int paddingLeft;
	/**
	 * Used both as the drawing translation and, negated, as the touch offset. The two must keep
	 * the same value.
	 */
	private int scrollOffset = 0;
	int anchorOffset = 0;

	public GalleryFlow(Context context) {

		super(context);
		camera = new Camera();
		// Without this flag, Gallery would never call getChildStaticTransformation for its
		// children.
		this.setStaticTransformationsEnabled(true);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {

		super(context, attrs);
		Logger.logDebug("难道没有找到GalleryFlow");
		camera = new Camera();
		readStyle(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		camera = new Camera();
		readStyle(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public void setActivity(MainActivity activity) {

		this.activity = activity;
	}

	/**
	 * 读取paddingLeft属性
	 */
	private void readStyle(Context context, AttributeSet attrs) {

		// Reads android:paddingLeft in pixels, falling back to 0 when the attribute is absent. The
		// TypedArray is recycled right after the read.
		TypedArray styleArray = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.paddingLeft });
		paddingLeft = styleArray.getDimensionPixelSize(0, 0);
		styleArray.recycle();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {

		t.clear();

		t.setTransformationType(Transformation.TYPE_MATRIX);
		// save and restore keep the translation from piling up on the shared Camera across
		// children.
		camera.save();

		final Matrix imageMatrix = t.getMatrix();

		camera.translate(scrollOffset, 0.0f, 0.0f);
		camera.getMatrix(imageMatrix);

		camera.restore();

		// Returning true tells the framework to apply t's matrix when drawing the child.
		return true;
	}

	public ViewPager getViewPager() {

		return viewPager;
	}

	public void setViewPager(ViewPager viewPager) {

		this.viewPager = viewPager;
	}

	// 左右滑动发生冲突时处理滑动
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (viewPager != null) {
			// Asks the pager to stop intercepting for the rest of this gesture, so horizontal
			// swipes stay with the gallery.
			viewPager.requestDisallowInterceptTouchEvent(true);
		}
		if (activity != null) {
			activity.mSlidingMenu.setMenuEnabled(false);
		}
		return super.dispatchTouchEvent(event);
	}

	private ViewPager viewPager;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (viewPager != null) {
			viewPager.requestDisallowInterceptTouchEvent(true);
		}
		if (activity != null) {
			activity.mSlidingMenu.setMenuEnabled(false);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Shifts the event opposite to the drawing translation, so a touch lands on the child
		// drawn under the finger.
		event.offsetLocation(-scrollOffset, 0);
		if (viewPager != null) {
			viewPager.requestDisallowInterceptTouchEvent(true);
		}
		
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (activity != null) {
				activity.mSlidingMenu.setMenuEnabled(false);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (activity != null) {
				activity.mSlidingMenu.setMenuEnabled(true);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isMovingRight(MotionEvent mStartDownEvent,
			MotionEvent mEndDownEvent) {

		return mEndDownEvent.getX() > mStartDownEvent.getX();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Layout is skipped entirely while no adapter is set.
		if (this.getAdapter() != null) {
			super.onLayout(changed, l, t, r, b);
		}
	}
}
