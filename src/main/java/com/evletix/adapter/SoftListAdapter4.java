/*
 * Shows search-result SoftItems with an icon, an optional rating badge, a name, a size and a
 * price, plus an action text wired to DownloadClickListener. Tapping the left area opens
 * SoftInfoActivity. Each getView records the row view under version plus channel, and maps channel
 * to version, so updateStatus can find a visible row from a download id and post progress to that
 * holder's downloadHandler. Icon and badge images are reloaded on a recycled row only when its
 * image tags differ from the item's addresses. sourcePage and extraTag are static, so the most
 * recently built adapter sets them for every instance.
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

/***
 *搜索结果软件列表展示
 *
 */
public class SoftListAdapter4 extends SoftBaseAdapter{
	public static String sourcePage;
	/**
	 * Entries are overwritten but never removed, so a key can point at a view that now shows
	 * another item; findHolder checks for this.
	 */
	HashMap<String, View> viewsByKey = new HashMap<String, View>();
	/**
	 * Maps channel to version.
	 */
	HashMap<String, String> keyToSoftId = new HashMap<String, String>();
	/**
	 * The four-argument constructor overwrites this for all instances; the three-argument one
	 * leaves the previous value.
	 */
	private static String extraTag = "";

	public SoftListAdapter4(Context context, List items, String sourcePage) {
		this.context = context;
		this.items = items;
		this.downloadManager = SoftCache.getInstance(this.context);
		SoftListAdapter4.sourcePage = sourcePage;
	}
	
	public SoftListAdapter4(Context context, List items, String sourcePage, String extra) {
		this.context = context;
		this.items = items;
		this.downloadManager = SoftCache.getInstance(this.context);
		SoftListAdapter4.sourcePage = sourcePage;
		this.extraTag = extra;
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
	public void setItems(List items) {
		this.items = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final SoftItem item = (SoftItem) getItem(position);
		SoftViewHolder holder;
		if (convertView == null) {
			holder = new SoftViewHolder();
			convertView = View.inflate(context, R.layout.search_soft_item_layout, null);
			initHolder(holder, convertView);
		} else {
			holder = (SoftViewHolder) convertView.getTag();
			if (holder.overlayIcon.getTag() != null
					&& !("" + holder.overlayIcon.getTag()).equals(item.getDesc())) {
				Bitmap bitMap = ImageLoader.getInstance(context).getBitmap("http://" + item.getDesc());
				// 先从缓存中取，如果有，直接放入，不再启动线程去下载
				if (bitMap != null) {
					holder.overlayIcon.setImageBitmap(bitMap);
				} else {
					holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
					ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getDesc(), holder.overlayIcon);
				}
				holder.overlayIcon.setTag(item.getDesc());
			}
			// The rating badge is loaded only when the item has a note; without a note the old
			// badge and tag are cleared.
			if (holder.ratingIcon.getTag() != null && item.getNote() != null) {
				if (!("" + holder.ratingIcon.getTag()).equals(item.getNote())) {
					Bitmap bitMap = ImageLoader.getInstance(context).getBitmap("http://" + item.getNote());
					// 先从缓存中取，如果有，直接放入，不再启动线程去下载
					if (bitMap != null) {
						holder.ratingIcon.setImageBitmap(bitMap);
					} else {
						holder.ratingIcon.setImageResource(R.drawable.transparent);
						ImageLoader.getInstance(context).displayImageAsync(item.getNote(), holder.ratingIcon);
					}
				} else {
					// When the tag already matches the note, the badge is still blanked and
					// reloaded asynchronously.
					holder.ratingIcon.setImageResource(R.drawable.transparent);
					ImageLoader.getInstance(context).displayImageAsync(item.getNote(), holder.ratingIcon);
				}
				holder.ratingIcon.setTag(item.getNote());
			} else if (holder.ratingIcon.getTag() != null) {
				holder.ratingIcon.setImageResource(R.drawable.transparent);
				holder.ratingIcon.setTag(null);
			}
		}
		bindSoftItem(item, holder, position);
		Logger.logDebug("seagb", item.getVersion() + "  " + ((SoftViewHolder) (convertView.getTag())).currentItem.getVersion());
		// For example, version "12" and channel "7" give the key "127", which updateStatus later
		// expects as its softId.
		viewsByKey.put(item.getVersion() + item.getChannel(), convertView);
		keyToSoftId.put(item.getChannel(), item.getVersion());
		return convertView;
	}

	public void bindSoftItem(final SoftItem item, final SoftViewHolder holder, int position) {
		// The SoftCache instance assigns the item's status before the row is filled and bindState
		// runs.
		downloadManager.assignStatus(item);
		holder.currentItem = item;
		holder.infoText1.setText(item.getAppName());
		holder.versionText.setText(item.getFlag());
		// Only a fresh row with no tag loads here; recycled rows were handled in getView.
		if (holder.overlayIcon.getTag() == null) {
			holder.overlayIcon.setTag(item.getDesc());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(item.getDesc(), holder.overlayIcon);
		}
		holder.infoText2.setText(item.getSize());
		holder.infoText3.setText(item.getPrice());
		// A new listener is made on every bind, so a recycled row acts on the item it now shows.
		DownloadClickListener clickListener = new DownloadClickListener(context, item, sourcePage, "1");
		holder.actionText.setOnClickListener(clickListener);
		holder.actionText.setTag(item);
		if (holder.ratingIcon.getTag() == null && item.getNote() != null) {
			holder.ratingIcon.setImageResource(R.drawable.transparent);
			holder.ratingIcon.setTag(item.getNote());
			ImageLoader.getInstance(context).displayImageAsync(item.getNote(), holder.ratingIcon);
		}
		SoftDetailClickListener softDetailClickListener = new SoftDetailClickListener();
		softDetailClickListener.setArguments(item, sourcePage, (""+position));
		holder.leftLayout.setOnClickListener(softDetailClickListener);
		bindState(item, holder, extraTag);
	}

	private SoftViewHolder findHolder(String softId) {
		// A softId that isn't a view key is treated as a channel: it is mapped to a version, and
		// that version is looked up as a key.
		View softView = viewsByKey.get(softId);

		if (softView == null) {
			String realId = keyToSoftId.get(softId);
			if (realId != null) {
				softView = viewsByKey.get(realId);
			}
		}

		if (softView != null) {
			SoftViewHolder holder = (SoftViewHolder) softView.getTag();
			// The holder is accepted only if its current item still matches softId by version, by
			// channel, or by both combined, since its view may have been recycled.
			if (holder != null && (holder.currentItem.getVersion().equals(softId)
					|| holder.currentItem.getChannel().equals(softId)
					|| (holder.currentItem.getVersion() + holder.currentItem.getChannel()).equals(softId))) {
				return holder;
			}
		}
		return null;
	}

	@Override
	public void updateStatus(String status, String softId, int downloadProcess) {
		if (viewsByKey.size() != 0) {
			SoftViewHolder holder = findHolder(softId);
			// Only the combined key passes here. For example, softId "127" matches a holder with
			// version "12" and channel "7", but "12" alone does not.
			if (holder != null && (holder.currentItem.getVersion() + holder.currentItem.getChannel()).equals(softId)) {
				Message msg = new Message();
				Bundle data = new Bundle();
				Logger.logDebug("downloadNotifyL softId=" + softId);
				data.putString("softId", softId);
				data.putString("status", status);
				data.putInt("process", downloadProcess);
				msg.setData(data);
				msg.what = MarketApi.MODE_FIRST;
				// The bundle carries softId, status and process, and what is set to
				// MarketApi.MODE_FIRST.
				holder.downloadHandler.sendMessage(msg);
			}

		}
	}

	public void initHolder(SoftViewHolder holder, View convertView) {
		holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.new_item_body);
		holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.new_right_rl);
		holder.overlayFrame = (FrameLayout) convertView.findViewById(R.id.new_left_fl);
		holder.overlayIcon = (ImageView) convertView.findViewById(R.id.new_soft_icon);
		holder.ratingIcon = (ImageView) convertView.findViewById(R.id.ic_offical);
		holder.infoText1 = (TextView) convertView.findViewById(R.id.new_soft_name);
		holder.infoText2 = (TextView) convertView.findViewById(R.id.new_soft_size);
		holder.infoText3 = (TextView) convertView.findViewById(R.id.new_soft_downloadnum);
		holder.mainProgress = (ProgressBar) convertView.findViewById(R.id.new_download_progress);
		holder.actionText = (TextView) convertView.findViewById(R.id.new_pog_btn);
		holder.versionText = (TextView) convertView.findViewById(R.id.new_softr_indr);
		convertView.setTag(holder);

	}

	@Override
	public void refreshVisible() {
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();

		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			this.onItemVisible(i);
		}
	}

	@Override
	public void onItemVisible(int position) {
		// The two -1 offsets cancel, giving position minus the first visible position, with
		// position 0 skipped. For example, with first visible 5 and position 7: 6 - 4 = 2, so
		// child index 2 is used.
		int realPosition = position - 1;
		if (realPosition < 0) {
			return;
		}
		realPosition = realPosition - (listView.getFirstVisiblePosition() - 1);
		View view = listView.getChildAt(realPosition);
		if (view != null) {
			Object obj = view.getTag();
			if (obj != null && obj instanceof SoftViewHolder) {
				SoftViewHolder holder = (SoftViewHolder) obj;
				if (holder.overlayIcon.getTag() != null) {
					// Reloads from the address kept in the icon's tag.
					String url = "" + holder.overlayIcon.getTag();
					ImageLoader.getInstance(context).displayImageOrPlaceholder(url, holder.overlayIcon);
				}
			}
		}
	}
	
	public class SoftDetailClickListener implements View.OnClickListener {
		private SoftItem softItem;
		private String sequence;
		private String position;
		
		/**
		 * The second argument is stored in position and the third in sequence. The row index text
		 * therefore becomes sequenceId with "2" appended, so row 3 sends "32", while sourcePage is
		 * sent as position.
		 */
		public void setArguments(SoftItem softItem, String source, String position) {
			this.softItem = softItem;
			this.sequence = position;
			this.position = source;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, SoftInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("softItem", softItem);
			bundle.putString("sequenceId", sequence+"2");
			bundle.putString("position", position);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

}
