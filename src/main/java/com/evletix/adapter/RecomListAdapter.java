/*
 * Shows recommended apps as checkable rows and keeps each app's check state in checkedStates,
 * keyed by SoftItem version, as "1" or "0". Because the state lives in that map, it survives row
 * recycling. bindItem swaps in a new checkbox listener and then restores the stored state, and
 * each change rewrites summaryView with text built by getSelectedNames. getSelectedCount starts a
 * download for each checked version still found in items, and hasChecked reports whether any
 * stored flag is "1". Only items that have been bound at least once have an entry in the map.
 */
package com.evletix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class RecomListAdapter extends BaseAdapter {

	private List<AppInfo> items;
	private Context context;
	private TextView summaryView;
	/**
	 * Items that share a version share one entry, so checking one checks them all.
	 */
	private Map<String, String> checkedStates = new HashMap<String, String>();
	boolean hasSelection = false;

	public RecomListAdapter(Context context, List<AppInfo> items, TextView summaryView) {
		this.items = items;
		this.context = context;
		this.summaryView = summaryView;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final AppInfo appInfo = (AppInfo) getItem(position);
		RecomViewHolder recomViewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.recomlist_item_layout, null);
			recomViewHolder = new RecomViewHolder();
			initHolder(recomViewHolder, convertView);
		} else {
			recomViewHolder = (RecomViewHolder) convertView.getTag();
			if (recomViewHolder.icon.getTag() != null && !("" + recomViewHolder.icon.getTag()).equals(appInfo.getSoftItem().getDesc())) {

				Bitmap bitMap = ImageLoader.getInstance(context).getBitmap("http://" + appInfo.getSoftItem().getDesc());
				if (bitMap != null) {
					recomViewHolder.icon.setImageBitmap(bitMap);
				} else {
					recomViewHolder.icon.setImageResource(R.drawable.list_icon_shape);
					recomViewHolder.icon.setTag(appInfo.getSoftItem().getDesc());
					ImageLoader.getInstance(context).displayImageOrPlaceholder(appInfo.getSoftItem().getDesc(), recomViewHolder.icon);
				}
			}
		}
		bindItem(appInfo, recomViewHolder);
		return convertView;
	}

	class RecomViewHolder {

		AppInfo appInfo;
		ImageView icon;
		CheckBox checkBox;
		TextView name;
		TextView size;
	}

	private void bindItem(final AppInfo appInfo, final RecomViewHolder viewHolder) {
		viewHolder.appInfo = appInfo;

		// Only a freshly inflated row has no icon tag, so this load runs on first use; reused rows
		// are handled in getView.
		if (viewHolder.icon.getTag() == null) {
			viewHolder.icon.setImageResource(R.drawable.list_icon_shape);
			viewHolder.icon.setTag(appInfo.getSoftItem().getDesc());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(appInfo.getSoftItem().getDesc(), viewHolder.icon);
		}
		// The tag is always reset to this item, so the next recycle compares against it.
		viewHolder.icon.setTag(appInfo.getSoftItem().getDesc());

		// The listener is swapped before setChecked so a state change records this item,
		// not the row's previous one, and updates the summary text.
		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedStates.put(appInfo.getSoftItem().getVersion(), isChecked ? "1" : "0");
				//如果改动了复选框，刷新下下载按钮显示字段
				String downloadStr = String.format(context.getResources().getString(R.string
						.recom_list_oncedown), getSelectedNames());
				summaryView.setText(downloadStr);
			}
		});
		// Every bind restores the stored state; an item seen for the first time starts checked.
		String version = appInfo.getSoftItem().getVersion();
		// get returns null for an unseen version, and !"0".equals(null) is true. As a result, a
		// new item defaults to checked, while a stored "0" gives false.
		boolean checked = !"0".equals(checkedStates.get(version));
		// Writing the default back matters because getSelectedCount, hasChecked and
		// getSelectedNames read only the map.
		checkedStates.put(version, checked ? "1" : "0");
		// If this changes the box's state, the new listener fires for this item and refreshes the
		// summary.
		viewHolder.checkBox.setChecked(checked);

		viewHolder.name.setText(appInfo.getSoftItem().getAppName());
		viewHolder.size.setText(appInfo.getSoftItem().getSize());
	}

	private void initHolder(final RecomViewHolder holder, View convertView) {
		holder.icon = (ImageView) convertView.findViewById(R.id.recom_iv);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.recom_cb);
		holder.name = (TextView) convertView.findViewById(R.id.recom_tvname);
		holder.size = (TextView) convertView.findViewById(R.id.recom_tvsize);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row toggles the box, which goes through the same
				// listener, so the map and the summary both update.
				holder.checkBox.setChecked(!holder.checkBox.isChecked());
			}
		});
		convertView.setTag(holder);
	}

	// 对仍处于勾选状态的软件逐个开始下载，返回开始下载的个数
	public int getSelectedCount() {
		int selected = 0;
		// Despite the name, this starts a download for each entry marked "1" whose item is still
		// in the list, and returns how many were started.
		if (checkedStates == null || checkedStates.size() <= 0) {
			return selected;
		}
		// HashMap order, so downloads start in no fixed order.
		for (Entry<String, String> entry : checkedStates.entrySet()) {
			if ("1".equals(entry.getValue())) {
				// The item is looked up by version because a holder may now show another item after
				// recycling.
				AppInfo info = findItem(entry.getKey());
				// A version whose item has left the list is skipped and not counted.
				if (info != null) {
					DownloadManager.getInstance(context).startDownload(info.getSoftItem(), "", "1");
					selected++;
				}
			}
		}

		return selected;
	}

	private AppInfo findItem(String version) {
		for (AppInfo info : items) {
			// Returns the first item with a matching version; a null version matches nothing.
			if (version != null && version.equals(info.getSoftItem().getVersion())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Reads only the stored flags, as getSelectedCount does.
	 */
	public boolean hasChecked() {
		for (Entry<String, String> entry : checkedStates.entrySet()) {
			if (entry.getValue().equals("1")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 根据勾选的软件生成用于单次下载按钮文案的内容
	 */
	public String getSelectedNames() {
		List<SoftItem> list = new ArrayList<SoftItem>();
		// With no entries, an empty list is still passed, so the summary text always comes from
		// AppUtils.sumUpdateSizeMb.
		if (checkedStates == null || checkedStates.size() <= 0) {
			return AppUtils.sumUpdateSizeMb(list, context);
		}
		for (Entry<String, String> entry : checkedStates.entrySet()) {
			if ("1".equals(entry.getValue())) {
				AppInfo info = findItem(entry.getKey());
				if (info != null) {
					list.add(info.getSoftItem());
				}
			}
		}

		return AppUtils.sumUpdateSizeMb(list, context);
	}
}
