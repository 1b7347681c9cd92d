/*
 * Adapts a list of SoftItem entries into rows of a ListView, each showing an icon, name, size,
 * price, a flag hint and a download action. getView reuses rows through a SoftViewHolder stored as
 * the view's tag and then calls bindItem to fill it. Each bound row is recorded under the item's
 * version, and the item's channel is mapped to that version. updateStatus later uses these two
 * maps to find a row by either id and forward download progress to the row's handler.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftViewHolder;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;
import java.util.List;

/**
 * 应用列表的适配器，供应用列表显示使用
 */
public class SoftListAdapter2 extends SoftBaseAdapter {
	/**
	 * Holds the most recently bound row view for each item version. Because rows are recycled, an
	 * entry can point at a view that now shows another item, so findHolder checks the holder's
	 * current item before using it.
	 */
	HashMap<String, View> viewsBySoftId = new HashMap<String, View>();

	ListView softListView;
	private String sourceTag;
	/**
	 * Maps an item's channel to its version, so that a channel id can also be resolved to a row
	 * through viewsBySoftId.
	 */
	HashMap<String,String> softIdsByKey=new HashMap<String, String>();
	/**
	 * 构造函数：初始化应用列表、应用列表控件和下载管理
	 */
	public SoftListAdapter2(List<SoftItem> softList, ListView softListvVew, Context context,
			String sourceTag) {
		this.items = softList;
		this.softListView = softListvVew;
		this.context = context;
		this.sourceTag = sourceTag;
		downloadManager = SoftCache.getInstance(context);
	}

	public void setSourceTag(String sourceTag){
		this.sourceTag=sourceTag;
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
		// The row id is just the position, so ids do not stay with an item when the list changes.
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SoftViewHolder holder = null;
		SoftItem sortItem = (SoftItem) getItem(position);

		if (convertView == null) {
			holder = new SoftViewHolder();
			convertView = View.inflate(context, R.layout.ebook_fragment_list_item, null);
			findViews(holder, convertView);
		}else {
			holder = (SoftViewHolder) convertView.getTag();
			// 复用的视图对应了其他图标时重新加载图标
			if(holder.overlayIcon.getTag()!=null
					&&!(""+holder.overlayIcon.getTag()).equals(sortItem.getSortKey()) ){
				Bitmap dbf=ImageLoader.getInstance(context).getBitmap("http://"+sortItem.getSortKey());
				if(dbf!=null){
					holder.overlayIcon.setImageBitmap(dbf);
				}else{
					holder.overlayIcon.setImageResource(R.drawable.icon_shape);
					if(sortItem.getSortKey()!=null){
						ImageLoader.getInstance(context)
								.displayImageOrPlaceholder(sortItem.getSortKey(), holder.overlayIcon);
					}
				}
			}
		}
		bindItem(sortItem, holder, position);
		// Recording the view on every call keeps the last bound row for each version current as
		// rows scroll and are reused.
		viewsBySoftId.put(sortItem.getVersion(), convertView);
		softIdsByKey.put(sortItem.getChannel(), sortItem.getVersion());
		return convertView;
	}
	public void bindItem(SoftItem item, SoftViewHolder holder,
			int position) {
		holder.currentItem = item;
		// The item goes through the SoftCache instance before bindState draws the action button
		// from it.
		downloadManager.assignStatus(item);
		holder.currentItem = item;
		holder.infoText1.setText(item.getAppName());
		// Only a fresh row has no icon tag, so the first load happens here. Recycled rows are
		// reloaded in getView instead.
		if(holder.overlayIcon.getTag()==null){
			holder.overlayIcon.setTag(item.getSortKey());
			if(item.getSortKey()!=null){
				ImageLoader.getInstance(context)
						.displayImageOrPlaceholder(item.getSortKey(), holder.overlayIcon);
			} 
		}
		// A flag that is null or holds the literal text "null" or "NULL" shows an empty hint.
		if (item.getFlag() != null && !"null".equals(item.getFlag())&&!"NULL".equals(item.getFlag())) {
			holder.hintText.setText(item.getFlag());
		} else {
			holder.hintText.setText("");
		}
		holder.infoText2.setText(item.getSize());
		holder.infoText3.setText(item.getPrice());
		holder.overlayIcon.setTag(item.getSortKey());
		holder.actionText.setTag(item);
		bindState(item, holder,"");
		DownloadClickListener clickL = new DownloadClickListener(context, item,
				sourceTag,"1");
		holder.actionText.setOnClickListener(clickL);
		holder.actionText.setTag(item);
		// The arguments line up with the constructor's (message, position, sequenceId). The
		// bundle's "position" therefore receives sourceTag, and "sequenceId" receives the list
		// position as a string.
		OpenSoftInfoListener oeilistener = new OpenSoftInfoListener(item,
				sourceTag, "" + position);
		holder.leftLayout.setOnClickListener(oeilistener);
	}
	public void findViews(SoftViewHolder holder, View convertView) {
		holder.leftLayout = (RelativeLayout) convertView
				.findViewById(R.id.essence_item_body);
		holder.rightLayout = (RelativeLayout) convertView
				.findViewById(R.id.ess_right_rl);
		holder.overlayFrame = (FrameLayout) convertView
				.findViewById(R.id.ess_left_fl);
		holder.overlayIcon = (ImageView) convertView
				.findViewById(R.id.ess_soft_icon);
		holder.infoText1 = (TextView) convertView
				.findViewById(R.id.ess_soft_name);
		holder.infoText2 = (TextView) convertView
				.findViewById(R.id.ess_soft_size);
		holder.infoText3 = (TextView) convertView
				.findViewById(R.id.ess_soft_downloadnum);
		holder.mainProgress = (ProgressBar) convertView
				.findViewById(R.id.ess_download_progress);
		holder.actionText = (TextView) convertView
				.findViewById(R.id.ess_pog_btn);
		holder.hintText = (TextView) convertView
				.findViewById(R.id.ess_softr_indr);
		// Stores the holder as the tag, which getView, onItemVisible and findHolder all read back.
		convertView.setTag(holder);
	}

	@Override
	public void refreshVisible() {
		int first = softListView.getFirstVisiblePosition();
		int last = softListView.getLastVisiblePosition();
		for (int i = first; i <= last; i++) {
			onItemVisible(i);
		}
	}

	@Override
	public void onItemVisible(int position) {
		// Converts an adapter position to a child index of the ListView. The two minus-one offsets
		// cancel out, so the index is position minus the first visible position. For example,
		// position 5 with first visible 3 gives index 4 - 2 = 2. Position 0 is skipped because its
		// index is negative.
		int index = position - 1;
		if (index >= 0) {

			// 换算为相对于首个可见项的子视图索引
			int firstPosition = (softListView.getFirstVisiblePosition()) - 1;
			index = index - firstPosition;
			View view = softListView.getChildAt(index);
			if (view != null&&view.getTag()!=null) {
				SoftViewHolder holder = (SoftViewHolder) view.getTag();
				if (holder.overlayIcon.getTag() != null ) {
					String key = "" + holder.overlayIcon.getTag();
					ImageLoader.getInstance(context).displayImageOrPlaceholder(key, holder.overlayIcon);
				}
 
			}
		}
	}

	/**
	 * 根据应用ID在Map中查找View，直接找不到时再经映射表取得的ID查找
	 */
	private SoftViewHolder findHolder(String softId) {
		View vs = viewsBySoftId.get(softId);
		if (vs == null) {
			// On a miss, softId is treated as a channel and mapped to its version.
			String name = softIdsByKey.get(softId);
			vs = viewsBySoftId.get(name);
		}
		if (vs != null) {
		 	SoftViewHolder item = (SoftViewHolder) vs.getTag();
		 	// Rejects a recycled row whose holder now shows an item matching neither the version
		 	// nor the channel being asked for.
		 	if (item!=null && (item.currentItem.getVersion().equals(softId)
		 			|| item.currentItem.getChannel().equals(softId))) {
		 		return item;
		 	}
		}
		return null;
	}

	@Override
	public void updateStatus(String curStatus, String softId,
			int process) {
		// No row has been bound yet, so there is nothing to update.
		if (viewsBySoftId.size() == 0)
			return;
		SoftViewHolder holder = findHolder(softId);
		if (holder == null) {
			return;
		}
		if(!(holder.currentItem.getVersion().equals(softId) || holder.currentItem.getChannel().equals(softId))){
			return;
		}
		// Status "6" changes the button text at once, before the handler processes the message.
		if ("6".equals(curStatus)) {
			// 状态6时按钮显示为阅读
			holder.actionText.setText("阅读");
		}

		Message m = new Message();
		/*
		 * 创建要传递的内容，并将其打包到Bundle中
		 */
		Bundle data = new Bundle();
		Logger.logDebug("downloadNotifyL softId=" + softId);
		data.putString("softId", softId);
		data.putString("status", curStatus);
		data.putInt("process", process);

		/* 将Bundle数据包设置到Message中 */
		m.setData(data);
		// The message carries softId, status and process in its Bundle. It is sent to the handler
		// belonging to that row's holder.
		m.what = MarketApi.MODE_FIRST;
		// 然后发送消息
		holder.downloadHandler.sendMessage(m);
	}

	/**
	 * 应用列表项打开应用详情监听器
	 */
	public class OpenSoftInfoListener implements View.OnClickListener {

		private String sequenceId;

		private SoftItem message;

		private String position;
		public OpenSoftInfoListener(SoftItem message, String position,
				String sequenceId) {
			this.message = message;
			this.sequenceId = sequenceId;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Opens SoftInfoActivity with the item as a Parcelable plus the two strings given to
			// the constructor.
			Intent intent = new Intent(context, SoftInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("softItem", message);
			bundle.putString("sequenceId", sequenceId);
			bundle.putString("position", position);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

}
