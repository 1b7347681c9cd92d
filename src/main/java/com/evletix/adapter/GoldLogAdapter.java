/*
 * Turns a list of ServerAddress records into rows that show a signed amount, a detail and a time.
 * getView inflates a row or reuses one, keeping its three TextViews in a GoldViewHolder stored as
 * the view's tag, and bindRecord fills them. addItems appends only records the list doesn't
 * already contain, and refreshes the list only when at least one was added.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.model.ServerAddress;

import java.util.List;

public class GoldLogAdapter extends SoftBaseAdapter {

	private Context context;

	private LayoutInflater inflater;

	private List<ServerAddress> records;

	public GoldLogAdapter(Context context, List<ServerAddress> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		records = items;
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null instead of throwing; for example, position 5 with 5
		// records, or position -1.
		if (position >= records.size() || position <= -1) {
			return null;
		}
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ServerAddress record = (ServerAddress) getItem(position);
		GoldViewHolder holder;
		if (null == convertView) {
			holder = new GoldViewHolder();
			// initHolder must run on a newly inflated row, because it stores the holder as the tag
			// that later reuses read back.
			convertView = inflater.inflate(R.layout.user_gold_item_layout, null);
			initHolder(holder, convertView);
		} else {
			holder = (GoldViewHolder) convertView.getTag();
		}
		bindRecord(record, holder, position);

		return convertView;
	}

	private void bindRecord(ServerAddress record, GoldViewHolder holder, int position) {
		// gold amount
		if("0".equals(record.getType())) {
			holder.goldText.setText("-"+ record.getAmount());
			holder.goldText.setTextColor(context.getResources().getColor(R.color.use_gold_col));
		} else {
			holder.goldText.setText("+"+ record.getAmount());
			holder.goldText.setTextColor(context.getResources().getColor(R.color.get_gold_col));
		}

		//detail
		holder.detailText.setText(record.getDetail());

		// show time
		holder.timeText.setText(record.getTime());
	}

	public void initHolder(GoldViewHolder holder, View convertView) {
		holder.goldText = (TextView)convertView.findViewById(R.id.user_gold_tv);
		holder.detailText = (TextView) convertView.findViewById(R.id.gold_detail_tv);
		holder.timeText = (TextView) convertView.findViewById(R.id.gold_user_time_tv);
		convertView.setTag(holder);
	}

	public class GoldViewHolder {
		public TextView goldText; //积分（+或-)
		public TextView detailText; //说明
		public TextView timeText;  //时间
	}

	@Override
	public int getCount() {
		return records.size();
	}

	/**
	 * Synchronized, so two concurrent calls can't interleave their contains checks and adds on the
	 * shared records list.
	 */
	@Override
	public synchronized boolean addItems(List items) {
		boolean hasModified = false;
		for (int i = 0; i < items.size(); i++) {
			// The duplicate test relies on ServerAddress.equals through contains. If items repeats
			// a record, only the first copy is added, because the second copy then finds it in
			// records.
			if (records.contains(items.get(i))) {
				continue;
			} else {
				records.add((ServerAddress) items.get(i));
				hasModified = true;
			}
		}
		// When nothing new arrives, notifyDataSetChanged is skipped and false is returned.
		if (hasModified) {
			notifyDataSetChanged();
		}
		return hasModified;
	}
}
