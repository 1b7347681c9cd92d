/*
 * Base class for adapters that show items with a download status: it keeps a raw item list,
 * appends new items without duplicates and leaves most hooks empty for subclasses to override. Its
 * shared logic, bindState, works out an item's status code from the item's score and any cached
 * download task, resets stale states, and calls the matching display method on a SoftViewHolder.
 * Subclasses must assign downloadManager before any binding.
 */
package com.evletix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.model.ItemCache;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.MarketApi;

import java.util.List;

public class SoftBaseAdapter extends BaseAdapter{

	Context context;
	/**
	 * Holds a SoftCache, not a DownloadManager. bindState calls getCachedTask on it, so it must be
	 * assigned first; SoftGridAdapter does this in its constructor.
	 */
	SoftCache downloadManager;
	public List items;
	public ListView listView;
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setItems(List items) {
		this.items = items;
	}

	/**
	 * Calls onItemVisible for each visible position from first to last inclusive. setListView must
	 * be called first, and onItemVisible is empty in this class.
	 */
	public void refreshVisible() {
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		for (int i = first; i <= last; i++) {
			onItemVisible(i);
		}
	}

	protected void onItemVisible(int position) {}

	/**
	 * Appends each input element not already present by equals, keeping input order, and notifies
	 * only when something was added. Example: [a, b] plus [b, c, c] becomes [a, b, c] and returns
	 * true; the second c is skipped because the first was just added.
	 */
	public synchronized boolean addItems(List items) {
		boolean hasNew = false;
		for (int i = 0; i < items.size(); i++) {
			if (!this.items.contains(items.get(i))) {
				this.items.add(items.get(i));
				hasNew = true;
			}
		}
		if (hasNew) {
			notifyDataSetChanged();
		}
		return hasNew;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Placeholders that return null or 0; SoftGridAdapter overrides getItem, getItemId and
	 * getView.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public void setCheckable(boolean check) {
		
	}
	
	public void onSearchText(String text) {
		
	}
	
	public void onCategoryChanged(String type) {
		
	}
	
	public void onSortChanged(String sort) {
	}
	
	public void onFilterChanged(String filter) {
		
	}
	
	public synchronized boolean addEntries(List<ItemCache> entries) {
		return false;
	}
	
	public void updateStatus(String status, String key, int process){
	}
	
	/**
	 * Status starts as the item's score. For score "9" the cached task's status replaces it only
	 * when the task exists, its status is not "6" and SoftCache holds the item's channel. For any
	 * other score, a present task and a cached channel are enough. Example: score "0", task status
	 * "3", channel cached gives "3".
	 */
	public void bindState(final SoftItem item,SoftViewHolder holder,String source){
		String status = item.getScore();
		DownloadTask2 tempTask;
		 if("9".equals(status)){
			 tempTask = downloadManager.getCachedTask(item.getVersion());
			 if(tempTask!=null&&!"6".equals(tempTask.getStatus())){
	            if(SoftCache.getInstance(context).containsSoftItem(item.getChannel())){
	            	status = tempTask.getStatus();
	            }
			 }
	        }else {
	        	tempTask = downloadManager.getCachedTask(item.getVersion());
	            if(tempTask!=null && SoftCache.getInstance(context).containsSoftItem(item.getChannel())){
	            	status = tempTask.getStatus();
	            }
	        }
		 
		 // True only when the large icon URL field equals one of the two channel code constants; a
		 // null field leaves it false. The flag is passed to showOpen and showDownloadState.
		 boolean isNeedValid = false;
			if(item.getIconUrlLarge()!=null){
				String md5 = item.getIconUrlLarge();
				
				MarketApi.getInstance(context);
				if(MarketApi.CHANNEL_CODE_21.equals(md5)){
					isNeedValid = true;
				}else{
					MarketApi.getInstance(context);
					if(MarketApi.CHANNEL_CODE_11.equals(md5)){
						isNeedValid = true;
					}else{
						isNeedValid = false;
					}
				}
			}
		 // States 2 or 3 with no active download are reset to 1 and, when a task exists, reported
		 // as a failure with error code 0.
		 if(("3".equals(status) || "2".equals(status))&&!DownloadManager.getInstance(MyApp.getInstance()).isDownloading(item.getVersion())){
			 item.setScore("1");
			 status = "1";
			 
			 if(tempTask!=null){
				 tempTask.setStatus("1");
				 tempTask.setErrorCode(0);
				 DownloadManager.getInstance(MyApp.getInstance()).onDownloadFailed(tempTask, "", false);
			 }
		 }
		 
		 // "10" falls back to "5" unless SoftCache marks the item's version as an extra id.
		 if("10".equals(status)){
			 if(!SoftCache.getInstance(MyApp.getInstance()).isExtraId(item.getVersion())){
				 item.setScore("5");
				 status ="5";
			 }
		 }
		 
		 // The branch for 2 uses tempTask without a null check; states 4 and 1 show 0 without a task.
		 if("2".equals(status)) {
				holder.showWaiting(tempTask.getErrorCode());
			} else if(tempTask!=null && "3".equals(status)) {
				holder.showPaused(tempTask.getErrorCode());
			} else if("4".equals(status)) {
				holder.showResuming(tempTask!=null ? tempTask.getErrorCode() : 0);
			} else if("1".equals(status)) {
				holder.showRetrying(tempTask!=null ? tempTask.getErrorCode() : 0);
			} else if("5".equals(status)) {
				holder.showInstall();
			} else if ("10".equals(status)){
				holder.showInstalling();
			} else if("6".equals(status)) {
				if(holder!=null){
					holder.showOpen(isNeedValid, source);
				}
			} else if("7".equals(status)) {
				holder.showFailed();
			} else if("9".equals(status)) {
				holder.showUpdating();
			} else {
				holder.showDownloadState(isNeedValid, source);
			}
	}
}
