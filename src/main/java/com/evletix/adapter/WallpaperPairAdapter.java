/*
 * Lays out ItemGroup wallpaper groups two per ListView row: row p covers group 2p on the left and
 * group 2p+1 on the right. getView recycles rows through WallpaperPairHolder and, when an image
 * tag no longer matches, swaps in a cached bitmap or a placeholder. bindLeft and bindRight then
 * set the name, the tag, the image load and a WallpaperClickListener. Clicking a cell opens the
 * special screen when cateId is "F7-1" and the wallpaper list screen otherwise, passing the
 * category and the clicked group's key and value.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SpecialActivity;
import com.evletix.activity.WallpagerListActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.ImageLoader;
import com.evletix.model.ItemGroup;

import java.util.List;

public class WallpaperPairAdapter extends BaseAdapter{
	/**
	 * Public list of groups; getCount derives the row count from its size on every call.
	 */
	public List<ItemGroup> wallpapers;
	ListView listView;
	private Context context;
	String cateName;
	String cateId;
	private String source;
	
	@Override
	public Object getItem(int position) {
		return getWallpaper(position);
	}
	public WallpaperPairAdapter(List<ItemGroup> wallpapers, ListView listView,Context context,String cateName,String cateId,String source) {
		this.wallpapers = wallpapers;
		this.listView = listView;
		this.context = context;
		this.source = source;
		this.cateName = cateName;
		this.cateId = cateId;
	}
	
	@Override
	public int getCount() {
		// Rounds up to whole rows: 5 groups give (5+1)/2 = 3 rows, and 4 groups give 2 rows.
		return (wallpapers.size() +1)/2 ;
	}
	public ItemGroup getWallpaper(int position) {
		// Returns null outside 0..size-1. getView passes group indexes here, not row positions.
		if (position < wallpapers.size() && position > -1) {
			return wallpapers.get(position);
		}else {
			return null;
		}		
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WallpaperPairHolder holder;
		ItemGroup leftWallpager = getWallpaper(position*2);
		if (convertView == null) {
			holder = new WallpaperPairHolder();
			convertView = View.inflate(context, R.layout.wallpager_list_item, null);
			initViews(holder, convertView);
		}else {
			holder = (WallpaperPairHolder)convertView.getTag();
			// Skipped when the tag still equals the group's extra, leaving the current image in
			// place until bindLeft below requests it again.
			if (null != leftWallpager && null != holder.leftImage.getTag() && !(holder.leftImage.getTag()+"").equals(leftWallpager.getExtra())) {
				Bitmap bitmap = ImageLoader.getInstance(context).getBitmap("http://"+leftWallpager.getExtra());
				if (null != bitmap) {
					holder.leftImage.setImageBitmap(bitmap);
				}else {
					holder.leftImage.setImageResource(R.drawable.list_icon_shape);
					ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(leftWallpager.getExtra(), holder.leftImage);
				}
			}
			
			if (position*2+1 < wallpapers.size()) {
				// Shows the right cell again on recycled rows; the else branch in the binding
				// below hides it for a last row with one group.
				holder.rightLayout.setVisibility(View.VISIBLE);
				if (null != holder.rightImage.getTag() && !(holder.rightImage.getTag()+"").equals(getWallpaper(position*2+1).getExtra())) {
					Bitmap bitmap = ImageLoader.getInstance(context).getBitmap("http://"+getWallpaper(position*2+1).getExtra());
					if (null != bitmap) {
						holder.rightImage.setImageBitmap(bitmap);
					}else {
						holder.rightImage.setImageResource(R.drawable.list_icon_shape);
						ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(getWallpaper(position*2+1).getExtra(), holder.rightImage);
					}
				}
			}
		}
		// Passes the group index 2p as the position, so the list screen receives the clicked
		// group's own index.
		bindLeft(getWallpaper(position*2), holder,position*2);
		if (position*2+1 < wallpapers.size()) {
			bindRight(getWallpaper(position*2+1), holder,position*2+1);
		}else {
			// INVISIBLE rather than GONE keeps the right half's space reserved.
			holder.rightLayout.setVisibility(View.INVISIBLE);
		}
		return  convertView;
	}
	private void bindLeft(ItemGroup wallpaper, WallpaperPairHolder holder,int position) {
			 holder.leftName.setText(wallpaper.getValue());
			holder.leftCount.setVisibility(View.GONE);
			 // A new listener is built on each bind, so a recycled cell never keeps the previous
			 // group.
			 WallpaperClickListener listener = new WallpaperClickListener();
			 listener.bind(wallpaper, position+"");
			 holder.leftLayout.setOnClickListener(listener);
			 // The tag stores the image key that getView compares on recycle.
			 holder.leftImage.setTag(wallpaper.getExtra());
			 ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(wallpaper.getExtra(), holder.leftImage);
	}
	private void bindRight(ItemGroup wallpaper, WallpaperPairHolder holder,int position) {
		 holder.rightName.setText(wallpaper.getValue());
		 // The count label is always hidden.
		 holder.rightCount.setVisibility(View.GONE);
		 WallpaperClickListener listener = new WallpaperClickListener();
		 listener.bind(wallpaper, position+"");
		 holder.rightLayout.setOnClickListener(listener);
		 holder.rightImage.setTag(wallpaper.getExtra());
		 ImageLoader.getInstance(MyApp.getInstance()).displayImageOrPlaceholder(wallpaper.getExtra(), holder.rightImage);
} 
	public void initViews(WallpaperPairHolder holder ,View view) {
		holder.leftLayout = (LinearLayout) view.findViewById(R.id.wallpage_left_ll);
		holder.rightLayout = (LinearLayout) view.findViewById(R.id.wallpage_right_ll);
		holder.leftImage = (ImageView) view.findViewById(R.id.wallpage_iv_left);
		holder.rightImage = (ImageView) view.findViewById(R.id.wallpage_iv_right);
		holder.leftName = (TextView) view.findViewById(R.id.wallpagename_left);
		holder.leftCount = (TextView) view.findViewById(R.id.wallpagenum_left);
		holder.rightName = (TextView) view.findViewById(R.id.wallpagename_right);
		holder.rightCount = (TextView) view.findViewById(R.id.wallpagenum_right);
		view.setTag(holder);
	}
	private class WallpaperClickListener implements View.OnClickListener{
		private ItemGroup wallpaper;
		private String position;
		public WallpaperClickListener() {
			super();
		}
		/**
		 * Must be called before the listener can fire, since onClick reads both fields.
		 */
		public void bind(ItemGroup item,String position) {
			this.wallpaper = item;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// For cateId "F7-1" the special screen is opened, and the title falls back to cateName
			// when the group has no value.
			if("F7-1".equals(cateId)){
				//专题
				Intent intent = new Intent(context, SpecialActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("titleName", wallpaper.getValue() != null ? wallpaper.getValue() : cateName);
				bundle.putString("enterType", "F7-2");
				bundle.putString("content", wallpaper.getKey());
				intent.putExtras(bundle);
				context.startActivity(intent);
			}else{
				// Other categories open the list screen with the category, the selected group's
				// key and value, the source and the group index.
				Intent intent = new Intent(MyApp.getInstance(), WallpagerListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("cateName", cateName);
				bundle.putString("cateId", cateId);
				bundle.putString("selectedId", wallpaper.getKey());
				bundle.putString("selectedName", wallpaper.getValue());
				bundle.putString("msource", source);
				bundle.putString("mposition", position+"");
				
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
			
		}
		
	}
	
	class WallpaperPairHolder{
		public LinearLayout leftLayout;
		public LinearLayout rightLayout;
		public ImageView leftImage;
		public ImageView rightImage;
		public TextView leftName;
		public TextView leftCount;
		public TextView rightName;
		public TextView rightCount;
	}
}
