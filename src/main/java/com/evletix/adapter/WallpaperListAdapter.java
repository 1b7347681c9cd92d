/*
 * Shows SoftRecord wallpapers two per ListView row: row p draws item 2p in the left cell and, when
 * it exists, item 2p+1 in the right cell. getView recycles rows through WallpaperListHolder. Each
 * icon's tag remembers the description last bound to it; on recycle a changed key tries
 * ImageLoader's bitmap cache first and otherwise shows a placeholder and loads the image. bindLeft
 * and bindRight set the badges, click listeners and tags. Clicks on badge types "1" and "2" open
 * the software info screen; other clicks open the wallpaper detail screen.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.activity.WallpaperDetailActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.ImageLoader;
import com.evletix.model.ActivityStarter;
import com.evletix.model.SoftRecord;

import java.util.List;

public class WallpaperListAdapter extends SoftBaseAdapter {
	com.evletix.util.ImageLoader helper;
	Context context;
	/**
	 * Passed on to the info screen as its "position" extra; it is not a row index.
	 */
	private String position;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	public WallpaperListAdapter(Context context,List<SoftRecord> items,String position){
		// items and listView are inherited fields; setItems can replace the list later.
		this.items = items;
		this.context = context;
		this.position = position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	@Override
	public void setItems(List items){
		this.items = items;
	}
	public SoftRecord getItemAt(int pos) {
		// Returns null outside 0..size-1. Callers pass item indexes 2p and 2p+1, not row
		// positions.
		return (SoftRecord) (pos < items.size() && pos > -1 ? items.get(pos) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewgroup) {
		WallpaperListHolder holder;
		
		// A new row's icons have null tags, so the image loading is left to bindLeft and
		// bindRight.
		if (contentView == null) {
			holder = new WallpaperListHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.wallpaper_list, null);
			initViews(holder, contentView);
		}else {
			holder = (WallpaperListHolder) contentView.getTag();
			// The right cell is hidden first on each recycle, and only bindRight shows it again,
			// so a last row with one item shows no stale right cell.
			holder.rightBody.setVisibility(View.INVISIBLE);
			// A changed key tries the cached bitmap first; an unchanged key still resets to the
			// placeholder and requests the image again.
			if (holder.leftIcon.getTag() != null) {
				
				if (!(holder.leftIcon.getTag()+"").equals(getItemAt(position*2).getDescription())) {
					Bitmap bitmap = ImageLoader.getInstance(MyApp.getInstance()).getBitmap("http://"+getItemAt(position*2).getDescription());
					if (null != bitmap) {
						holder.leftIcon.setImageBitmap(bitmap);
					}else {
						holder.leftIcon.setImageResource(R.drawable.list_wallpaper_icon_shape);
						ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(getItemAt(position*2).getDescription(), holder.leftIcon);
					}
				}else {
					holder.leftIcon.setImageResource(R.drawable.list_wallpaper_icon_shape);
					ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(getItemAt(position*2).getDescription(), holder.leftIcon);
				}
			}
			// The bound check stops the right cell from reading past the list; for example, row 2
			// of 5 items would ask for index 5.
			if (position*2+1 < items.size() && holder.rightIcon.getTag() != null) {
				if (!(holder.rightIcon.getTag()+"").equals(getItemAt(position*2+1).getDescription())) {
					Bitmap bitmap = ImageLoader.getInstance(MyApp.getInstance()).getBitmap("http://"+getItemAt(position*2+1).getDescription());
					if (null != bitmap) {
						holder.rightIcon.setImageBitmap(bitmap);
					}else {
						holder.rightIcon.setImageResource(R.drawable.list_wallpaper_icon_shape);
						ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(getItemAt(position*2+1).getDescription(), holder.rightIcon);
					}
				}else {
					holder.rightIcon.setImageResource(R.drawable.list_wallpaper_icon_shape);
					ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(getItemAt(position*2+1).getDescription(), holder.rightIcon);
				}
			}
		}
		bindLeft(getItemAt(position*2),holder,position);
		// Example: with 5 items, row 2 binds item 4 on the left and skips the right cell, which
		// stays hidden.
		if (position*2+1 <items.size()) {
			bindRight(getItemAt(position*2+1),holder,position);
		}
		
		return contentView;
	}

	
	@Override
	public void onItemVisible(int position) {
		// Lowers the position by one and maps it to a child index relative to the first visible
		// row minus one. For example, position 6 with first visible row 3 gives 5 - (3 - 1) = 3.
		position -= 1;
		if (position >= 0) {
			int index = position - (listView.getFirstVisiblePosition() - 1);
			View view = listView.getChildAt(index);
			if (view != null && view.getTag() != null) {
				WallpaperListHolder holder = (WallpaperListHolder) view.getTag();
			}
		}
	}

	private void bindLeft(SoftRecord item,WallpaperListHolder holder,int position) {
		// The listener captures the row position, not the item index, so both cells of a row send
		// the same sequenceId.
		holder.leftBody.setOnClickListener(new WallpaperItemClickListener(item,position));
		// Every path sets the badge visibility, so a recycled cell never keeps the previous
		// record's badge.
		if (item.getTag() != null) {
			if (item.getTag().equals("1")) {//动态
				holder.leftBadge.setVisibility(View.VISIBLE);
				holder.leftBadge.setBackgroundResource(R.drawable.wallpager_dynamic);
			}else if(item.getTag().equals("2")){//锁屏
				holder.leftBadge.setVisibility(View.VISIBLE);
				holder.leftBadge.setBackgroundResource(R.drawable.wallpager_lock);
			}else {
				holder.leftBadge.setVisibility(View.GONE);
			}
		}else {
			holder.leftBadge.setVisibility(View.GONE);
		}
		// Only a fresh cell with a null tag loads its image here, because recycled cells were
		// handled in getView. The tag is refreshed either way for the next comparison.
		if(holder.leftIcon.getTag() == null){
			holder.leftIcon.setTag(item.getDescription());
			ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(item.getDescription(), holder.leftIcon);
		}
		holder.leftIcon.setTag(item.getDescription());
	}
	private void bindRight(SoftRecord item,WallpaperListHolder holder,int position){
		// Undoes the INVISIBLE set in getView when this row does have a right item.
		holder.rightBody.setVisibility(View.VISIBLE);
		holder.rightBody.setOnClickListener(new WallpaperItemClickListener(item,position));
		if (item.getTag() != null) {
			if (item.getTag().equals("1")) {//动态
				holder.rightBadge.setVisibility(View.VISIBLE);
				holder.rightBadge.setBackgroundResource(R.drawable.wallpager_dynamic);
			}else if(item.getTag().equals("2")){//锁屏
				holder.rightBadge.setVisibility(View.VISIBLE);
				holder.rightBadge.setBackgroundResource(R.drawable.wallpager_lock);
			}else {
				holder.rightBadge.setVisibility(View.GONE);
			}
		}else {
			holder.rightBadge.setVisibility(View.GONE);
		}
		if(holder.rightIcon.getTag() == null){
			holder.rightIcon.setTag(item.getDescription());
			ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(item.getDescription(), holder.rightIcon);
		}
		holder.rightIcon.setTag(item.getDescription());
	}

	public void initViews(WallpaperListHolder holder, View view) {
		holder.leftIcon = (ImageView) view.findViewById(R.id.Icon1);
		holder.rightIcon = (ImageView) view.findViewById(R.id.Icon2);
		holder.leftBadge = (ImageView) view.findViewById(R.id.img1);
		holder.rightBadge = (ImageView) view.findViewById(R.id.img2);
		holder.leftBody = (RelativeLayout) view.findViewById(R.id.item_body1);
		holder.rightBody = (RelativeLayout) view.findViewById(R.id.item_body2);
		// getView reads this tag back to reuse the holder.
		view.setTag(holder);
	}

	@Override
	public int getCount() {
		// Two wallpapers a row, rounded up: 5 items give 3 rows, the last with only a left cell.
		return items !=null?items.size()%2==0?items.size()/2:items.size()/2+1:0;
	}

	class WallpaperListHolder{
		ImageView leftIcon;
		ImageView rightIcon;
		ImageView leftBadge;
		ImageView rightBadge;
		RelativeLayout leftBody;
		RelativeLayout rightBody;
	}
	private class WallpaperItemClickListener implements View.OnClickListener {
		private int index;
		private SoftRecord entry;

		public WallpaperItemClickListener(SoftRecord item,int index) {
			this.entry = item;
			this.index = index;
		}

		public void onClick(View view) {
			// Types "1" and "2" need a soft item; when there is none, the click does nothing.
			if (entry != null && ("1".equals(entry.getTag()) || "2".equals(entry.getTag()))) {
				Intent intent = new Intent(MyApp.getInstance(), SoftInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (entry.getSoftItem() != null) {
					try {
						Bundle bundle = new Bundle();
						bundle.putParcelable("softItem", entry.getSoftItem());
						bundle.putString("position", position);
						// index is the row position given at bind time.
						bundle.putString("sequenceId", index+"");
						intent.putExtras(bundle);
						ActivityStarter.start(context,
								intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else {
				Intent intent = new Intent(MyApp.getInstance(), WallpaperDetailActivity.class);
				// The record's name and category are sent as the wallpaper id and title.
				intent.putExtra("WallId", entry.getName());
				intent.putExtra("WallTitle", entry.getCategory());
				ActivityStarter.start(context,
						intent);
				MyApp.getInstance().executor.execute(new Runnable() {
					
					@Override
					public void run() {
					}
				});
			}
		}
	}
}
