/*
 * Lays a flat list of SoftItem values out three per ListView row and keeps the rows' download
 * state in step with later status updates. getView binds the items at indexes 3p, 3p+1 and 3p+2
 * into the three columns of row p. While binding it maps each item's version to the row view and
 * to a slot "1" to "3", and maps its channel to its version. updateStatus uses these maps to find
 * the row and column for a version or channel key, switch that column's progress bar and post the
 * status to the holder's handler. The inherited bindState handles the state display for each
 * column.
 */
package com.evletix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;
import java.util.List;

public class SoftGridAdapter extends SoftBaseAdapter {
	/**
	 * Holds the last row count computed by getCount.
	 */
	int rowCount = 0;
	Context adapterContext;
	/**
	 * Every method here reads gridItems. The inherited setItems writes the base class's items
	 * field instead, so it does not change what this grid shows.
	 */
	List<SoftItem> gridItems;
	ListView gridListView;
	String source;
	/**
	 * Maps a version to the row view last bound with that item. A recycled view can still be
	 * listed under items it no longer shows, which is why findHolder rechecks the slot's item
	 * against the key.
	 */
	HashMap<String, View> viewMap = new HashMap<String, View>();
	/**
	 * Maps a channel to a version, so a key given as a channel can be turned into the version that
	 * viewMap and slotMap use.
	 */
	HashMap<String, String> packageToId = new HashMap<String, String>();
	/**
	 * Maps a version to its column within the row: "1", "2" or "3".
	 */
	HashMap<String, String> slotMap = new HashMap<String, String>();
	
	/**
	 * Takes a flat item index, not a row index; out-of-range indexes give null.
	 */
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public SoftGridAdapter(Context context, List<SoftItem> items,
			ListView listView, String source) {
		this.adapterContext = context;
		this.gridItems = items;
		this.gridListView = listView;
		this.source = source;
		// bindState and the bindSlot methods read downloadManager, so it is set here before any
		// row is bound.
		this.downloadManager = SoftCache.getInstance(adapterContext);
	}

	@Override
	public int getCount() {

		// The row count is the item count divided by three, rounded up. Example: 6 items give 2
		// rows, and 7 give 3 with the last row holding one item. A null list gives 0.
		if (gridItems != null) {
			int count = gridItems.size();
			if (count % 3 == 0) {
				rowCount = gridItems.size() / 3;
			} else {
				rowCount = (gridItems.size() / 3) + 1;
			}
			return rowCount;
		}
		return 0;
	}

	public SoftItem getItemAt(int index) {
		if (index < gridItems.size() && index > -1) {
			return gridItems.get(index);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int pos = position;
		SoftViewHolder holder;
		// each row shows three items
		final SoftItem item = getItemAt(position * 3);
		if (convertView == null) {
			holder = new SoftViewHolder();
			convertView = View.inflate(adapterContext, R.layout.manage_item_layout,
					null);
			initHolder(holder, convertView);
		} else {
			holder = (SoftViewHolder) convertView.getTag();
			// When a column's icon tag is already set, bindSlot skips image loading, so this block
			// reloads that icon. If the tag differs from the new item's desc, it first tries a
			// bitmap cached under the desc with an http scheme prefix. Otherwise it shows the
			// placeholder and requests the image. The tag itself is not rewritten.
			if(item!=null&&holder.badgeIcon1.getTag()!=null){
				if (! (""+holder.badgeIcon1.getTag()).equals(item.getDesc())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext).getBitmap(
							"http://" + item.getDesc());
					if (bmp != null) {
						holder.badgeIcon1.setImageBitmap(bmp);
					} else {
						 holder.badgeIcon1.setImageResource(R.drawable.list_icon_shape);
						 if(item.getDesc()!=null){
							 ImageLoader.getInstance(adapterContext)
							 .displayImageOrPlaceholder(item.getDesc(),
									 holder.badgeIcon1); 
						}
					}
				} else {
					 holder.badgeIcon1.setImageResource(R.drawable.list_icon_shape);
					 if(item.getDesc()!=null){
						 ImageLoader.getInstance(adapterContext)
						 .displayImageOrPlaceholder(item.getDesc(),
								 holder.badgeIcon1); 
					}
				}
			}
			// Does the same icon refresh for the second column, only when index 3p+1 exists.
			if(position * 3 + 1 < gridItems.size()&& holder.badgeIcon2.getTag()!=null){
				
				if (!("" + holder.badgeIcon2.getTag())
						.equals(getItemAt(position * 3 + 1).getDesc())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext).getBitmap(
							"http://"
									+ getItemAt(position * 3 + 1).getDesc());
					if (bmp != null) {
						holder.badgeIcon2.setImageBitmap(bmp);
					} else {
						holder.badgeIcon2.setImageResource(R.drawable.list_icon_shape);	
						if(getItemAt(position * 3 + 1).getDesc()!=null){
								ImageLoader.getInstance(adapterContext)
								 .displayImageOrPlaceholder(
									getItemAt(position * 3 + 1)
											.getDesc(), holder.badgeIcon2);
						 }
					}
				} else {
					holder.badgeIcon2.setImageResource(R.drawable.list_icon_shape);
					  if(getItemAt(position * 3 + 1).getDesc()!=null){
						  ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(
										 getItemAt(position * 3 + 1) .getDesc(),
								 holder.badgeIcon2); 
						}
				}
			}
			// Does the same for the third column when index 3p+2 exists.
			if(position * 3 + 2 < gridItems.size()&& holder.badgeIcon3.getTag()!=null){
				
				if (!("" + holder.badgeIcon3.getTag())
						.equals(getItemAt(position * 3 + 2).getDesc())) {
					Bitmap bmp = ImageLoader.getInstance(adapterContext).getBitmap(
							"http://"
									+ getItemAt(position * 3 + 2).getDesc());
					if (bmp != null) {
						holder.badgeIcon3.setImageBitmap(bmp);
					} else {
						holder.badgeIcon3.setImageResource(R.drawable.list_icon_shape);
						if(getItemAt(position * 3 + 2).getDesc()!=null){ 
							ImageLoader.getInstance(adapterContext) .displayImageOrPlaceholder(
									getItemAt(position * 3 + 2) .getDesc(),
											 holder.badgeIcon3);
										}
						}
					} else {
						holder.badgeIcon3.setImageResource(R.drawable.list_icon_shape);
						if(getItemAt(position * 3 + 2).getDesc()!=null){
								ImageLoader.getInstance(adapterContext)
							.displayImageOrPlaceholder(getItemAt(position * 3 + 2).getDesc(),
										 holder.badgeIcon3);
							}
						}
			}
			
			
		}
		
		// Registers each item of the row so updateStatus can find it later. For row 2 this maps
		// items 6, 7 and 8 to slots "1", "2" and "3".
		viewMap.put(item.getVersion(), convertView);
		slotMap.put(item.getVersion(), "1");
		packageToId.put(item.getChannel(), item.getVersion());
		bindSlotOne(getItemAt(pos * 3), holder, pos * 3);
		// Missing columns are made INVISIBLE rather than GONE so they keep their space. Example:
		// with 7 items, row 2 binds only item 6 and hides columns two and three.
		if(pos * 3 + 1 < gridItems.size()) {
			viewMap.put(getItemAt(pos * 3 + 1).getVersion(), convertView);
			slotMap.put(getItemAt(pos * 3 + 1).getVersion(), "2");
			packageToId.put(getItemAt(pos * 3 + 1).getChannel(), getItemAt(pos * 3 + 1).getVersion());
			holder.rowNine.setVisibility(View.VISIBLE);
			bindSlotTwo(getItemAt(pos * 3 + 1), holder, pos * 3 + 1);
	}else{
		holder.rowNine.setVisibility(View.INVISIBLE);
	}
		if(pos * 3 + 2 < gridItems.size()){
			viewMap.put(getItemAt(pos * 3 + 2).getVersion(), convertView);
			slotMap.put(getItemAt(pos * 3 + 2).getVersion(), "3");
			packageToId.put(getItemAt(pos * 3 + 2).getChannel(), getItemAt(pos * 3 + 2).getVersion());
			holder.rowTen.setVisibility(View.VISIBLE);
			bindSlotThree(getItemAt(pos * 3 + 2), holder, pos * 3 + 2);
		}else{
			holder.rowTen.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	/**
	 * Finds the views of all three columns, their progress bars and the shared action text. It
	 * then stores the holder in the view's tag, where getView reads it back when the view is
	 * recycled.
	 */
	public void initHolder(SoftViewHolder holder, View convertView) {
		holder.rowEight = (LinearLayout) convertView.findViewById(R.id.ll_channel_item1);
		holder.badgeIcon1 = (ImageView) convertView.findViewById(R.id.im_channel_icon1);
		holder.detailText1 = (TextView) convertView.findViewById(R.id.updatecount_down1);// 下载显示
		holder.detailText2 = (TextView) convertView.findViewById(R.id.tv_channel1);

		holder.rowNine = (LinearLayout) convertView.findViewById(R.id.ll_channel_item2);
		holder.badgeIcon2 = (ImageView) convertView.findViewById(R.id.im_channel_icon2);
		holder.detailText3 = (TextView) convertView.findViewById(R.id.updatecount_down2);// 下载显示
		holder.detailText4 = (TextView) convertView.findViewById(R.id.tv_channel2);

		holder.rowTen = (LinearLayout) convertView.findViewById(R.id.ll_channel_item3);
		holder.badgeIcon3 = (ImageView) convertView.findViewById(R.id.im_channel_icon3);
		holder.detailText5 = (TextView) convertView.findViewById(R.id.updatecount_down3);// 下载显示
		holder.detailText6 = (TextView) convertView.findViewById(R.id.tv_channel3);
		
		holder.progressBar1 =(ProgressBar) convertView.findViewById(R.id.new_download_progress1);
		holder.progressBar2 =(ProgressBar) convertView.findViewById(R.id.new_download_progress2);
		holder.progressBar3 =(ProgressBar) convertView.findViewById(R.id.new_download_progress3);
		
		holder.actionText= (TextView)convertView.findViewById(R.id.new_pog_btn);
		
		
		convertView.setTag(holder);
	}

	/**
	 * Runs assignStatus on the item before anything reads its score, and records the item as
	 * itemOne for findHolder and updateStatus. The icon is loaded here only while the tag is null,
	 * as on a freshly inflated view.
	 */
	public void bindSlotOne(final SoftItem item,SoftViewHolder holder,int position) {
		downloadManager.assignStatus(item);
		holder.itemOne = item;

		if (holder.badgeIcon1.getTag() == null) {
			holder.badgeIcon1.setImageResource(R.drawable.list_icon_shape);
			holder.badgeIcon1.setTag(item.getDesc());
			if(item.getDesc()!=null){
				ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(item.getDesc(), holder.badgeIcon1);
			}
		}
		holder.detailText2.setText(item.getAppName());
		holder.detailText1.setVisibility(View.GONE);
		
		DownloadClickListener l = new DownloadClickListener(adapterContext,
				item, source, "1");
		holder.rowEight.setOnClickListener(l);
		// mainProgress is pointed at this column's bar before bindState runs. After a full row
		// bind it is left on the last bound column's bar.
		holder.mainProgress = holder.progressBar1;
		bindState(item, holder, "");
		
		// The bar is shown for status "2", "3" or "4", taken from the cached task if one exists,
		// otherwise from the score. This runs after bindState, so a stale "3" that bindState reset
		// to "1" hides the bar.
		String status = item.getScore();
		DownloadTask2 task = downloadManager.getCachedTask(item.getVersion());
		if(task!=null){
			status = task.getStatus();
		}
		
		if("2".equals(status)||"3".equals(status)||"4".equals(status)){
			holder.progressBar1.setVisibility(View.VISIBLE);
		}else{
			holder.progressBar1.setVisibility(View.GONE);
		}
	}

	/**
	 * Follows the same steps as bindSlotOne for the second column, recording the item as itemTwo.
	 */
	public void bindSlotTwo(final SoftItem item,SoftViewHolder holder,int position) {
		downloadManager.assignStatus(item);
		holder.itemTwo = item;

		if (holder.badgeIcon2.getTag() == null) {
			holder.badgeIcon2.setImageResource(R.drawable.list_icon_shape);
			holder.badgeIcon2.setTag(item.getDesc());
			if(item.getDesc()!=null){
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(item.getDesc(), holder.badgeIcon2);}
		}
		holder.detailText4.setText(item.getAppName());
		holder.detailText3.setVisibility(View.GONE);
		
		DownloadClickListener l = new DownloadClickListener(adapterContext,
				item, source, "1");
		holder.rowNine.setOnClickListener(l);
		holder.mainProgress = holder.progressBar2;
		bindState(item, holder, "");
		String status = item.getScore();
		DownloadTask2 task = downloadManager.getCachedTask(item.getVersion());
		if(task!=null){
			status = task.getStatus();
		}
		
		if("2".equals(status)||"3".equals(status)||"4".equals(status)){
			holder.progressBar2.setVisibility(View.VISIBLE);
		}else{
			holder.progressBar2.setVisibility(View.GONE);
		}
	}

	/**
	 * Follows the same steps for the third column, recording the item as itemThree.
	 */
	public void bindSlotThree(final SoftItem item, SoftViewHolder holder,int position) {
		downloadManager.assignStatus(item);
		holder.itemThree = item;

		if (holder.badgeIcon3.getTag() == null) {
			holder.badgeIcon3.setImageResource(R.drawable.list_icon_shape);
			holder.badgeIcon3.setTag(item.getDesc());
			if(item.getDesc()!=null){
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(item.getDesc(), holder.badgeIcon3);}
		}
		holder.detailText6.setText(item.getAppName());
		holder.detailText5.setVisibility(View.GONE);
		
		DownloadClickListener l = new DownloadClickListener(adapterContext, item, source,"1");
		holder.rowTen.setOnClickListener(l);
		holder.mainProgress = holder.progressBar3;
		bindState(item, holder, "");
		String status = item.getScore();
		DownloadTask2 task = downloadManager.getCachedTask(item.getVersion());
		if(task!=null){
			status = task.getStatus();
		}
		
		if("2".equals(status)||"3".equals(status)||"4".equals(status)){
			holder.progressBar3.setVisibility(View.VISIBLE);
		}else{
			holder.progressBar3.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses gridListView, the list passed to the constructor, rather than the inherited listView.
	 */
	@Override
	public void refreshVisible() {
		int first = gridListView.getFirstVisiblePosition();
		int last = gridListView.getLastVisiblePosition();
		for (int i = first; i <= last; i++) {
			onItemVisible(i);
		}
	}

	@Override
	public void onItemVisible(int position) {
		// Example: with first visible 4 and position 6, the index becomes (6 − 1) − (4 − 1) = 2,
		// and the child looked up is at 2 × 3 = 6.
		position = position - 1;
		if(position>=0){
			position = position - (gridListView.getFirstVisiblePosition()-1);
			View view = gridListView.getChildAt(position * 3);
			if (view != null && view.getTag() != null) {
				SoftViewHolder holder = (SoftViewHolder) view.getTag();
			}
		}
	}

	@Override
	public synchronized boolean addItems(List items) {
		boolean hasNew = false;
		for (int i = 0; i < items.size(); i++) {
			if (!this.gridItems.contains(items.get(i))) {
				this.gridItems.add((SoftItem) items.get(i));
				hasNew = true;
			}
		}
		if (hasNew) {
			notifyDataSetChanged();
		}
		return hasNew;
	}

	/**
	 * Looks the key up first as a version, then as a channel mapped to a version. It sets
	 * currentItem to the slot's item and returns the holder only if that item's version or channel
	 * equals the key, so a view recycled to show other items gives null. currentItem is changed
	 * even when null is returned.
	 */
	private SoftViewHolder findHolder(String key, String slot) {
		View itemBody = viewMap.get(key);
		if(itemBody==null){
			String id = packageToId.get(key);
			itemBody = viewMap.get(id);
		}
		if (itemBody != null && itemBody.getTag() != null) {
			SoftViewHolder h = (SoftViewHolder) itemBody.getTag();
			if (h != null) {
				if ("1".equals(slot)) {
					h.currentItem = h.itemOne;
				} else if ("2".equals(slot)) {
					h.currentItem = h.itemTwo;
				} else if ("3".equals(slot)) {
					h.currentItem = h.itemThree;
				}
				if (h.currentItem.getVersion().equals(key)||h.currentItem.getChannel().equals(key)) {
					return h;
				}
			}
		}
		return null;
	}

	@Override
	public void updateStatus(String status, String key, int process) {
		// Returns early because no row has been bound yet, so none can match.
		if(viewMap.size()==0){
			return ;
		}
		
		// The slot is found by version first, then through the channel-to-version map.
		String slot = slotMap.get(key);
		if (slot == null) {
			String k = packageToId.get(key);
			if(k!=null){
				slot = slotMap.get(k);
			}
		}
		
		if (slot != null) {
			SoftViewHolder h = findHolder(key, slot);
			if (h != null) {
				// Points currentItem and mainProgress at the slot's item and bar, and shows the
				// bar only for status "2", "3" or "4". Example: status "3" for slot "2" shows
				// progressBar2.
				if ("1".equals(slot)) {
					h.currentItem = h.itemOne;
					h.mainProgress = h.progressBar1;
					if("2".equals(status)||"3".equals(status)||"4".equals(status)){
						h.progressBar1.setVisibility(View.VISIBLE);
					}else{
						h.progressBar1.setVisibility(View.GONE);
					}
				} else if ("2".equals(slot)) {
					h.currentItem = h.itemTwo;
					h.mainProgress = h.progressBar2;
					if("2".equals(status)||"3".equals(status)||"4".equals(status)){
						h.progressBar2.setVisibility(View.VISIBLE);
					}else{
						h.progressBar2.setVisibility(View.GONE);
					}
				} else if ("3".equals(slot)) {
					h.currentItem = h.itemThree;
					h.mainProgress = h.progressBar3;
					if("2".equals(status)||"3".equals(status)||"4".equals(status)){
						h.progressBar3.setVisibility(View.VISIBLE);
					}else{
						h.progressBar3.setVisibility(View.GONE);
					}
				}
				
				if (h.currentItem.getVersion().equals(key)||h.currentItem.getChannel().equals(key)) {
					Logger.logDebug("downstatus", "twosoftid_: "
							+ h.currentItem.getVersion() + "   " + key);
					// Posts softId, status and process under MODE_FIRST to the holder's
					// downloadHandler.
					Message msg = new Message();
					Bundle data = new Bundle();
					Logger.logDebug("downloadNotifyL softId=" + key);
					data.putString("softId", key);
					data.putString("status", status);
					data.putInt("process", process);
					msg.setData(data);
					msg.what = MarketApi.MODE_FIRST;
					h.downloadHandler.sendMessage(msg);
				}
			}
		}

	}
}
