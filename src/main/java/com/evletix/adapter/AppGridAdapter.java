/*
 * Binds a list of ads to grid cells built from the sort_app_head_view_item layout. Each cell shows
 * the ad's image, loaded from getChannel, and its getSource text. A click hands the ad, its
 * position and the position code given at construction to AppUtils.openAd.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo;
import com.evletix.util.AppUtils;

import java.util.List;

/**
 * 分类页（应用 A1003、游戏 A1002）顶部的广告表格：每格一张广告图和名称，点击打开该广告。
 */
public class AppGridAdapter extends BaseAdapter {

	private Context context;
	private List<AppInfo> items;
	/**
	 * Passed unchanged to AppUtils.openAd on every click; the adapter reads it nowhere else.
	 */
	private String positionCode;

	public AppGridAdapter(Context context, List<AppInfo> items, String positionCode) {
		this.context = context;
		this.items = items;
		this.positionCode = positionCode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a missing cell is inflated; a recycled one keeps its old views, so every step below
		// must rebind them for the new position.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.sort_app_head_view_item, null);
		}
		final AppInfo item = items.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.sort_head_item_iv);
		image.setTag(item.getChannel());
		ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getChannel(), image);
		((TextView) convertView.findViewById(R.id.sort_head_item_tv)).setText(item.getSource());
		// A new listener replaces the previous one on a recycled cell, so a click opens the ad now
		// bound to it and not the one the cell showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openAd(context, item, position, positionCode);
			}
		});
		return convertView;
	}
}
