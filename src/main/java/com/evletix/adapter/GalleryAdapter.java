/*
 * Feeds a looping gallery of ad images. setItems keeps only each ad's image URL and hands the list
 * to the inherited setUrls. getView maps any gallery position onto that list with a modulo. The
 * listener from getItemSelectedListener moves the indicator dots by the same mapping.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo;
import com.evletix.view.IndicationDotList;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页轮播广告：在 SoftImageAdapter 的无限循环之上显示广告图（AppInfo.getChannel），
 * 选中项变化时移动指示点。
 */
public class GalleryAdapter extends SoftImageAdapter {

	private Context context;
	/**
	 * Optional; while it is null, selection changes move nothing.
	 */
	private IndicationDotList indicatorDots;

	public GalleryAdapter(Context context) {
		super(context);
		this.context = context;
	}

	public void setItems(List<AppInfo> items) {
		// Holds only the URLs, in the ads' order, so gallery position i shows the image of ad i
		// modulo the ad count.
		List list = new ArrayList();
		for (AppInfo item : items) {
			list.add(item.getChannel());
		}
		setUrls(list);
	}

	public void setIndicatorDots(IndicationDotList indicatorDots) {
		this.indicatorDots = indicatorDots;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is; only a new one gets the full-size layout params and
		// FIT_XY scaling.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// With 3 URLs, position 7 shows URL 1 (7 % 3 = 1); the modulo needs at least one URL.
		String url = (String) urls.get(position % urls.size());
		imageView.setTag(url);
		ImageLoader.getInstance(context).displayImageOrPlaceholder(url, imageView);
		return imageView;
	}

	public AdapterView.OnItemSelectedListener getItemSelectedListener() {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The size check keeps the modulo from dividing by zero when no ads are set. With
				// 4 ads, position 5 selects dot 1.
				if (indicatorDots != null && urls.size() > 0) {
					indicatorDots.setSelectedIndex(position % urls.size());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}
}
