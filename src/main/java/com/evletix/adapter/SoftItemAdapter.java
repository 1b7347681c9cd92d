/*
 * Adapter for a list of apps that can be removed through MarketApi.deleteFavorites: each row shows
 * name, size and price, starts a download from its action text, removes its item from its button
 * and opens SoftInfoActivity from its left area. getView records each bound row in viewMap and
 * softIdMap, so updateStatus, fed by download events, can find the row for an app id and pass the
 * event to that row's downloadHandler. Removal runs on MyApp's executor and applies its result on
 * the main handler.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.MyCollectActivity;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoftItemAdapter extends SoftBaseAdapter {
	/**
	 * Keyed by item version. A recycled view stays under its old key too, so a lookup can return a
	 * view that now shows another item, which findHolder checks for.
	 */
	HashMap<String, View> viewMap = new HashMap<String, View>();// 显示list中的view,并和对应的接收下载状态的广播绑定
	/**
	 * Maps an item's channel to its version, so a status keyed by channel can reach the view
	 * stored under the version.
	 */
	HashMap<String, String> softIdMap = new HashMap<String, String>();
	int downloadCount = 0;
	String downloadResult;
	/**
	 * True from a remove click until its result is handled on the main thread; rows bound in that
	 * window get no remove listener.
	 */
	boolean isDownloading = false;
	View.OnClickListener clickListener;
	double ratio = 0.0;
	TextView tipText;
	RelativeLayout tipLayout;// 全部下载时的流量提示界面
	String sourceId;
	SoftItemAdapter self = this;

	public SoftItemAdapter(List<SoftItem> items, ListView listView,
			Context context, TextView tipText, RelativeLayout tipLayout,
			String sourceId) {
		super();
		this.items = items;
		this.listView = listView;
		this.tipText = tipText;
		this.context = context;
		this.sourceId = sourceId;
		this.tipLayout = tipLayout;
		this.downloadManager = SoftCache.getInstance(context);

	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int index) {
		return this.items.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void setItems(List items) {
		this.items = items;

	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		SoftViewHolder holder;
		SoftItem item = (SoftItem) getItem(index);
		// A null or non-numeric device info value gives a count of 0 instead of an exception.
		if (item.getDeviceInfo() != null) {
			try {
				downloadCount = Integer.parseInt(item.getDeviceInfo());
			} catch (Exception e) {
				downloadCount = 0;
			}
		} else {
			downloadCount = 0;
		}

		if (convertView == null) {
			holder = new SoftViewHolder();
			convertView = View.inflate(context,
					R.layout.mycollect_soft_item_layout, null);
			initHolder(holder, convertView);
		} else {
			holder = (SoftViewHolder) convertView.getTag();
			if (holder.overlayIcon.getTag() != null
					&& !(holder.overlayIcon.getTag() + "").equals(item
							.getDesc())) {
				Bitmap bitmap = ImageLoader.getInstance(context).getBitmap(
						"http://" + item.getDesc());
				if (bitmap != null) {
					holder.overlayIcon.setImageBitmap(bitmap);
				} else {
					holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
					if (item.getDesc() != null) {
						ImageLoader.getInstance(context)
								.displayImageOrPlaceholder(
										item.getDesc(),
										holder.overlayIcon);
					}
				}
			}
		}
		bindItem(item, holder, index);
		// 设置Item状态的广播接收器回调要用到的View

		viewMap.put(item.getVersion(), convertView);
		softIdMap.put(item.getChannel(), item.getVersion());

		return convertView;
	}

	// 设置holder中的View项
	public void bindItem(SoftItem item, SoftViewHolder holder, int index) {
		// Refreshes the item's status from the SoftCache instance before any view is bound.
		downloadManager.assignStatus(item);
		holder.currentItem = item;
		holder.currentItem.setVersion(item.getVersion());
		holder.infoText1.setText(item.getAppName());
		// The icon load here runs only for a fresh view with no tag yet, since getView handles
		// recycled views. The tag is then set to desc in every case, and getView and onItemVisible
		// read it as the image to show.
		if (holder.overlayIcon.getTag() == null) {
			holder.overlayIcon.setTag(item.getDesc());
			if (item.getDesc() != null) {
				ImageLoader.getInstance(context).displayImageOrPlaceholder(
						item.getDesc(), holder.overlayIcon);
			}
		}
		holder.ratingIcon.setVisibility(View.GONE);
		holder.overlayIcon.setTag(item.getDesc());
		holder.infoText2.setText((item).getSize());
		holder.infoText3.setText((item).getPrice());
		holder.actionText.setTag(item);

		// A new download listener is made on each bind so the click acts on the item now in this
		// row, with sourceId and the fixed value "1" passed through.
		DownloadClickListener clicker = new DownloadClickListener(context,
				item, sourceId, "1");
		holder.actionText.setOnClickListener(clicker);

		holder.actionText.setTag(item);

		bindState(item, holder, "");

		if (!isDownloading) {
			holder.actionButton.setOnClickListener(new RemoveClickListener(
					holder.currentItem));
		} else {
			holder.actionButton.setOnClickListener(null);
		}

		SoftInfoClickListener listener = new SoftInfoClickListener();
		listener.setArguments(item, this.sourceId, index + "");
		holder.leftLayout.setOnClickListener(listener);
	}

	// 通过findViewById获取Item中的各个View项
	public void initHolder(SoftViewHolder holder, View convertView) {
		holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.new_item_body);
		holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.new_right_rl);
		holder.overlayFrame = (FrameLayout) convertView
				.findViewById(R.id.new_left_fl);
		holder.overlayIcon = (ImageView) convertView
				.findViewById(R.id.new_soft_icon);
		holder.infoText1 = (TextView) convertView
				.findViewById(R.id.new_soft_name);
		holder.ratingIcon = (ImageView) convertView
				.findViewById(R.id.ic_offical);
		holder.infoText2 = (TextView) convertView
				.findViewById(R.id.new_soft_size);
		holder.infoText3 = (TextView) convertView
				.findViewById(R.id.new_soft_downloadnum);
		holder.actionButton = (Button) convertView
				.findViewById(R.id.cancel_rl);
		holder.mainProgress = (ProgressBar) convertView
				.findViewById(R.id.new_download_progress);
		holder.actionText = (TextView) convertView.findViewById(R.id.new_pog_btn);
		convertView.setTag(holder);
	}

	/**
	 * Looks up softId as a version first, then as a channel through softIdMap. A holder is
	 * returned only when its current item still has softId as its version or channel; otherwise
	 * the result is null.
	 */
	private SoftViewHolder findHolder(String softId) {
		View tmpView = viewMap.get(softId);

		if (tmpView == null) {
			String beautifulId = softIdMap.get(softId);
			if (beautifulId != null) {
				tmpView = viewMap.get(beautifulId);
			}
		}

		if (tmpView != null) {
			SoftViewHolder holder = (SoftViewHolder) tmpView.getTag();
			if (holder != null && (holder.currentItem.getVersion().equals(softId) || holder.currentItem.getChannel().equals(softId))) {
				return holder;
			}
		}
		return null;
	}

	@Override
	public void updateStatus(String action, String softId, int process) {
		if (viewMap.size() == 0) {
			return;
		}
		SoftViewHolder holder = findHolder(softId);
		if (holder != null && (holder.currentItem.getVersion().equals(softId) || holder.currentItem.getChannel().equals(softId))) {
			// The event travels as a message with softId, status and process under what
			// MODE_FIRST, so the row's own handler applies it.
			Message message = new Message();
			Bundle bundle = new Bundle();
			Logger.logDebug("downloadNotifyL softId="+softId);
			bundle.putString("softId", softId);
			bundle.putString("status", action);
			bundle.putInt("process", process);
			message.setData(bundle);

			message.what = MarketApi.MODE_FIRST;
			holder.downloadHandler.sendMessage(message);

			// For actions "5" and "4" the tip is recalculated from all items: a total of "0" hides
			// it, and any other value is shown after the oncedownloadneed text.
			if ("5".equals(action) || "4".equals(action)) {
				String totalSize = AppUtils.sumDownloadSizeMb(items, context);
				if ("0".equals(totalSize)) {
					tipLayout.setVisibility(View.GONE);
				} else {
					tipLayout.setVisibility(View.VISIBLE);
					tipText.setText(MyApp.getInstance().getResources()
							.getString(R.string.oncedownloadneed) + totalSize);
				}
			}

		}
	}

	// 刷新当前显示Item的图标
	@Override
	public void refreshVisible() {
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		for (int i = start; i <= end; i++) {
			onItemVisible(i);
		}

	}

	// 刷新一个Item的图标
	@Override
	public void onItemVisible(int index) {
		// The decrement and the offset cancel out, so row is the original index minus the first
		// visible position. With first visible 3, index 3 becomes 2 and row is 2 - 2 = 0, the
		// first child. Index 0 is skipped.
		index--;
		if (index >= 0) {
			int row = index - (listView.getFirstVisiblePosition() - 1);
			View itemView = listView.getChildAt(row);
			if (null != itemView) {
				if (itemView.getTag() != null) {
					SoftViewHolder holder = (SoftViewHolder) itemView.getTag();
					if (holder.overlayIcon.getTag() != null) {
						String imageUrl = holder.overlayIcon.getTag() + "";
						ImageLoader.getInstance(context).displayImageOrPlaceholder(
								imageUrl, holder.overlayIcon);
					}
				}
			}
		}

	}

	private class RemoveClickListener implements View.OnClickListener {
		private SoftItem item;
		String tag;

		public RemoveClickListener(SoftItem item) {
			this.item = item;
		}

		@Override
		public void onClick(final View button) {
			isDownloading = true;
			// The delete call runs on MyApp's executor; its result is read, and items and views
			// are changed, only in the runnable posted to the main thread.
			MyApp.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					List<SoftItem> selectedItems = new ArrayList<SoftItem>();
					selectedItems.add(item);

					try {
						downloadResult = MarketApi.getInstance(context)
								.deleteFavorites(context, selectedItems);
						MyApp.getInstance().mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// A result starting with "1" counts as success, and its first two
								// characters are dropped before the rest is shown, so "1:ok" shows
								// "ok". Any other result shows a fixed failure toast.
								if (downloadResult.startsWith("1")) {
									downloadResult = downloadResult.substring(2);
									AppUtils.showToast(context, downloadResult);
									items.remove(item);
									// Removing the last item hands control to
									// MyCollectActivity.initFragment, so context must be that
									// activity here or the cast throws ClassCastException.
									if (items.size() > 0) {
										String totalSize = AppUtils
												.sumDownloadSizeMb(items,
														context);
										if ("0".equals(totalSize)) {
											tipLayout
													.setVisibility(View.GONE);
										} else {
											tipLayout
													.setVisibility(View.VISIBLE);
											tipText.setText(MyApp
													.getInstance()
													.getResources()
													.getString(
															R.string.oncedownloadneed)
													+ totalSize);
										}
									} else {
										((MyCollectActivity) context)
												.initFragment();
									}
									notifyDataSetChanged();
								} else {
									AppUtils.showToast(context, "操作失败");
								}
								isDownloading = false;
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						MyApp.getInstance().mainHandler.post(new Runnable() {
							@Override
							public void run() {
								AppUtils.showToast(context, "操作失败");
								isDownloading = false;
								notifyDataSetChanged();
							}
						});
					}
				}
			});
		}
	}

	public class SoftInfoClickListener implements View.OnClickListener {
		private SoftItem item;
		private String sequenceId;
		private String position;

		/**
		 * setArguments must be called before the listener is attached; onClick sends whatever
		 * item, sequence id and position it holds.
		 */
		public void setArguments(SoftItem item, String sequenceId,
				String position) {
			this.item = item;
			this.sequenceId = sequenceId;
			this.position = position;

		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, SoftInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("softItem", item);
			bundle.putString("sequenceId", sequenceId);
			bundle.putString("position", position);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}
}
