/*
 * Builds search-result rows, each showing four keyword entries from groups.get(position) and one
 * main entry from mainEntries.get(position). The main entry's icon is loaded by its channel value.
 * Even positions use one layout and odd positions another, and only the odd layout's three divider
 * views are looked up. Every click goes to AppUtils.openAd, with code "A1005" for keywords and
 * "A1006" for the main entry. setData supplies both lists and must come before use, since getCount
 * and getView read them directly.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo;
import com.evletix.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row shows one group of four keyword entries plus one main entry from mainEntries at the same
 * position, so mainEntries must be at least as long as groups.
 */
public class SearchResultAdapter extends SoftBaseAdapter {

	private List<AppInfo> mainEntries;
	private List<List<AppInfo>> groups;
	private static final int TYPE_ONE = 0;
	private static final int TYPE_TWO = 1;
	private static final int TYPE_THREE = 2;

	public SearchResultAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<List<AppInfo>> groups, List<AppInfo> mainEntries) {
		this.groups = groups;
		this.mainEntries = mainEntries;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Each group must hold at least four entries, because bind reads indices 0 to 3.
		List<AppInfo> itemsone = (List<AppInfo>) getItem(position);
		AppInfo item2 = mainEntries.get(position);
		SearchViewHolder holder = null;
		if (null == convertView) {
			holder = new SearchViewHolder();
			// getItemViewType returns only 0 or 1: position 0 uses TYPE_ONE and position 3 uses
			// TYPE_TWO. The default branch falls back to the first layout.
			int typeTag = getItemViewType(position);
			switch (typeTag) {
				case TYPE_ONE:
					convertView = View.inflate(context, R.layout.searchlineone, null);
					break;
				case TYPE_TWO:
					convertView = View.inflate(context, R.layout.searchlinetwo, null);
					break;

				default:
					convertView = View.inflate(context, R.layout.searchlineone, null);
					break;
			}
			initHolder(holder, convertView, typeTag);
		} else {
			// With two view types reported, a recycled view always comes from the same type, so
			// only TYPE_TWO holders carry dividers.
			holder = (SearchViewHolder) convertView.getTag();
		}
		holder.bind(itemsone, item2, position);
		return convertView;
	}

	class SearchViewHolder {
		LinearLayout container;
		TextView keyword1;
		TextView keyword2;
		TextView keyword3;
		TextView keyword4;
		TextView mainTitle;
		ImageView icon;

		View dividerA;
		View dividerB;
		View dividerC;
		List<AppInfo> resultItems = new ArrayList<AppInfo>();

		protected void bind(List<AppInfo> itemsone, AppInfo item2, final int position) {
			resultItems = itemsone;
			keyword1.setText(itemsone.get(0).getSource());
			keyword2.setText(itemsone.get(1).getSource());
			keyword3.setText(itemsone.get(2).getSource());
			keyword4.setText(itemsone.get(3).getSource());
			mainTitle.setText(item2.getSource());
			// The channel value serves as both the icon tag and the image address passed to
			// ImageLoader.
			icon.setTag(item2.getChannel());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(item2.getChannel(), icon);
			// New listeners are made on every bind, so a recycled row opens the entries it now
			// shows.
			keyword1.setOnClickListener(new ItemClickListener(resultItems.get(0), "A1005"));
			keyword2.setOnClickListener(new ItemClickListener(resultItems.get(1), "A1005"));
			keyword3.setOnClickListener(new ItemClickListener(resultItems.get(2), "A1005"));
			keyword4.setOnClickListener(new ItemClickListener(resultItems.get(3), "A1005"));
			container.setOnClickListener(new ItemClickListener(item2, "A1006"));
			// 分隔线只在第二种布局中查找
			if (position == groups.size() - 1 && dividerA != null) {
				dividerA.setVisibility(View.VISIBLE);
				dividerB.setVisibility(View.VISIBLE);
				dividerC.setVisibility(View.VISIBLE);
			}
		}
	}

	public void initHolder(SearchViewHolder holder, View convertView, int typeTag) {

		holder.keyword1 = (TextView) convertView.findViewById(R.id.search_tv1);
		holder.keyword2 = (TextView) convertView.findViewById(R.id.search_tv2);
		holder.keyword3 = (TextView) convertView.findViewById(R.id.search_tv3);
		holder.keyword4 = (TextView) convertView.findViewById(R.id.search_tv4);
		holder.mainTitle = (TextView) convertView.findViewById(R.id.search_tv5);
		holder.icon = (ImageView) convertView.findViewById(R.id.search_iv);
		if (typeTag == TYPE_TWO) {
			holder.dividerA = convertView.findViewById(R.id.searchline_vw1);
			holder.dividerB = convertView.findViewById(R.id.searchline_vw2);
			holder.dividerC = convertView.findViewById(R.id.searchline_vw3);
		}

		holder.container = (LinearLayout) convertView.findViewById(R.id.search_ll);
		convertView.setTag(holder);
	}

	@Override
	public int getItemViewType(int position) {
		return (position % 2 == 0) ? TYPE_ONE : TYPE_TWO;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	class ItemClickListener implements View.OnClickListener {

		AppInfo item;
		String keyword;

		ItemClickListener(AppInfo item, String keyword) {
			this.item = item;
			this.keyword = keyword;
		}


		@Override
		public void onClick(View v) {
			AppUtils.openAd(context, item, 0, keyword);
		}

	}
}
