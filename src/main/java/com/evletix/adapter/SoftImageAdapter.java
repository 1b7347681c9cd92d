/*
 * Feeds a Gallery with images from a list of URLs and reports Integer.MAX_VALUE items, so
 * scrolling wraps around the list endlessly. Each row holds one ImageView whose tag remembers the
 * URL it last showed, which lets a recycled view skip reloading when the URL is unchanged.
 */
package com.evletix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evletix.R;
import com.evletix.manager.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SoftImageAdapter extends BaseAdapter {

	private Context context;
	String currentUrl = "";
	boolean loading = false;
	private Gallery gallery;
	protected List urls = new ArrayList();

	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}

	public SoftImageAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setUrls(List list) {
		this.urls = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (urls != null && urls.size() > 0) {
			// position % size cycles through the URLs: with three URLs, position 7 shows index 1.
			// With a null or empty list, currentUrl keeps its previous value.
			currentUrl = (String) urls.get(position % urls.size());
		}
		ImageHolder holder = null;
		if (convertView == null) {
			holder = new ImageHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.softinfo_image, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.soft_detail_img);
			convertView.setTag(holder);
		} else {
			holder = (ImageHolder) convertView.getTag();
		}

		if (holder.imageView.getTag() != null) {
			String key = "" + holder.imageView.getTag();
			if (!key.equals(currentUrl)) {

				Bitmap temp = ImageLoader.getInstance(context).getBitmap(
						"http://" + currentUrl);

				if (null != temp) {
					holder.imageView.setImageBitmap(temp);
				} else {
					// 如果没命中，则启动后台线程去下载
					ImageLoader.getInstance(context).displayImageAsync(
							currentUrl, holder.imageView);

				}
			}
		} else {
			ImageLoader.getInstance(context).displayImageAsync(currentUrl,
					holder.imageView);
		}

		holder.imageView.setTag(currentUrl);
		return convertView;
	}

	public class ImageHolder {
		public ImageView imageView;
	}

	// 返回最大值以便图片循环显示
	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
