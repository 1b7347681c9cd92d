/*
 * Shows a list of apps with an icon, a name and an installed marker, and starts the right action
 * when one is tapped. getView fills rows through SoftViewHolder and attaches a SoftClickListener
 * to each row. Installed apps are those whose getChannel() value is a key in SoftCache's item map.
 * A tap opens an installed app, either through its launch intent or through a VIEW intent for its
 * getBuildNumber() URI. Otherwise a tip dialog offers to open SoftInfoActivity with automatic
 * download. Every tap ends by cancelling the dialog passed to the constructor, if there is one.
 */
package com.evletix.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;

import java.util.List;

public class SoftAdapter2 extends SoftBaseAdapter {

	/**
	 * Outer dialog hosting this list; may be null, and is cancelled after every row tap.
	 */
	private Dialog dialog;
	public SoftAdapter2(List<SoftItem> items, Context context,Dialog dialog) {
		this.items = items;
		this.context = context;
		this.dialog=dialog;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The icon tag holds the getDesc() value last requested for that ImageView, which lets
	 * recycled rows skip reloading an unchanged image.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final SoftItem item = (SoftItem) getItem(position);
		SoftViewHolder holder = null;
		if (convertView == null) {
			holder = new SoftViewHolder();
			convertView = View.inflate(context, R.layout.ebookapp_item, null);
			initHolder(holder, convertView);
		} else {
			holder = (SoftViewHolder) convertView.getTag();
			// Only recycled rows whose tag differs from this item's getDesc() get a new image; a
			// matching tag leaves the current bitmap in place.
			if (holder.iconView.getTag() != null) {
				String imgUrl = "" + holder.iconView.getTag();
				if (!imgUrl.equals(item.getDesc())) {
					Bitmap cacheBitmap = ImageLoader.getInstance(context).getBitmap("http://"+item.getDesc());
					if (cacheBitmap != null) {
						holder.iconView.setImageBitmap(cacheBitmap);

					} else {
						holder.iconView.setImageResource(R.drawable.list_icon_shape);
						if (item.getDesc() != null) {
							ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getDesc(), holder.iconView);
						}
					}
				}
			}
		}
		holder.softItem = item;
		holder.nameView.setText(item.getAppName());
		// The constant "32" is stored as the listener's position and the row index as its
		// sequenceId, because of the constructor's parameter order.
		holder.rootLayout.setOnClickListener(new SoftClickListener(item, "32", "" + position));
		// The marker follows SoftCache at bind time, so an install state change shows only once
		// rows are rebound.
		if(SoftCache.getInstance(MyApp.getInstance()).getSoftItems().containsKey(item.getChannel())){
			holder.installedView.setVisibility(View.VISIBLE);
		}else{
			holder.installedView.setVisibility(View.GONE);
		}
		
		
		// 设置图标
		if (holder.iconView.getTag() == null) {
			holder.iconView.setTag(item.getDesc());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getDesc(), holder.iconView);
		}
		// Always tagged with this item's value, so the next recycle compares against the current
		// item even after a cache hit.
		holder.iconView.setTag(item.getDesc());
		return convertView;
	}

	public void initHolder(SoftViewHolder holder, View convertView) {

		holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.openapp_rl);
		holder.iconView = (ImageView) convertView.findViewById(R.id.openapp_icon);
		holder.nameView = (TextView) convertView.findViewById(R.id.openapp_name_tv);
		holder.installedView = (TextView) convertView.findViewById(R.id.isinstalled_tv);
		convertView.setTag(holder);
	}

	private class SoftViewHolder {
		SoftItem softItem;
		public RelativeLayout rootLayout;
		public ImageView iconView;
		public TextView nameView;
		public TextView installedView;
	}

	/**
	 * Chooses among launching the app, opening its URI, or offering a download, based on SoftCache
	 * and getBuildNumber().
	 */
	public class SoftClickListener implements View.OnClickListener {
		private SoftItem softItem;
		private String sequenceId;
		private String position;

		public SoftClickListener(SoftItem softItem, String position, String sequenceId) {
			this.softItem = softItem;
			this.sequenceId = sequenceId;
			this.position = position;
		}

		public void onClick(View v) {
			if (SoftCache.getInstance(MyApp.getInstance()).getSoftItems().containsKey(softItem.getChannel())) {
				// A null or empty build number means the app is simply launched.
				if (softItem.getBuildNumber() == null || "".equals(softItem.getBuildNumber())) {
					PackageManager packageManager = context.getPackageManager();
					// getLaunchIntentForPackage returns null for packages with no launcher
					// activity, so nothing is launched then.
					Intent intent1 = packageManager.getLaunchIntentForPackage(softItem.getChannel());
					if (intent1 != null) {
						intent1.addCategory(Intent.CATEGORY_LAUNCHER);
						context.startActivity(intent1);
					}
				} else {
					// A non-empty build number is parsed as a URI and opened with VIEW limited to
					// the app's package; any failure is caught and ignored, so nothing opens.
					try {
						String str =softItem.getBuildNumber();
						Uri uri = Uri.parse(str);
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setPackage(softItem.getChannel());
						intent.setData(uri);
						context.startActivity(intent);
					} catch (Exception e) {
					}
				}
			} else {
				// Not installed: a tip dialog names the app and offers cancel or download.
				final Dialog dialog1 = new Dialog(context, R.style.my_dialog);
				View v_layout = LayoutInflater.from(context).inflate(R.layout.ebookapp_tip, null);
				dialog1.setContentView(v_layout);
				TextView tipView = (TextView) v_layout.findViewById(R.id.install_app_tip);
				tipView.setText("您要阅读的电子书需要安装" + softItem.getAppName() + "进行阅读,安卓市场将为您下载并安装应用。");
				Button cancel_btn = (Button) v_layout.findViewById(R.id.cancel_btn);
				Button download_btn = (Button) v_layout.findViewById(R.id.download_btn);

				cancel_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog1 != null) {
							dialog1.cancel();
						}
					}
				});

				download_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// SoftInfoActivity receives the item plus the sequenceId and position
						// strings, and autodown=true so the download starts without another tap.
						Intent intent = new Intent(context, SoftInfoActivity.class);
						Bundle b = new Bundle();
						b.putParcelable("softItem", softItem);
						b.putString("sequenceId", sequenceId);
						b.putString("position", position);
						b.putBoolean("autodown", true);
						intent.putExtras(b);
						context.startActivity(intent);
						if (dialog1 != null) {
							dialog1.cancel();
						}
					}
				});
				dialog1.setCanceledOnTouchOutside(true);
				dialog1.show();
			}
			// Runs on every path, including after the tip dialog is shown, so the host dialog
			// closes as soon as a row is tapped.
			if(dialog!=null){
				dialog.cancel();
			}
		}
	}
}
