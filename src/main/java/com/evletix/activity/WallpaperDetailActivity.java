/*
 * Shows one wallpaper: it takes the preview and download URLs from the intent, or from a
 * SoftRecord when a nonzero WallId is given, and loads a scaled preview on an executor thread. The
 * text of actionButton serves as the screen's state. A click while it shows the download label
 * saves the full image on a worker thread. A click while it shows the set-wallpaper label loads
 * the saved bitmap and applies it through ContextWrapper.setWallpaper. The idle flag stops a
 * second job from starting while one runs, and buttonHandler carries button changes back from the
 * workers.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.manager.DownloadExecutor;
import com.evletix.manager.ImageLoader;
import com.evletix.model.SoftRecord;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppConfig;
import com.evletix.util.AppUtils;

public class WallpaperDetailActivity extends BaseSoftActivity {
	String imageUrl;
	String downloadUrl;
	Bitmap loadedBitmap;
	ActivityStack helper;
	RelativeLayout rootLayout;
	String tag;
	ImageView imageView;
	ImageLoader imageLoader;
	Bitmap wallpaperBitmap;
	TextView actionButton;
	int screenWidth;
	int screenHeight;
	SoftRecord wallpaperInfo;
	TextView titleView4;
	String fullUrl;
	int wallId = 0;
	/**
	 * Message codes for buttonHandler: 0 disables the button, 1 enables it, and 2 switches its
	 * label to the set-wallpaper text.
	 */
	final int STATE_BUTTON_DISABLED = 0;
	final int STATE_BUTTON_ENABLED = 1;
	final int STATE_SET_WALLPAPER = 2;
	/**
	 * Cleared when a worker starts and set again when it ends, so a click during a job only shows
	 * the toast.
	 */
	boolean idle = true;

	/**
	 * Built with the activity, so it binds to the constructing thread's looper and lets worker
	 * threads change actionButton by message.
	 */
	Handler buttonHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case STATE_SET_WALLPAPER:
				actionButton.setText("设为壁纸");
				break;
			case STATE_BUTTON_ENABLED:
				actionButton.setEnabled(true);
				break;
			
			case STATE_BUTTON_DISABLED:
				actionButton.setEnabled(false);
				break;
			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tag = "WallpaperDetailActivity";
		this.context = this;
		helper = ActivityStack.getInstance(this);
		helper.register(tag, this);
		setContentView(R.layout.wallpaper_detail);

		imageLoader = ImageLoader.getInstance(this);
		imageUrl=getIntent().getStringExtra("WallImageUrl");
		downloadUrl=getIntent().getStringExtra("WallDownUrl");
		// Concatenating with "" turns any extra type into text before parsing; an Integer 15
		// becomes "15" and then 15. Non-numeric text throws NumberFormatException.
		if (getIntent().getExtras().get("WallId")!=null) {
			wallId = Integer.parseInt(""
					+ getIntent().getExtras().get("WallId"));
		}
		
		// When getOrCreate returns a record, its package name and label replace both intent URLs.
		if (wallId != 0) {
			wallpaperInfo = SoftRecord.getOrCreate(wallId);
			if(wallpaperInfo!=null){
				this.imageUrl = wallpaperInfo.getPackageName();
				this.downloadUrl = wallpaperInfo.getLabel();
			}
			
		}

		imageView = (ImageView) findViewById(R.id.Icon);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		actionButton = (TextView) findViewById(R.id.download_normal);
		titleView4 = (TextView) findViewById(R.id.title_search_titleTv);
		titleView4.setText(getIntent().getExtras().get("WallTitle").toString());
		imageView.setTag(imageUrl);
		String picSetting = PreferenceManager.getDefaultSharedPreferences(
				context).getString("noshowpic", AppConfig.defaultFlagL);
		// The preview loads only if the URL is non-empty, is not the literal "null", and the
		// noshowpic preference is not "1".
		if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("null")
				&& !"1".equals(picSetting)) {

			DownloadExecutor.getInstance().execute(new Runnable() {
				public void run() {
					loadedBitmap = imageLoader.loadScaledBitmap("http://"
							+ imageUrl, imageView, 200, 300);
				}
			});

		}

		fullUrl = "http://" + downloadUrl;
		if (!imageLoader.isImageCached(fullUrl)) {
			actionButton.setText("下载壁纸");
		} else {
			actionButton.setText("设为壁纸");
		}

		// The whole root layout takes the clicks and branches on the current label text.
		rootLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (actionButton.getText().toString().equals("下载壁纸")) {
					AppUtils.showToast(WallpaperDetailActivity.this, "正在下载");
					if (idle) {
						idle = false;
						new Thread(new Runnable() {
							public void run() {
								buttonHandler.sendEmptyMessage(STATE_BUTTON_DISABLED);
								boolean ret = imageLoader
										.saveWallpaper(fullUrl);
								// The button and idle are reset before the result is checked, so
								// after a failure the download label stays and a retry is
								// possible.
								buttonHandler.sendEmptyMessage(STATE_BUTTON_ENABLED);
								idle = true;

								if (!ret) {
									AppUtils.showToast(
											WallpaperDetailActivity.this,
											"壁纸下载失败");
									return;
								}
								// The label switches only on success, so the next click takes the
								// set-wallpaper branch.
								buttonHandler.sendEmptyMessage(STATE_SET_WALLPAPER);

								AppUtils.showToast(WallpaperDetailActivity.this,
										"下载成功");

							}
						}).start();
					}

				} else if (actionButton.getText().toString().equals("设为壁纸")) {
					AppUtils.showToast(WallpaperDetailActivity.this, "正在设置壁纸");
					if (idle) {
						idle = false;
						new Thread() {
							public void run() {
								try {
									// Loaded from local storage once and reused on later clicks.
									if (null == wallpaperBitmap) {
										wallpaperBitmap = imageLoader
												.getLocalBitmap(fullUrl);
									}

									WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
									DisplayMetrics dm = new DisplayMetrics();
									wm.getDefaultDisplay().getMetrics(dm);
									screenHeight = dm.heightPixels;
									screenWidth = dm.widthPixels;
									// A wider bitmap raises screenWidth: a 1080 screen with a 1440
									// bitmap stores 1440.
									if (wallpaperBitmap.getWidth() > screenWidth) {
										screenWidth = wallpaperBitmap.getWidth();
									}
									ContextWrapper wallpaperManager = new ContextWrapper(
											context);
									wallpaperManager.setWallpaper(wallpaperBitmap);
									AppUtils.showToast(
											WallpaperDetailActivity.this, "设置成功");
								} catch (Exception e) {
									e.printStackTrace();
									AppUtils.showToast(
											WallpaperDetailActivity.this, "设置失败");
								} finally {
									// Runs on both success and failure, so the set path is always
									// freed again.
									idle = true;
								}
							}
						}.start();
					}

				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initFragment() {

	}

}
