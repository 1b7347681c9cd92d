/*
 * A ListView that draws an extra header view over its rows. The adapter decides, per position,
 * whether that header is hidden, shown at the top, or pinned and pushed upward by the next row.
 * setHeaderView supplies the view. onMeasure measures it with the list's own specs, and onLayout
 * places it at the top, then calls refreshHeader for the first visible position. refreshHeader
 * asks the adapter for the state and sets the header's position and visibility. dispatchDraw then
 * paints it after the rows so it overlays them. Whenever a header is set, the adapter must
 * implement SectionHeaderAdapter.
 */
package com.evletix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 
 * 可将分组头固定显示在顶部的ListView.
 */
public class CustomHeaderListView extends ListView {

	/**
	 * 提供分组头状态并配置分组头的适配器
	 */
	public interface SectionHeaderAdapter {

		/** 隐藏 */
		static final int STATE_HIDDEN = 0;
		/** 显示 */
		static final int STATE_VISIBLE = 1;
		/** 固定 */
		static final int STATE_PINNED = 2;

		/**
		 * 获取指定位置的状态
		 */
		int getHeaderState(int position);

		/**
		 * 设置Header
		 */
		void configureHeader(View header, int position);
	}

	/** 头 View */
	private View headerView;

	/** 头 View 宽 */
	private int headerWidth;

	/** 头 View 高 */
	private int headerHeight;

	/** 头 View 是否显示 */
	private boolean headerVisible;

	/** 适配器 */
	private SectionHeaderAdapter sectionAdapter;

	public CustomHeaderListView(Context context) {
		super(context);
	}

	public CustomHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置headerView
	 */
	public void setHeaderView(View view) {
		headerView = view;
		if (headerView != null) {
			// Turns off the list's fading edge once a header exists. Passing null leaves the
			// fading edge as it was.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}
	
	/**
	 * 设置adapter
	 */
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The cast throws ClassCastException for an adapter without SectionHeaderAdapter. A null
		// adapter leaves sectionAdapter null, which makes refreshHeader fail during layout if a
		// header is set.
		sectionAdapter = (SectionHeaderAdapter) adapter;
	}

	@Override
	/**
	 * 设置大小
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// The header is not a child of the list, so it must be measured here explicitly.
			// Otherwise its width and height would stay zero.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	/**
	 * 布置布局
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			refreshHeader(getFirstVisiblePosition());
		}
	}

	/**
	 * 根据指定位置的状态更新头 View 的显示和位置
	 */
	public void refreshHeader(int position) {
		if (headerView != null) {
			switch (sectionAdapter.getHeaderState(position)) {
			case SectionHeaderAdapter.STATE_HIDDEN:
				headerVisible = false;
				break;
			case SectionHeaderAdapter.STATE_VISIBLE:
				sectionAdapter.configureHeader(headerView, position);
				if (headerView.getTop() != 0) {
					headerView.layout(0, 0, headerWidth, headerHeight);
				}
				headerVisible = true;
				break;
			case SectionHeaderAdapter.STATE_PINNED:
				// Example: with the first row's bottom at 30 and a header 50 high, y is -20, so
				// the header slides up by 20 as the row leaves. With a bottom of 80, y is 0. This
				// needs at least one child row.
				int bottom = getChildAt(0).getBottom();
				
				int height = headerView.getHeight();
				int y = (bottom < height) ? (bottom - height) : 0;
				sectionAdapter.configureHeader(headerView, position);
				if (headerView.getTop() != y) {
					headerView.layout(0, y, headerWidth, headerHeight + y);
				}
				headerVisible = true;
				break;
			}
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			// Drawing after super.dispatchDraw puts the header on top of the rows.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

}
