/*
 * Backs a ListView of comments from a list of ItemCache records, showing each record's remark,
 * note and description in the content, time and user text views of a comment_item row. Rows are
 * recycled through a CommentHolder kept in the view tag. The list grows by appending records or by
 * inserting one at an index, and both paths skip records already present and refresh the list only
 * when something changed.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.model.ItemCache;

import java.util.List;

public class CommentListAdapter extends SoftBaseAdapter {

	private List<ItemCache> comments;
	private Context adapterContext;

	public CommentListAdapter(Context context, List<ItemCache> comments,
							  ListView listView) {
		this.adapterContext = context;
		this.comments = comments;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ItemCache item = (ItemCache) getItem(index);
		CommentHolder holder = null;
		// First use inflates the row and caches its three TextViews in a holder stored as the view
		// tag, so a recycled view must carry a CommentHolder tag.
		if (convertView == null) {
			holder = new CommentHolder();
			convertView = View.inflate(adapterContext, R.layout.comment_item, null);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.comm_content);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.comm_time);
			holder.userView = (TextView) convertView
					.findViewById(R.id.comm_username);
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}
		holder.contentView.setText(item.getRemark());
		holder.timeView.setText(item.getNote());
		holder.userView.setText(item.getDescription());
		return convertView;
	}

	@Override
	public synchronized boolean addEntries(List<ItemCache> items) {
		boolean changed = false;
		for (int i = 0; i < items.size(); i++) {
			// Duplicates are found with List.contains, which uses equals: adding [a, b] to [b]
			// appends only a and returns true.
			if (!comments.contains(items.get(i))) {
				comments.add(items.get(i));
				changed = true;
			}
		}
		if (changed) {
			this.notifyDataSetChanged();
		}

		return changed;
	}

	/**
	 * pos must lie between 0 and the current size, or List.add(int, E) throws
	 * IndexOutOfBoundsException. An item already present is not inserted, and the call returns
	 * false.
	 */
	public synchronized boolean insertComment(int pos, ItemCache item) {
		boolean changed = false;
		if (!comments.contains(item)) {
			comments.add(pos, item);
			changed = true;
		}
		if (changed) {
			this.notifyDataSetChanged();
		}
		return changed;
	}

	public List<ItemCache> getComments() {
		return this.comments;
	}

	@Override
	public void setItems(List list) {
		this.comments = list;
	}

	@Override
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	class CommentHolder {
		TextView contentView;
		TextView timeView;
		TextView userView;
	}

}
