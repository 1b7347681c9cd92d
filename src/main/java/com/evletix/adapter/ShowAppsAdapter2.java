/*
 * Lists SoftItem entries, each row showing the app icon, the name, a file-path and
 * installed-version line, and a cancel action. Icons load from the item's desc URL when it is
 * non-empty, and otherwise from ImageLoader's cached image under the channel. The icon view's tag
 * records which key was used, so recycled rows and onItemVisible know what to load. Tapping the
 * action removes the item from this list, clears its IGNORE_ preference and moves it from MyApp's
 * pendingItems to installedItems; once the list is empty, the list container is swapped for the
 * empty view.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.PreferenceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowAppsAdapter2 extends SoftBaseAdapter {

	View.OnClickListener itemClickListener;
	/**
	 * Read by findHolder: a key is looked up here first, then again through its alias in
	 * keyAliases.
	 */
	HashMap<String, View> viewsByKey = new HashMap<String, View>();
	HashMap<String, String> keyAliases = new HashMap<String, String>();

	TextView emptyView;
	RelativeLayout listContainer;

	/**
	 * Snapshot of SoftCache's installed apps, keyed by channel and taken once in the constructor;
	 * bindItem reads the installed version from it.
	 */
	Map<String, SoftItem> installedApps;

	public ShowAppsAdapter2(Context cxt, List<SoftItem> itemsList, TextView empty,
			RelativeLayout listViewContainer) {

		items = itemsList;
		context = cxt;
		emptyView = empty;
		listContainer = listViewContainer;

		installedApps = SoftCache.getInstance(MyApp.getInstance())
				.getSoftItems();

	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public void setItems(List list) {
		items = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final SoftItem tempInfo = (SoftItem) getItem(position);
		SoftViewHolder holder;
		if (convertView == null) {
			holder = new SoftViewHolder();
			convertView = View.inflate(context, R.layout.showapps_list_item, null);
			initHolder(holder, convertView);

		} else {
			holder = (SoftViewHolder) convertView.getTag();
			// A recycled row normally carries an icon tag from bindItem, and the checks below
			// choose between reusing a bitmap and reloading.
			if (holder.overlayIcon.getTag() != null) {
				if (tempInfo.getDesc() != null
						&& !"".equals(tempInfo.getDesc())) {
					// When the previous desc URL differs, a bitmap ImageLoader already holds is
					// shown at once; otherwise the placeholder is shown while the URL loads.
					if (!(holder.overlayIcon.getTag() + "").equals(tempInfo
							.getDesc())) {
						Bitmap bitmap = ImageLoader.getInstance(context)
								.getBitmap(tempInfo.getDesc());
						if (bitmap != null) {
							holder.overlayIcon.setImageBitmap(bitmap);
						} else {
							holder.overlayIcon
									.setImageResource(R.drawable.list_icon_shape);
							holder.overlayIcon.setTag(tempInfo.getDesc());
							ImageLoader.getInstance(context)
									.displayImageOrPlaceholder(
											tempInfo.getDesc(),
											holder.overlayIcon);
						}
					} else {
						// Even when the URL is the same as before, the icon is reset to the
						// placeholder and ImageLoader is asked to display it again.
						holder.overlayIcon
								.setImageResource(R.drawable.list_icon_shape);
						holder.overlayIcon.setTag(tempInfo.getDesc());
						ImageLoader.getInstance(context)
								.displayImageOrPlaceholder(tempInfo.getDesc(),
										holder.overlayIcon);
					}

				} else {
					// Without a desc URL, the icon comes from the cache under the channel.
					ImageLoader.getInstance(context).showCachedImage(
							tempInfo.getChannel(), holder.overlayIcon);
					holder.overlayIcon.setTag(tempInfo.getChannel());
				}
			}

		}

		bindItem(tempInfo, holder, position);

		return convertView;
	}

	public void bindItem(SoftItem item, SoftViewHolder holder, int position) {
		holder.currentItem = item;

		// A null tag means a freshly inflated row, which gets its first icon load here.
		if (holder.overlayIcon.getTag() == null) {
			if (item.getDesc() != null && !"".equals(item.getDesc())) {
				holder.overlayIcon.setImageResource(R.drawable.list_icon_shape);
				holder.overlayIcon.setTag(item.getDesc());
				if (item.getDesc() != null) {
					ImageLoader.getInstance(context).displayImageOrPlaceholder(
							item.getDesc(), holder.overlayIcon);
				}
			} else {

				ImageLoader.getInstance(context).showCachedImage(
						item.getChannel(), holder.overlayIcon);
				holder.overlayIcon.setTag(item.getChannel());

			}
		}

		holder.infoText1.setText(holder.currentItem.getAppName());
		// infoText4 is shown only for items whose isEnabled returns false.
		if (!holder.currentItem.isEnabled())
			holder.infoText4.setVisibility(View.VISIBLE);
		else
			holder.infoText4.setVisibility(View.GONE);

		// The icon tag is set at the end of binding to the desc URL when present, else the
		// channel, so later tag comparisons see the key the icon was loaded from.
		if (holder.currentItem.getDesc() != null
				&& !"".equals(holder.currentItem.getDesc())) {
			holder.overlayIcon.setTag(holder.currentItem.getDesc());
		} else {
			holder.overlayIcon.setTag(holder.currentItem.getChannel());
		}
		holder.actionText.setText("取消");

		// A new listener per bind ties the action to the item now in this row.
		RemoveItemListener listener = new RemoveItemListener();
		listener.bind(item, holder.actionText);
		holder.actionText.setOnClickListener(listener);
		holder.actionText.setTag(item);
		// Progress is fixed at full, with no secondary progress, for every row.
		holder.mainProgress.setProgress(100);
		holder.mainProgress.setSecondaryProgress(0);

		SoftItem temp = installedApps.get(item.getChannel());
		String version = null;
		if (temp != null) {
			version = temp.getUpdateInfo();
		}
		if (version != null && version.length() > 6) {
			version = version.substring(0, 6) + "...";
		}
		String current = MyApp.getInstance().getResources()
				.getString(R.string.current)
				+ version;
		// The shown text is the item's file path, a CRLF, then the current-version label followed
		// by the version.
		current = holder.currentItem.getFilePath() + "\r\n" + current;
		holder.infoText2.setText(current);

	}

	/**
	 * Removes its bound item from the list; bind must be called before the listener can be
	 * clicked.
	 */
	public class RemoveItemListener implements android.view.View.OnClickListener {

		private SoftItem item;
		private TextView view;
		private String position;
		private String key;

		public void bind(SoftItem item, TextView view) {
			this.item = item;
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			// Detaching itself first keeps a second tap from removing the item again before the
			// row is rebound.
			view.setOnClickListener(null);

			items.remove(item);
			PreferenceHelper.getInstance(context).removeValue(
					"IGNORE_" + item.getChannel());
			MyApp.getInstance().pendingItems.remove(item);
			MyApp.getInstance().installedItems.add(item);
			ShowAppsAdapter2.this.notifyDataSetChanged();
			// When the last item is removed, the list container is hidden and the empty-text view
			// is shown in its place.
			if (items.size() <= 0) {
				listContainer.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Returns the holder only if the view found is still bound to an item whose version or channel
	 * equals the key, because a recycled view may now show a different item; otherwise returns
	 * null.
	 */
	private SoftViewHolder findHolder(String key) {
		View view = viewsByKey.get(key);
		if (view == null) {
			String miniKey = keyAliases.get(key);
			view = viewsByKey.get(miniKey);
		}

		if (view != null) {
			SoftViewHolder viewHolder = (SoftViewHolder) view.getTag();
			if (viewHolder != null
					&& (viewHolder.currentItem.getVersion().equals(key) || viewHolder.currentItem
							.getChannel().equals(key))) {
				return viewHolder;
			}
		}
		return null;
	}

	/**
	 * Hides the thumbnail, the download-count text and three option rows once per inflated view;
	 * bindItem never shows them again.
	 */
	public void initHolder(SoftViewHolder holder, View arg1) {
		holder.leftLayout = (RelativeLayout) arg1
				.findViewById(R.id.new_item_body);
		holder.rightLayout = (RelativeLayout) arg1
				.findViewById(R.id.new_right_rl);
		holder.overlayFrame = (FrameLayout) arg1
				.findViewById(R.id.new_left_fl);
		holder.overlayIcon = (ImageView) arg1.findViewById(R.id.new_soft_icon);
		holder.infoText1 = (TextView) arg1.findViewById(R.id.new_soft_name);
		holder.infoText2 = (TextView) arg1.findViewById(R.id.new_soft_size);
		holder.infoText3 = (TextView) arg1
				.findViewById(R.id.new_soft_downloadnum);
		holder.mainProgress = (ProgressBar) arg1
				.findViewById(R.id.new_download_progress);
		holder.actionText = (TextView) arg1.findViewById(R.id.new_pog_btn);
		holder.infoText4 = (TextView) arg1.findViewById(R.id.signdiftip);
		holder.thumbnail = (ImageView) arg1.findViewById(R.id.show_selector);
		holder.thumbnail.setVisibility(View.GONE);
		holder.infoText3.setVisibility(View.GONE);

		holder.optionsLayout = (LinearLayout) arg1
				.findViewById(R.id.showapps_opts);

		holder.rowFive = (LinearLayout) arg1
				.findViewById(R.id.showapps_opt_zero);
		holder.rowFive.setVisibility(View.GONE);
		holder.rowSix = (LinearLayout) arg1
				.findViewById(R.id.showapps_opt_three);
		holder.rowSix.setVisibility(View.GONE);
		holder.rowSeven = (LinearLayout) arg1
				.findViewById(R.id.showapps_opt_four);
		holder.rowSeven.setVisibility(View.GONE);

		arg1.setTag(holder);
	}

	/**
	 * Opens SoftInfoActivity for the bound item, passing the position string exactly as it was
	 * given to bind.
	 */
	public class OpenSoftInfoListener implements
			android.view.View.OnClickListener {

		private SoftItem item;
		private String position;
		private String key;

		public void bind(SoftItem item, String position) {
			this.item = item;
			this.position = position;
			this.key = position;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(context, SoftInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("softItem", item);
			bundle.putString("position", position);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}

	}

	/**
	 * Calls onItemVisible for every visible position, from first to last inclusive.
	 */
	@Override
	public void refreshVisible() {

		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		for (int i = start; i <= end; i++) {
			onItemVisible(i);
		}
	}

	@Override
	public void onItemVisible(int position) {

		// Position 0 is skipped. The child index is (position - 1) - (first - 1), which is the
		// position minus the first visible position; for example, position 5 with first visible 3
		// gives child 2.
		if (position - 1 >= 0) {
			// Convert the adapter position to the index of the visible child
			final View tempView = listView.getChildAt((position - 1)
					- (listView.getFirstVisiblePosition() - 1));
			if (tempView != null && tempView.getTag() != null) {
				SoftViewHolder holder = (SoftViewHolder) tempView.getTag();

				// Redisplays from whichever key the tag holds: the desc URL or the channel set in
				// bindItem.
				if (holder.overlayIcon.getTag() != null) {
					String icon = holder.overlayIcon.getTag() + "";
					ImageLoader.getInstance(context).displayImageOrPlaceholder(
							icon, holder.overlayIcon);
				}
			}
		}

	}
}
