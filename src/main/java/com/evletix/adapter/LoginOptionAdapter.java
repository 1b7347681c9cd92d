/*
 * Shows a list of strings, one row each, and reports taps to a Handler instead of acting on them.
 * Tapping a row's text sends what=1 with the row index under "selIndex", and tapping its icon
 * sends what=2 with the index under "delIndex". Rows are recycled through an ItemHolder kept in
 * the view's tag.
 */
package com.evletix.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.R;

import java.util.ArrayList;

public class LoginOptionAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor argument, so the adapter reads the caller's list directly, and
	 * the indexes sent to the handler refer to that list.
	 */
	private ArrayList<String> options = new ArrayList<String>();
	private Activity activity = null;
	private Handler handler;
	
	public LoginOptionAdapter(Activity p, Handler h, ArrayList<String> options) {
		this.activity = p;
		this.handler = h;
		this.options = options;
	}
	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.login_option_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.item_text);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.search_delete);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.title.setText(options.get(position));
		// Listeners are rebuilt on every bind so a recycled row reports its current position, not
		// the one it was first made for.
		holder.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putInt("selIndex", position);
				m.setData(b);
				m.what = 1;
				handler.sendMessage(m);
			}
		});

		// Only the row whose trimmed text equals this fixed label loses its icon. The VISIBLE
		// branch has to reset the icon because a recycled view may have been hidden.
		if ("清除历史记录".equals(options.get(position).trim())) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Message m = new Message();
					Bundle b = new Bundle();
					b.putInt("delIndex", position);
					m.setData(b);
					m.what = 2;
					handler.sendMessage(m);
				}
			});
		}
		return convertView;
	}
}
