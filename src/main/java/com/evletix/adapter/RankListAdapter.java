/*
 * Shows AppInfo entries as image-only rows. Each row's picture is loaded through ImageLoader,
 * keyed by the entry's channel, and a click opens the entry through AppUtils.openMallAd with the
 * adapter's title, extra and type. Recycled rows compare the image view's tag with the new channel
 * to decide whether the picture must be replaced.
 */
package com.evletix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evletix.R;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo;
import com.evletix.util.AppUtils;

import java.util.List;

/**
 * 排行界面使用
 */
public class RankListAdapter extends SoftBaseAdapter {

	/**
	 * This constructor leaves title and extra null, and both are still forwarded to openMallAd on
	 * click.
	 */
	public RankListAdapter(Context context, List items, String type) {

		this.context = context;

		this.items = items;
		this.type = type;
	}

	public RankListAdapter(Context context, List items, String type,
			String title, String source) {

		this.context = context;

		this.items = items;
		this.type = type;

		this.title = title;
		this.extra = source;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	public String type;
	public String title;
	public String extra;

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void setItems(List list) {
		items = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AppInfo item = (AppInfo) getItem(position);
		RankImageHolder holder;
		if (convertView == null) {
			holder = new RankImageHolder();
			convertView = View.inflate(context, R.layout.bd_img_item, null);
			initHolder(holder, convertView);
		} else {
			holder = (RankImageHolder) convertView.getTag();

			if (holder.image.getTag() != null) {
				String path = item.getChannel();
				if (!(holder.image.getTag() + "").equals(path)) {
					Bitmap bitmap = ImageLoader.getInstance(context)
							.getBitmap("http://" + item.getChannel());
					if (bitmap != null) {
						holder.image.setImageBitmap(bitmap);
					} else {
						holder.image.setImageResource(R.drawable.list_icon_shape);
						ImageLoader.getInstance(context)
								.displayImageOrPlaceholder(item.getChannel(),
										holder.image);
					}
					holder.image.setTag(path);
				}
			}
		}

		bindImage(item, holder, position);

		// A new listener is made on every bind, so a recycled row opens the entry it now shows,
		// not the one it held before.
		convertView.setOnClickListener(new RankItemClickListener(item,
				position, ""));

		return convertView;
	}

	/**
	 * Loads only when the tag is null, which happens only for a freshly inflated row; getView
	 * handles recycled rows.
	 */
	public void bindImage(AppInfo item, RankImageHolder holder, int position) {

		if (holder.image.getTag() == null) {
			holder.image.setTag(item.getChannel());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(
					item.getChannel(), holder.image);
		}
	}

	static class RankImageHolder {
		ImageView image;

	}

	public void initHolder(RankImageHolder holder, View accessView) {
		holder.image = (ImageView) accessView.findViewById(R.id.bangdanimg);
		accessView.setTag(holder);
	}

	public class RankItemClickListener implements
			android.view.View.OnClickListener {

		private AppInfo item;
		private int position;
		private String key;

		public RankItemClickListener(AppInfo item, int position, String key) {
			this.item = item;

			this.key = key;

			this.position = position;
		}

		@Override
		public void onClick(View v) {

			AppUtils.openMallAd(context, item, position, title, extra, type);

		}

	}

	/**
	 * Calls onItemVisible for every position from the first to the last visible, both ends
	 * included.
	 */
	@Override
	public void refreshVisible() {

		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		for (int i = start; i <= end; i++) {
			onItemVisible(i);
		}
	}
}
