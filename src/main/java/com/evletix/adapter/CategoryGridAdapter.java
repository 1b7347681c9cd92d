/*
 * Shows a detail screen's sub-categories as a grid of ItemGroup values, drawing the one whose key
 * equals selectedId with the selected layout. A click makes that key the selection and redraws the
 * grid. It then writes the key and value into the hosting screen's fields and asks that screen to
 * reload. Which fields and which reload method are used depends on the class of the context.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SortDetailActivity;
import com.evletix.activity.SortDetailOnAdActivity;
import com.evletix.activity.WallpagerListActivity;
import com.evletix.model.ItemGroup;

import java.util.List;

/**
 * 分类详情页顶部的子分类表格：选中的子分类用另一种样式显示，点击一个子分类后，
 * 在所在界面（context：SortDetailActivity、SortDetailOnAdActivity 或 WallpagerListActivity）
 * 里选中它并重新加载下面的列表。
 */
public class CategoryGridAdapter extends BaseAdapter {

	private Context context;
	private List<ItemGroup> items;
	/**
	 * Key of the highlighted sub-category; it may match none of the items, and then no cell is
	 * drawn selected.
	 */
	private String selectedId;

	/**
	 * categoryName, the wallpaper flag and the screen's tag are not needed here: context is the
	 * screen itself. (The screens never unregister their tags from ActivityStack.)
	 */
	public CategoryGridAdapter(Context context, List<ItemGroup> items, String categoryName,
			String selectedId, boolean isWallpaper, String tag) {
		this.context = context;
		this.items = items;
		this.selectedId = selectedId;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ItemGroup item = items.get(position);
		// An item with a null key is never selected, even when selectedId is null too, because the
		// null check runs before equals.
		boolean selected = item.getKey() != null && item.getKey().equals(selectedId);
		// The two states use two layouts, so rows are not recycled.
		View view = View.inflate(context, selected ? R.layout.sort_detail_head_view_item_selected
				: R.layout.sort_detail_head_view_item, null);
		TextView text = (TextView) view.findViewById(R.id.sort_head_item_tv);
		text.setText(item.getValue());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(item);
			}
		});
		return view;
	}

	/**
	 * notifyDataSetChanged rebuilds every cell, so the old highlight goes away and the new one
	 * appears before the screen starts its reload.
	 */
	private void select(ItemGroup item) {
		selectedId = item.getKey();
		notifyDataSetChanged();
		// The first matching branch wins. A context of none of these classes only sees the
		// highlight move and gets no reload.
		if (context instanceof WallpagerListActivity) {
			WallpagerListActivity wallpapers = (WallpagerListActivity) context;
			// This screen keeps the selection in instance fields and reloads with its own current
			// position.
			wallpapers.selectedId = item.getKey();
			wallpapers.selectedName = item.getValue();
			wallpapers.refreshData(wallpapers.position);
		} else if (context instanceof SortDetailOnAdActivity) {
			// These two screens keep the selection in static fields, so the value outlives the
			// screen instance that showed the grid.
			SortDetailOnAdActivity.selectedId = item.getKey();
			SortDetailOnAdActivity.selectedName = item.getValue();
			((SortDetailOnAdActivity) context).reloadList(((SortDetailOnAdActivity) context).sourceFrom);
		} else if (context instanceof SortDetailActivity) {
			SortDetailActivity.selectedCategoryId = item.getKey();
			SortDetailActivity.selectedName = item.getValue();
			((SortDetailActivity) context).reloadData(((SortDetailActivity) context).source);
		}
	}
}
