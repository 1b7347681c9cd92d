/*
 * Shows strategy entries as rows with a title and a description. Tapping a row opens
 * StrategyActivity with the adapter's SoftItem and the entry's fields. Rows are reused through a
 * StrategyViewHolder kept as the view tag, and setStrategies swaps the list and redraws.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.StrategyActivity;
import com.evletix.application.MyApp;
import com.evletix.model.SoftItem;
import com.evletix.model.StrategyItem;

import java.util.List;

/**
 * 列表条目数据适配器
 */
public class StrategyAdapter extends BaseAdapter {

	private Context context;

	private ListView listView;

	private List<StrategyItem> strategies;

	/**
	 * A single item shared by every row. Each click sends it as the "softItem" parcelable.
	 */
	SoftItem softItem;

	View contentView;

	private String source;

	@Override
	public Object getItem(int position) {
		return getStrategy(position);
	}

	public StrategyAdapter(Context context, List<StrategyItem> items,
			ListView listView, SoftItem softItem, String source) {
		this.context = context;
		this.strategies = items;
		this.listView = listView;
		this.softItem = softItem;
		this.source = source;
	}

	@Override
	public int getCount() {
		return strategies.size();
	}

	/**
	 * Stores the caller's list itself and calls notifyDataSetChanged, so the rows redraw straight
	 * away.
	 */
	public void setStrategies(List<StrategyItem> strategyItems) {
		this.strategies = strategyItems;
		this.notifyDataSetChanged();
	}

	/**
	 * Returns null at or past the end. getView only asks for positions below getCount, so it never
	 * receives that null.
	 */
	public StrategyItem getStrategy(int position) {
		return position >= strategies.size() ? null : strategies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		StrategyViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.soft_info_strategy_item_layout, null);
			holder = new StrategyViewHolder();
			initViewHolder(holder, convertView);
		} else {
			holder = (StrategyViewHolder) convertView.getTag();
		}
		bindView(getStrategy(position), holder, position);
		return convertView;
	}

	public void bindView(StrategyItem item, StrategyViewHolder holder,
			int position) {
		// titleView shows the entry's content, and contentView shows its description.
		holder.titleView.setText(item.getContent());
		holder.contentView.setText(item.getDescription());
		holder.container.setOnClickListener(new StrategyClickListener(item,
				position));
	}

	void initViewHolder(StrategyViewHolder holder, View convertView) {
		holder.container = (LinearLayout) convertView
				.findViewById(R.id.ll_strategy_context);
		holder.titleView = (TextView) convertView
				.findViewById(R.id.tv_strategy_context01);
		holder.contentView = (TextView) convertView
				.findViewById(R.id.tv_strategy_context02);
		convertView.setTag(holder);
	}

	class StrategyViewHolder {

		public LinearLayout container;
		public TextView titleView;
		public TextView contentView;

	}

	class StrategyClickListener implements View.OnClickListener {

		StrategyItem item;

		int position;

		public StrategyClickListener(StrategyItem item, int position) {
			super();
			this.item = item;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The thread only posts to the main handler, so the activity is started on the main
			// thread.
			new Thread() {
				@Override
				public void run() {
					MyApp.getInstance().mainHandler.post(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(context,
									StrategyActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("softItem", softItem);
							// "showurl" gets the entry's title and "titlename" gets its content.
							bundle.putString("showurl", item.getTitle());
							bundle.putString("titlename", item.getContent());
							intent.putExtras(bundle);
							context.startActivity(intent);
						}

					});
				}
			}.start();
		}

	}
}
