/*
 * Shows images in an ImageView by posting every view update through the application's main-thread
 * handler, so callers may run on any thread. Loading and caching are handed to the manager-package
 * ImageLoader. showImage picks a bitmap or drawable the task already holds, or a placeholder, or
 * goes on to loadCachedBitmap.
 */
package com.evletix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadTask2;

/**
 * 在主线程中把图片显示到ImageView上，图片的缓存和下载由com.evletix.manager.ImageLoader完成
 */
public class ImageLoader {

	/**
	 * Either the shared manager cache or the one passed to the second constructor; it supplies
	 * cached bitmaps and does the loading.
	 */
	com.evletix.manager.ImageLoader cache;
	Context context;
	ImageView imageView;
	/**
	 * Main-thread handler from MyApp; every setImage call in this class is posted through it.
	 */
	Handler handler;
	ImageView targetView;
	/**
	 * use cache from ImageLoader Singleton
	 * 
	 * @param context
	 * @param imageView
	 */
	public ImageLoader(Context context, ImageView imageView) {
		handler = MyApp.getInstance().mainHandler;
		this.context = context;
		this.cache = com.evletix.manager.ImageLoader.getInstance(context);
		this.imageView = imageView;
		if (handler == null) {
			handler = MyApp.getInstance().mainHandler;
		}
	}

	/**
	 * 
	 * @param context
	 * @param cache
	 * @param imageView
	 */
	public ImageLoader(Context context, com.evletix.manager.ImageLoader cache, ImageView imageView) {
		handler = MyApp.getInstance().mainHandler;
		this.context = context;
		this.cache = cache;
		this.imageView = imageView;
		if (handler == null) {
			handler = MyApp.getInstance().mainHandler;
		}
	}

	/**
	 * 显示单张图片，url的连接 如果图片已经缓存则直接显示，否则下载
	 * 
	 * @param task
	 * @param url
	 */
	public void showImage(final DownloadTask2 task, String url) {
		if (null != task.getBitmap()){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					imageView.setImageBitmap(task.getBitmap());
			
				}
			});
			}else 
		if (null != task.getDrawable()) {
		
			handler.post(new Runnable() {
				@Override
				public void run() {	
					imageView.setImageDrawable(task.getDrawable());					
					
				}
			});
		} else {
			// When the "download_show_pic" preference is true, no url is loaded and only a
			// placeholder is shown.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			boolean downloadPic = sp.getBoolean("download_show_pic", false);
			// The literal string "null" counts as no url, just like null or empty.
			if (TextUtils.isEmpty(url) || url.equals("null") || downloadPic) {
				if (task.getDrawable() != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageDrawable(task.getDrawable());
							
						}
					});
				} else {

					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageResource(R.drawable.list_icon_shape);
						}
					});

				}
			} else {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				loadCachedBitmap(task, url);
			}
		}

	}

	/**
	 * 异步加载图片，如果未存在缓存中则抓取从url抓取，否则直接从缓存读取
	 * 
	 * @param task
	 * @param url
	 */
	public void loadCachedBitmap(final DownloadTask2 task, final String url) {
		final Bitmap bitmap = cache.getBitmap(url);
		if (bitmap == null) {
			// On a cache miss the placeholder is posted first, and then the url and view go to the
			// cache's loadAndShowImage.
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageResource(R.drawable.list_icon_shape);
				}
			});
			cache.loadAndShowImage(url, imageView);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(bitmap);
				}
			});
		}
	}

	/**
	 * 显示缓存里的图片，未缓存时先显示背景图再加载
	 * 
	 * @param url
	 */
	public void showCachedImage(String url) {
		// Unlike loadCachedBitmap, this uses the url as given with no scheme prefix and shows the
		// list_icon_shape_bg placeholder on a miss.
		final Bitmap bitmap = cache.getBitmap(url);
		if (bitmap == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (imageView != null)
						imageView.setImageResource(R.drawable.list_icon_shape_bg);
				}
			});
			cache.loadAndShowImage(url, imageView);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (imageView != null)
						imageView.setImageBitmap(bitmap);
				}
			});
		}

	}
}
