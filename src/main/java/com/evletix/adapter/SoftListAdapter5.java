/*
 * Shows a flat list of SoftItem rows with icon, name, size, price and flag text, a download
 * button, and a body click that either opens SoftInfoActivity or starts the download. getView
 * recycles rows through a SoftViewHolder tag, refreshes the icon, and indexes the row by version
 * with a side map from channel to version. This lets updateStatus find the row for an id given as
 * either value and forward download progress to its handler. With markAsRead on, items carrying
 * CHANNEL_CODE_10 switch to CHANNEL_CODE_11 during binding, and updateStatus treats that code as
 * readable.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;
import java.util.List;

public class SoftListAdapter5 extends SoftBaseAdapter {

	/**
	 * Maps item version to the row view last bound for it. Recycled views can appear under several
	 * versions, so findHolder rechecks the holder's current item.
	 */
	HashMap<String, View> viewsByKey = new HashMap<String, View>();
	/**
	 * Maps channel to version, which lets findHolder resolve a channel id to a viewsByKey entry.
	 */
	HashMap<String, String> softIdByKey = new HashMap<String, String>();
	View.OnClickListener clickListener;
	int selectedIndex = 0;
	boolean markAsRead = false;
	String source;
	/**
	 * When true, tapping the row body triggers the download listener instead of opening the detail
	 * screen.
	 */
	boolean clickToDownload;
	public SoftListAdapter5(List<SoftItem> items, ListView listView,
			Context context, String title, boolean shouldDownload) {

		this.items = items;
		this.listView = listView;
		this.context = context;
		this.source = title;
		this.clickToDownload = shouldDownload;
		downloadManager = SoftCache.getInstance(this.context);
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
		return 0;
	}

	@Override
	public void setItems(List list) {
		this.items = list;
	}

	public void setSource(String str) {
		this.source = str;
	}

	public void setMarkAsRead(boolean markAsRead) {
		this.markAsRead = markAsRead;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SoftItem item = (SoftItem) getItem(position);
		SoftViewHolder holder = null;
		if (convertView == null) {
			holder = new SoftViewHolder();
			convertView = View.inflate(context, R.layout.soft_item_layout, null);
			bindViews(holder, convertView);
		} else {
			holder = (SoftViewHolder) convertView.getTag();
			if (holder.overlayIcon.getTag() != null) {
				String tagIcon = "" + holder.overlayIcon.getTag();
				// When the recycled row showed another icon, the memory copy keyed by the bare
				// desc is used if present. Otherwise a placeholder is shown and an async load
				// starts.
				if (!tagIcon.equals(item.getDesc())) {

					Bitmap temp = ImageLoader.getInstance(context).getBitmap(
							item.getDesc());

					if (null != temp) {
						holder.overlayIcon.setImageBitmap(temp);
					} else {
						// 如果没命中，则先设置默认图片，然后启动后台线程去下载
						holder.overlayIcon
								.setImageResource(R.drawable.list_icon_shape);
						holder.overlayIcon.setTag(item.getDesc());

						ImageLoader.getInstance(context)
								.displayImageOrPlaceholder(item.getDesc(),
										holder.overlayIcon);

					}
				} else {
					// A row whose tag already matches is still reset to the placeholder and
					// reloaded, as long as desc is not null.
					holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
					holder.overlayIcon.setTag(item.getDesc());
					if (item.getDesc() != null) {
						ImageLoader.getInstance(context)
								.displayImageOrPlaceholder(item.getDesc(),
										holder.overlayIcon);
					}
				}
			}
		}
		viewsByKey.put(item.getVersion(), convertView);
		softIdByKey.put(item.getChannel(), item.getVersion());
		bindSoftItem(item, holder, position);
		return convertView;
	}

	/**
	 * 绑定软件数据项到界面
	 */
	public void bindSoftItem(SoftItem item, SoftViewHolder holder, int position) {
		if (item != null) {
			// Status is taken from the shared SoftCache before bindState reads it at the end of
			// this method.
			downloadManager.assignStatus(item);
		}
		
		holder.currentItem = item;
		holder.currentItem.setVersion(item.getVersion());
		holder.infoText1.setText(item.getAppName());
		holder.versionText.setText(item.getFlag());
		// Only a row with no icon tag loads here, and the tag is then set to desc in every case
		// below.
		if (holder.overlayIcon.getTag() == null) {
			holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
			holder.overlayIcon.setTag(item.getDesc());
			if (item.getDesc() != null) {
				ImageLoader.getInstance(context)
						.displayImageOrPlaceholder(item.getDesc(), holder.overlayIcon);
			}
		}
		holder.ratingIcon.setVisibility(View.GONE);
		holder.infoText2.setText(item.getSize());
		holder.infoText3.setText(item.getPrice());
		holder.overlayIcon.setTag(item.getDesc());
		// 绑定下载按钮
		DownloadClickListener listener = new DownloadClickListener(context,
				item, source, "1");
		holder.actionText.setOnClickListener(listener);
		holder.actionText.setTag(item);
		
		SoftInfoClickListener clickListener = new SoftInfoClickListener();
		// setData's parameters are (item, position, sequence), so the source becomes the position
		// extra and the row index becomes the sequenceId extra.
		clickListener.setData(item, source, position + "");
		if(!clickToDownload){
			holder.leftLayout.setOnClickListener(clickListener);
		}else{
			holder.leftLayout.setOnClickListener(listener);
		}
		// The rewrite from CHANNEL_CODE_10 to CHANNEL_CODE_11 changes the item object itself, so
		// it stays after the row scrolls away.
		if(markAsRead){
			MarketApi.getInstance(context);
			if (MarketApi.CHANNEL_CODE_10.equals(item.getIconUrlLarge())) {
				MarketApi.getInstance(context);
				item.setIconUrlLarge(MarketApi.CHANNEL_CODE_11);
			}
		}
		bindState(item, holder, "");
	}

	public class SoftInfoClickListener implements View.OnClickListener {

		private SoftItem item;
		private String sequence;
		private String position;

		public void setData(SoftItem item, String position, String sequence) {
			this.item = item;
			this.sequence = sequence;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, SoftInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("softItem", item);
			bundle.putString("sequenceId", sequence);
			bundle.putString("position", position);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	/**
	 * 根据软件标识查找对应的界面
	 */
	private SoftViewHolder findHolder(String downloadUrl) {
		// Looks up by version first, then treats the argument as a channel: for "c1" mapped to
		// "v1", the view under "v1" is used. The holder is returned only if its current item still
		// has that version or channel.
		View v = viewsByKey.get(downloadUrl);
		if (null == v) {
			String vers = softIdByKey.get(downloadUrl);
			v = viewsByKey.get(vers);
		}
		if (null != v) {
			SoftViewHolder holder = (SoftViewHolder) v.getTag();
			if (null != holder) {
				if (holder.currentItem.getVersion().equals(downloadUrl)
						|| holder.currentItem.getChannel().equals(downloadUrl)) {
					return holder;
				}
			}
		}
		return null;
	}

	/**
	 * 更新软件的下载状态
	 */
	@Override
	public void updateStatus(String status, String back, int progress) {

		// No row has been bound yet, so there is nothing to update.
		if (viewsByKey.size() == 0) {
			return;
		}
		SoftViewHolder holder = findHolder(back);
		if (null != holder) {
			if (holder.currentItem.getVersion().equals(back)
					|| holder.currentItem.getChannel().equals(back)) {
				Logger.logDebug("downstatus", "twosoftid_: "
						+ holder.currentItem.getVersion() + "   " + back);
				String isRead = holder.currentItem.getIconUrlLarge();

				// Items tagged CHANNEL_CODE_21 or CHANNEL_CODE_11 count as readable. For those,
				// status "6" switches the button to the read label before the handler message goes
				// out.
				boolean shuldRead = false;
				
				MarketApi.getInstance(context);
				if(MarketApi.CHANNEL_CODE_21.equals(isRead)){
					shuldRead = true;	
				}else{
					MarketApi.getInstance(context);
					if (MarketApi.CHANNEL_CODE_11.equals(isRead)) {
						
						shuldRead = true;
						
					}
				}
			
				if ("6".equals(status)
						&& shuldRead) {
					holder.actionText.setText("阅读");
				}

				// The row's downloadHandler receives softId, status and process in a MODE_FIRST
				// message.
				Message msg = new Message();
				Bundle data = new Bundle();
				Logger.logDebug("downloadNotifyL softId=" + back);
				data.putString("softId", back);
				data.putString("status", status);
				data.putInt("process", progress);
				msg.setData(data);
				msg.what = MarketApi.MODE_FIRST;
				holder.downloadHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 绑定控件
	 */
	public void bindViews(SoftViewHolder holder, View convertView) {
		holder.leftLayout = (RelativeLayout) convertView
				.findViewById(R.id.new_item_body);
		holder.rightLayout = (RelativeLayout) convertView
				.findViewById(R.id.new_right_rl);
		holder.overlayFrame = (FrameLayout) convertView
				.findViewById(R.id.new_left_fl);
		holder.overlayIcon = (ImageView) convertView
				.findViewById(R.id.new_soft_icon);
		holder.infoText1 = (TextView) convertView
				.findViewById(R.id.new_soft_name);
		holder.infoText2 = (TextView) convertView
				.findViewById(R.id.new_soft_size);
		holder.infoText3 = (TextView) convertView
				.findViewById(R.id.new_soft_downloadnum);
		holder.mainProgress = (ProgressBar) convertView
				.findViewById(R.id.new_download_progress);
		holder.actionText = (TextView) convertView
				.findViewById(R.id.new_pog_btn);
		holder.versionText = (TextView) convertView
				.findViewById(R.id.new_softr_indr);
		holder.ratingIcon = (ImageView) convertView
				.findViewById(R.id.ic_offical);
		// The holder becomes the row tag, and the recycle path and onItemVisible read it back.
		convertView.setTag(holder);
	}

	/**
	 * 下面两个函数用于图片显示
	 */
	@Override
	public void refreshVisible() {
		int startIndex = listView.getFirstVisiblePosition();
		int lastIndex = listView.getLastVisiblePosition();
		for (int i = startIndex; i <= lastIndex; i++) {
			onItemVisible(i);
		}
	}

	/**
	 * 将当前可见的几个项的图标加载
	 */
	@Override
	public void onItemVisible(int index) {
		// The child index equals index minus the first visible position: with first 3 and index 4
		// it is child 1. Index 0 returns early and is never refreshed here.
		int loadIndex = index - 1;

		if (loadIndex < 0) {
			return;
		}
		View view = listView.getChildAt(loadIndex
				- (listView.getFirstVisiblePosition() - 1));

		if (view != null && view.getTag() != null) {
			SoftViewHolder holder = (SoftViewHolder) view.getTag();

			if (holder.overlayIcon.getTag() != null) {
				String key = "" + holder.overlayIcon.getTag();
				ImageLoader.getInstance(context).displayImageOrPlaceholder(key,
						holder.overlayIcon);
			}
		}
	}
}
