/*
 * Lists search-history strings, each optionally with a delete icon, and filters them through
 * HistoryFilter. Tapping a row sets SearchActivity.suppressTextChange and then copies the row's
 * text into SearchActivity's static search field, with the cursor placed at the end. The filter
 * keeps the list that was current when getFilter first ran. It publishes results by replacing
 * historyItems, and falls back to MarketApi.PENDING_URLS when nothing matches.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SearchActivity;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter implements Filterable {

	Context context;
	private List<String> historyItems;
	HistoryFilter filter;
	private ListView listView;
	/**
	 * Read on every getView, so a change made by setShowDelete appears on the next redraw;
	 * setShowDelete does not notify the list itself.
	 */
	boolean showDelete;

	public SearchHistoryAdapter(Context context, ListView list, List<String> history, boolean showDelete) {
		this.context = context;
		this.historyItems = history;
		this.listView = list;
		this.showDelete = showDelete;
	}

	@Override
	public int getCount() {
		return historyItems.size();
	}

	@Override
	public Object getItem(int position) {
		return historyItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setHistory(List<String> historyItems) {
		// Doesn't notify the list and doesn't change the list an already-created filter searches.
		this.historyItems = historyItems;
	}

	public void setShowDelete(boolean showDel) {
		showDelete = showDel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String text = (String) getItem(position);
		HistoryViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.search_history_item, null);
			holder = new HistoryViewHolder();
			initHolder(holder, convertView);
		} else {
			holder = (HistoryViewHolder) convertView.getTag();
		}
		if (showDelete) {
			holder.deleteIcon.setVisibility(View.VISIBLE);
		} else {
			holder.deleteIcon.setVisibility(View.GONE);
		}

		holder.text.setText(text);
		// The text is read through the view's tag rather than a captured position, so a recycled
		// row always copies the text it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set before setText, so any code in SearchActivity that reads it
				// during the text change sees it as set.
				SearchActivity.suppressTextChange = true;
				SearchActivity.searchEditText.setText(((HistoryViewHolder) v.getTag()).text.getText());
				try {
					// Puts the cursor after the inserted text; an IndexOutOfBoundsException is
					// only printed.
					SearchActivity.searchEditText.setSelection(((HistoryViewHolder) v.getTag()).text.getText().length());
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}

	void initHolder(HistoryViewHolder holder, View convertView) {
		holder.deleteIcon = (ImageView) convertView.findViewById(R.id.bottom_left);
		holder.text = (TextView) convertView.findViewById(R.id.grid_text);
		convertView.setTag(holder);
	}

	@Override
	public Filter getFilter() {
		// Created once; later calls return the same filter, bound to the first list.
		if (filter == null) {
			filter = new HistoryFilter(historyItems);
		}
		return filter;
	}

	private class HistoryFilter extends Filter {

		private List<String> items;

		public HistoryFilter(List<String> items) {
			this.items = items;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// A null or empty constraint returns the filter's list object itself, not a copy.
			if (constraint == null || constraint.length() == 0) {
				filterResults.values = items;
				filterResults.count = items.size();
			} else {
				List<String> filterItems = new ArrayList<String>();
				for (String item : items) {
					// Case-sensitive substring match: "ap" matches "maps" but not "Apps".
					if (item.contains(constraint)) {
						filterItems.add(item);
					}
				}
				filterResults.values = filterItems;
				filterResults.count = filterItems.size();
			}
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			historyItems = (List<String>) results.values;
			// 无匹配结果时回退到默认列表
			if (historyItems.size() == 0 && MarketApi.PENDING_URLS != null && MarketApi.PENDING_URLS.size() > 0) {
				historyItems = MarketApi.PENDING_URLS;
			}
			notifyDataSetChanged();
		}

	}

	class HistoryViewHolder {
		public TextView text;
		public ImageView deleteIcon;
	}
}
