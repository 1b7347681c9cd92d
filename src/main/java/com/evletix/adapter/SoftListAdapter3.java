/*
 * Lists SoftItem rows, each with a name, an icon looked up by the item's channel, version and size
 * lines, and an uninstall button that passes the item's channel to AppUtils.uninstallApp.
 * removeItem drops a row once SoftCache no longer holds that package. isPositionVisible reports
 * whether a position lies in or after the lower half of the visible range.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoftListAdapter3 extends BaseAdapter {
	/**
	 * Replaced wholesale by setItems, which takes a raw List, so elements must be SoftItem or the
	 * cast in getView fails.
	 */
	private List<SoftItem> items = new ArrayList<SoftItem>();
	private Context context;
	private ListView listView;
	private LayoutInflater inflater;
	HashMap<String, View> viewCache = new HashMap<String, View>();

	public SoftListAdapter3(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List items) {
		this.items = items;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SoftItem item = (SoftItem) getItem(position);
		ViewHolder viewHolder;
		// Fresh views get a new holder stored in their tag, and recycled views reuse it; bindItem
		// then overwrites every field it shows.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.showapps_list_item, null);
			initHolder(viewHolder, convertView);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		bindItem(item, viewHolder, position);
		return convertView;
	}

	public void initHolder(ViewHolder holder, View convertView) {
		holder.itemBody = (RelativeLayout) convertView.findViewById(R.id.new_item_body);
		holder.middleLayout = (RelativeLayout)convertView.findViewById(R.id.new_middle_rl);
		holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.new_right_rl);
		holder.leftLayout = (FrameLayout)convertView.findViewById(R.id.new_left_fl);
		holder.softIcon = (ImageView) convertView.findViewById(R.id.new_soft_icon);
		holder.softName = (TextView) convertView.findViewById(R.id.new_soft_name);
		holder.softSize = (TextView) convertView.findViewById(R.id.new_soft_size);
		holder.downloadNum = (TextView) convertView.findViewById(R.id.new_soft_downloadnum);
		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.new_download_progress);
		holder.pogButton = (TextView)convertView.findViewById(R.id.new_pog_btn);
		holder.selectorIcon = (ImageView)convertView.findViewById(R.id.show_selector);
		holder.selectorIcon.setVisibility(View.VISIBLE);
		convertView.setTag(holder);

	}

	public void bindItem(final SoftItem item, ViewHolder holder,
			int position) {
	
		holder.softItem = item;
		// initHolder shows the selector, but this line hides it on every bind, so bound rows never
		// show it.
		holder.selectorIcon.setVisibility(View.GONE);
		if (item == null) {
			System.out.println();
		}
		if (item.getAppName() == null) {
			System.out.println();
		}
		holder.softName.setText(item.getAppName());

		// The icon comes from the image cache keyed by channel, and the tag records that key.
		ImageLoader.getInstance(context).showCachedImage(item.getChannel(),
				holder.softIcon);
		holder.softIcon.setTag(item.getChannel());
		
		holder.pogButton.setText(MyApp.getInstance().getResources().getString(R.string.zm_down_uninstall));
		holder.progressBar.setProgress(100);
		holder.pogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The item is captured when the row is bound, so the click acts on the item shown
				// at that moment.
				AppUtils.uninstallApp(context, item.getChannel());
			}
		});
		holder.softName.setText(item.getAppName());
		
		String updateInfo = item.getUpdateInfo();
		
		// The version line is the label plus updateInfo; the size line joins the label, a
		// full-width colon and the size.
		holder.softSize.setText(MyApp.getInstance().getResources().getString(R.string.soft_info_version)+updateInfo);
		
		holder.downloadNum.setText(MyApp.getInstance().getResources().getString(R.string.soft_info_bytes)+ "：" +item.getSize());
	}

	/**
	 * Splits the visible range at its middle. Example: with first 10 and last 19, the offset is 10
	 * + 10 / 2 = 15, so positions 15 and above give true, including any past last, and lower ones
	 * give false. When first equals last the result is always false.
	 */
	public boolean isPositionVisible(int position) {
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		if (first == last) {
			return false;
		}
		int offset = first + (last - first + 1) / 2;
		if (offset > position) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Removes the first item matching the package only when SoftCache no longer contains that
	 * package and the item is in this list, then redraws. Otherwise the list is unchanged.
	 */
	public void removeItem(String packageName) {
		SoftCache.getInstance(context);
		boolean contains = SoftCache.containsSoftItem(packageName);
		SoftItem si = AppUtils.findSoftItemByPackage(packageName, this.items);
		if (!contains && si != null) {
			items.remove(si);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the row's view references; softItem records the item last bound to the row.
	 */
	class ViewHolder {
		public RelativeLayout itemBody;
		public RelativeLayout middleLayout;
		public RelativeLayout rightLayout;
		public FrameLayout leftLayout;
		public ImageView softIcon;
		public TextView softName;
		public TextView softSize;
		public TextView downloadNum;
		public ProgressBar progressBar;
		public TextView pogButton;
		public ImageView selectorIcon;
		SoftItem softItem;
	}
}
