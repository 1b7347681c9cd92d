/*
 * Draws a row of count dots, centered horizontally near the bottom edge, with the dot at
 * selectedIndex using the selected bitmap. Both bitmaps load in the constructor. itemWidth and the
 * two heights are static, so every construction overwrites them for all instances. setCount and
 * setSelectedIndex trigger a redraw, while setSpacing waits for the next one.
 */
package com.evletix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evletix.R;
import com.evletix.manager.ImageLoader;
import com.evletix.util.Logger;

/**
 * 一个显示指示灯的控件
 * 
 * 
 */
public class IndicationDotList extends View {

	/** 个数 */
	private int count = 0;

	/** 普通 */
	private Bitmap normalDot;
	/** 宽度 */
	private static int itemWidth = 0;
	/** 高度 */
	private static int normalHeight = 0;

	/** 高度 */
	private static int selectedHeight = 0;
	/** 间隔 */
	private int spacing = 8;

	/** 选中的 */
	private Bitmap selectedDot;

	/** 被选中的 index */
	private int selectedIndex = 0;

	public IndicationDotList(Context context, AttributeSet attrs) {

		super(context, attrs);
		normalDot = ImageLoader.drawableToBitmap(getResources().getDrawable(
				R.drawable.guid_dot_normal));
		selectedDot = ImageLoader.drawableToBitmap(getResources().getDrawable(
				R.drawable.guid_dot_selected));
		itemWidth = normalDot.getWidth();
		normalHeight = normalDot.getHeight();
		selectedHeight = selectedDot.getHeight();
		Logger.logDebug("构造IndicationDotList");
	}

	public int getCount() {

		return count;
	}

	/**
	 * 设置数量
	 */
	public void setCount(int count) {

		this.count = count;
		invalidate();
	}

	/**
	 * 设置间隔
	 */
	public void setSpacing(int spacing) {

		// There is no invalidate here, so a new spacing appears only on the next redraw.
		this.spacing = spacing;
	}

	/**
	 * 设置选中索引
	 */
	public void setSelectedIndex(int selectedIndex) {

		this.selectedIndex = selectedIndex;
		invalidate();
	}

	public void draw(Canvas canvas) {

		// Example: width 200, count 3, itemWidth 10, spacing 8 gives (200 - 30 - 16) / 2 = 77, so
		// the dots start at x 77, 95 and 113. With count 0 the loop draws nothing.
		int startX = (this.getWidth() - count * itemWidth - (count - 1)
				* spacing)
				/ 2;

		// The dot's top edge sits 10 pixels plus half its height above the bottom. Example: view
		// height 40 and a dot 12 high give y 24.
		int normalY = this.getHeight() - 10 - normalHeight / 2;
		int selectedY = this.getHeight() - 10 - selectedHeight / 2;

		Paint paint = new Paint();
		for (int i = 0; i < count; i++) {

			if (i == selectedIndex) {
				canvas.drawBitmap(selectedDot, startX + i * itemWidth + i
						* spacing, selectedY, paint);

			} else {
				canvas.drawBitmap(normalDot, startX + i * itemWidth + i
						* spacing, normalY, paint);
			}
		}
	}
}
