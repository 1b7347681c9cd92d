/*
 * Lists head-to-head app comparisons; each row is a SoftGroup of two or three SoftItems, shown
 * with icons, names, sizes, vote percentages, a winner badge and a download button per item.
 * getView picks a two- or three-item layout from the group's size string and caches child views in
 * a PkViewHolder. It also records the row under the group name. bindPkGroup fills the row and
 * registers every item's version and channel against that group name. updateStatus receives
 * download progress, finds the row through those maps and posts a message to the holder's handler,
 * which repaints one item's button slot. A timer per holder cycles the group's tag strings through
 * a text line.
 */
package com.evletix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftGroup;
import com.evletix.model.SoftItem;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.view.PkPercentView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Row adapter for the comparison list; its three lookup maps connect download events back to the
 * rows on screen.
 */
public class PkListAdapter extends SoftBaseAdapter {

	/**
	 * These constants double as keys of PkViewHolder.statusViews. 0 and 1 are the two list view
	 * types and also the left and right item slots. 2 is only the third item's slot and is never
	 * returned by getItemViewType.
	 */
	private static final int VIEW_TYPE_TWO = 0;
	private static final int VIEW_TYPE_THREE = 1;
	private static final int VIEW_TYPE_SPARE = 2;

	/**
	 * Maps a group name to the row view last bound for it. A recycled view is stored again under
	 * each new group name, so several names can point to one view. Entries are only added or
	 * overwritten.
	 */
	HashMap<String, View> itemViews = new HashMap<String, View>();
	/**
	 * Maps an item version to its group name; filled in bindPkGroup and tried first by
	 * findHolderBySoftId.
	 */
	HashMap<String, String> groupBySoftId = new HashMap<String, String>();
	/**
	 * Maps an item channel to its group name; used when the id is not a known version.
	 */
	HashMap<String, String> groupByPackage = new HashMap<String, String>();

	/**
	 * The ListView is kept so refreshVisible and onItemVisible can map positions to child views;
	 * downloadManager comes from SoftCache.
	 */
	public PkListAdapter(Context context, ListView softListView) {
		this.context = context;
		this.listView = softListView;
		downloadManager = SoftCache.getInstance(this.context);
	}

	@Override
	public void setItems(List softItems) {
		items = softItems;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		SoftGroup pkGroup = (SoftGroup) items.get(position);
		if ("2".equals(pkGroup.getSize())) {
			return VIEW_TYPE_TWO;
		} else {
			return VIEW_TYPE_THREE;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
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

		SoftGroup pkGroup = (SoftGroup) this.getItem(position);
		PkViewHolder viewholder = null;

		int viewType = this.getItemViewType(position);

		if (convertView == null) {
			// 配置item的布局
			switch (viewType) {
			case VIEW_TYPE_TWO:
				viewholder = new PkViewHolder();
				convertView = View.inflate(context, R.layout.pklist_twoitems, null);
				bindItemViews(viewholder, convertView, VIEW_TYPE_TWO);
				break;
			case VIEW_TYPE_THREE:
				viewholder = new PkViewHolder();
				convertView = View.inflate(context, R.layout.pklist_threeitems, null);
				bindItemViews(viewholder, convertView, VIEW_TYPE_THREE);
				break;
			}
			// Must follow bindItemViews, because it captures the button and size views just looked
			// up.
			viewholder.initStatusViews();
		} else {
			viewholder = (PkViewHolder) convertView.getTag();
		}

		itemViews.put(pkGroup.getName(), convertView);
		viewholder.bindPkGroup(pkGroup, viewType);
		return convertView;
	}

	/**
	 * Chooses one item's button image and label. The starting status is the item's score, replaced
	 * by the cached task's status when a task exists for the version. A status of 2 or 3 with no
	 * active download in DownloadManager becomes 1 in the item, in the task and through the
	 * manager's failure path, so a stale waiting or downloading state shows retry. Status 10 falls
	 * back to 5 unless SoftCache lists the version as an extra id. Example: score 3, no task, not
	 * downloading gives downStatus 1, and showRetry runs with error code 0.
	 */
	private void applyItemState(SoftItem softItem, PkViewHolder viewholder, int position) {
		String downStatus = softItem.getScore();
		DownloadTask2 task = downloadManager.getCachedTask(softItem.getVersion());
		if (null != task) {
			downStatus = task.getStatus();
		}

		// 3D特效
		boolean is3D = false;
		// An icon tag of "11" or "21" sets is3D, which is passed to showOpen and
		// showDefaultStatus.
		if (null != softItem.getIconUrlLarge()) {
			final String tagString = softItem.getIconUrlLarge();
			if (tagString.equals("11") || tagString.equals("21")) {
				is3D = true;
			}
		}

		if (("3".equals(downStatus) || "2".equals(downStatus)) && !DownloadManager.getInstance(MyApp.getInstance()).isDownloading(softItem.getVersion())) {
			softItem.setScore("1");
			downStatus = "1";
			if (null != task) {
				task.setStatus("1");
				task.setErrorCode(0);
				DownloadManager.getInstance(MyApp.getInstance()).onDownloadFailed(task, "", false);
			}
		}

		if ("10".equals(downStatus)) {
			boolean isext = SoftCache.getInstance(MyApp.getInstance()).isExtraId(softItem.getVersion());
			if (!isext) {
				softItem.setScore("5");
				downStatus = "5";
			}
		}

		// Here the percent argument of showWaiting, showProgress and showRetry receives the task's
		// error code, while the handler passes the reported progress; position picks the slot in
		// statusViews.
		if ("2".equals(downStatus)) {
			viewholder.showWaiting(task.getErrorCode(), position);
		} else if (null != task && "3".equals(downStatus)) {
			viewholder.showProgress(task.getErrorCode(), position);
		} else if ("4".equals(downStatus)) {
			viewholder.showResume(position);
		} else if ("1".equals(downStatus)) {
			viewholder.showRetry(null != task ? task.getErrorCode() : 0, position);
		} else if ("5".equals(downStatus)) {
			viewholder.showInstallPrompt(position);
		} else if ("6".equals(downStatus)) {
			viewholder.showOpen(is3D, position);
		} else if ("7".equals(downStatus)) {
			viewholder.showInstallFailed(position);
		} else if ("10".equals(downStatus)) {
			viewholder.showInstalling(position);
		} else {
			viewholder.showDefaultStatus(is3D, position);
		}
	}

	/**
	 * Looks up every child view once per inflated row and stores the holder as the view's tag,
	 * which getView, findHolderBySoftId and onItemVisible read back. Third-item views are looked
	 * up only for the three-item layout, so in a two-item row they stay null.
	 */
	private void bindItemViews(PkViewHolder viewholder, View convertView, int viewType) {
		viewholder.titleOne = (TextView) convertView.findViewById(R.id.title_one);
		viewholder.titleTwo = (TextView) convertView.findViewById(R.id.title_two);
		viewholder.nameOne = (TextView) convertView.findViewById(R.id.name_one);
		viewholder.nameTwo = (TextView) convertView.findViewById(R.id.name_two);
		viewholder.sizeOne = (TextView) convertView.findViewById(R.id.size_one);
		viewholder.sizeTwo = (TextView) convertView.findViewById(R.id.size_two);

		viewholder.iconOne = (ImageView) convertView.findViewById(R.id.icon_one);
		viewholder.iconTwo = (ImageView) convertView.findViewById(R.id.icon_two);
		viewholder.vectoryOne = (ImageView) convertView.findViewById(R.id.vectory_one);
		viewholder.vectoryTwo = (ImageView) convertView.findViewById(R.id.vectory_two);
		viewholder.downBtnOne = (ImageView) convertView.findViewById(R.id.downbtn_one);
		viewholder.downBtnTwo = (ImageView) convertView.findViewById(R.id.downbtn_two);

		viewholder.pkpOne = (PkPercentView) convertView.findViewById(R.id.pkp_one);
		viewholder.pkpTwo = (PkPercentView) convertView.findViewById(R.id.pkp_two);

		viewholder.lunboText = (TextView) convertView.findViewById(R.id.lunbo);
		// Stays hidden until bindPkGroup finds tags for the group.
		viewholder.lunboText.setVisibility(View.GONE);

		if (viewType == VIEW_TYPE_THREE) {
			viewholder.nameThree = (TextView) convertView.findViewById(R.id.name_three);
			viewholder.sizeThree = (TextView) convertView.findViewById(R.id.size_three);
			viewholder.downBtnThree = (ImageView) convertView.findViewById(R.id.downbtn_three);
			viewholder.vectoryThree = (ImageView) convertView.findViewById(R.id.vectory_three);
			viewholder.iconThree = (ImageView) convertView.findViewById(R.id.icon_three);
			viewholder.pkpThree = (PkPercentView) convertView.findViewById(R.id.pkp_three);
		}
		convertView.setTag(viewholder);
	}

	/**
	 * Holds per-row state: the bound group, the cached views, the status-slot table, the item
	 * index last matched by a status update, and the tag ticker. As an inner class it reads the
	 * adapter's context and downloadManager and writes the adapter's lookup maps.
	 */
	class PkViewHolder {

		private Timer ticker;
		private TimerTask tickerTask;

		SoftGroup pkGroup;

		/**
		 * Becomes true only inside a tick on the UI thread, not when the timer is scheduled, and
		 * becomes false when the timer cancels itself.
		 */
		boolean tickerStarted = false;

		/**
		 * Maps slot index 0, 1 or 2 to {button ImageView, size TextView}; the show* methods cast
		 * elements 0 and 1 to match.
		 */
		Map<Integer, View[]> statusViews = new HashMap<Integer, View[]>();
		/**
		 * Index into pkGroup's items, set by findHolderBySoftId. It is -1 until the first match
		 * and keeps its value when a later lookup finds no match.
		 */
		int selectedIndex = -1;

		TextView titleOne;
		TextView titleTwo;
		TextView nameOne;
		TextView nameTwo;
		TextView nameThree;
		TextView sizeOne;
		TextView sizeTwo;
		TextView sizeThree;
		TextView lunboText;

		ImageView iconOne;
		ImageView iconTwo;
		ImageView iconThree;
		ImageView vectoryOne;
		ImageView vectoryTwo;
		ImageView vectoryThree;
		ImageView downBtnOne;
		ImageView downBtnTwo;
		ImageView downBtnThree;

		PkPercentView pkpOne;
		PkPercentView pkpTwo;
		PkPercentView pkpThree;

		/**
		 * Created while the holder is built in getView, so the no-argument Handler is tied to that
		 * thread's looper and messages are handled on the UI thread. It reads softId, status and
		 * process from the bundle and acts only on MarketApi.MODE_FIRST messages. It touches only
		 * the item at selectedIndex, and only when that item's version or channel equals softId.
		 * It writes the status into the item's score, so a later rebind starts from it, then
		 * repaints that slot. An unknown status resets the score to 0 and shows the default
		 * button.
		 */
		public Handler downloadHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);

				String softId = (String) msg.getData().get("softId");
				String status = (String) msg.getData().get("status");
				Integer percent = (Integer) msg.getData().get("process");

				if (-1 != selectedIndex) {
					SoftItem softItem = pkGroup.getItems().get(selectedIndex);

					// 3D特效
					boolean is3D = false;
					if (null != softItem.getIconUrlLarge()) {
						final String tagString = softItem.getIconUrlLarge();
						if (tagString.equals("11") || tagString.equals("21")) {
							is3D = true;
						}
					}

					if ((softItem.getVersion().equals(softId) || softItem.getChannel().equals(softId)) && softItem != null) {
						Logger.logDebug("取消下载：downStatus：" + status);
						if (msg.what == MarketApi.MODE_FIRST) {
							if ("2".equals(status)) {
								softItem.setScore("2");
								showWaiting(percent, selectedIndex);
							} else if ("3".equals(status)) {
								softItem.setScore("3");
								showProgress(percent, selectedIndex);
							} else if ("1".equals(status)) {
								softItem.setScore("1");
								showRetry(percent, selectedIndex);
							} else if ("5".equals(status)) {
								softItem.setScore("5");
								showInstallPrompt(selectedIndex);
							} else if ("6".equals(status)) {
								softItem.setScore("6");
								showOpen(is3D, selectedIndex);
							} else if ("7".equals(status)) {
								softItem.setScore("7");
								showInstallFailed(selectedIndex);
							} else if ("4".equals(status)) {
								softItem.setScore("4");
								showResume(selectedIndex);
							} else if ("10".equals(status)) {
								softItem.setScore("10");
								showInstalling(selectedIndex);
							} else {
								softItem.setScore("0");
								showDefaultStatus(is3D, selectedIndex);
							}
						}
					}
				}
			}
		};

		/**
		 * Must run once per holder after the views are bound. In a two-item row the third entry
		 * holds nulls, so only slots 0 and 1 may be passed to the show* methods for such rows.
		 */
		public void initStatusViews() {
			// left
			statusViews.put(VIEW_TYPE_TWO, new View[] { downBtnOne, sizeOne });
			// right
			statusViews.put(VIEW_TYPE_THREE, new View[] { downBtnTwo, sizeTwo });
			// spare
			statusViews.put(VIEW_TYPE_SPARE, new View[] { downBtnThree, sizeThree });
		}

		/**
		 * Opens SoftInfoActivity for the item under the tapped icon (index 0, 1 or 2 of the
		 * current pkGroup), passed as a Parcelable under "softItem". It is set only on the three
		 * icon views.
		 */
		View.OnClickListener iconClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;
				Bundle bundle = null;
				switch (v.getId()) {
				case R.id.icon_one:
					intent = new Intent(context, SoftInfoActivity.class);
					bundle = new Bundle();
					bundle.putParcelable("softItem", (Parcelable) pkGroup.getItems().get(0));
					bundle.putString("sequenceId", "sequenceId");
					bundle.putString("position", "position");
					break;
				case R.id.icon_two:
					intent = new Intent(context, SoftInfoActivity.class);
					bundle = new Bundle();
					bundle.putParcelable("softItem", (Parcelable) pkGroup.getItems().get(1));
					bundle.putString("sequenceId", "sequenceId");
					bundle.putString("position", "position");
					break;
				case R.id.icon_three:
					intent = new Intent(context, SoftInfoActivity.class);
					bundle = new Bundle();
					bundle.putParcelable("softItem", (Parcelable) pkGroup.getItems().get(2));
					bundle.putString("sequenceId", "sequenceId");
					bundle.putString("position", "position");
					break;
				}
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		};

		/**
		 * Fills the row from group. The item count minus two must equal viewType: two items give 0
		 * and three give 1. On a mismatch it logs and returns before pkGroup changes, leaving the
		 * previous content. Items 0 and 1 are handled for both layouts and item 2 only in the
		 * three-item case. Each item gets its status assigned from the cache, its version and
		 * channel mapped to the group name, and its icon, name, size, percentage, download
		 * listener and button state set.
		 */
		void bindPkGroup(SoftGroup group, int viewType) {
			lunboText.setVisibility(View.GONE);
			// 每组中的软件数量与viewType不一致
			if ((group.getItems().size() - 2) != viewType) {
				Logger.logError("gloable", "这组pk的type与softitem个数对不上@type_:" + viewType + " size()_:" + (group.getItems().size() - 2));
				return;
			}

			pkGroup = group;
			// 检查缓存 更新下载状态
			downloadManager.assignStatus(group.getItems().get(0));
			downloadManager.assignStatus(group.getItems().get(1));

			// 每一个软件根据softId(version)对应一个组名
			groupBySoftId.put(group.getItems().get(0).getVersion(), group.getName());
			groupBySoftId.put(group.getItems().get(1).getVersion(), group.getName());

			// 每一个软件根据channel(包名)对应一个组名
			groupByPackage.put(group.getItems().get(0).getChannel(), group.getName());
			groupByPackage.put(group.getItems().get(1).getChannel(), group.getName());

			// Kept as a float so the divisions below are floating point; it is cast to int for the
			// participant count in titleTwo.
			float totalParticipant = 0; // 总参与人数
			int percentOne = 0;
			int percentTwo = 0;
			int percentThree = 0;

			switch (viewType) {
			case VIEW_TYPE_TWO:
				int participantOne = group.getItems().get(0).getParticipantCount();
				int participantTwo = group.getItems().get(1).getParticipantCount();
				totalParticipant = participantOne + participantTwo;
				if (totalParticipant != 0) {
					// Two-item percentages are rounded to nearest. Counts 1 and 2 give a total of
					// 3: 1/3*100+0.5 = 33.83 gives 33, and 2/3*100+0.5 = 67.17 gives 67. With a
					// zero total both stay 0.
					percentOne = (int) ((float) participantOne / totalParticipant * 100 + 0.5f);
					percentTwo = (int) ((float) participantTwo / totalParticipant * 100 + 0.5f);
				}
				// The badge follows the raw counts; on a tie both badges show and neither bar is
				// marked positive.
				if (participantOne > participantTwo) {
					vectoryOne.setVisibility(View.VISIBLE);
					vectoryTwo.setVisibility(View.GONE);
					pkpOne.setPositive(true);
					pkpTwo.setPositive(false);
				} else if (participantOne < participantTwo) {
					vectoryOne.setVisibility(View.GONE);
					vectoryTwo.setVisibility(View.VISIBLE);
					pkpOne.setPositive(false);
					pkpTwo.setPositive(true);
				} else {
					vectoryOne.setVisibility(View.VISIBLE);
					vectoryTwo.setVisibility(View.VISIBLE);
					pkpOne.setPositive(false);
					pkpTwo.setPositive(false);
				}
				break;
			case VIEW_TYPE_THREE:

				// 每一个软件根据softId(version)对应一个组名
				groupBySoftId.put(group.getItems().get(2).getVersion(), group.getName());
				// 每一个软件根据channel(包名)对应一个组名
				groupByPackage.put(group.getItems().get(2).getChannel(), group.getName());

				downloadManager.assignStatus(group.getItems().get(2));

				// 设置图标
				iconThree.setTag(group.getItems().get(2).getDesc());
				ImageLoader.getInstance(context).displayImageOrPlaceholder(group.getItems().get(2).getDesc(), iconThree);
				iconThree.setOnClickListener(iconClickListener);

				int participantOneTHREE = group.getItems().get(0).getParticipantCount();
				int participantTwoTHREE = group.getItems().get(1).getParticipantCount();
				int participantThreeTHREE = group.getItems().get(2).getParticipantCount();

				// 总人数
				totalParticipant = participantOneTHREE + participantTwoTHREE + participantThreeTHREE;
				if (totalParticipant != 0) {
					// Three-item percentages are truncated, not rounded, so they can sum to less
					// than 100; counts 1, 1, 1 give 33 each, 99 in total.
					percentOne = (int) ((float) participantOneTHREE / totalParticipant * 100);
					percentTwo = (int) ((float) participantTwoTHREE / totalParticipant * 100);
					percentThree = (int) ((float) participantThreeTHREE / totalParticipant * 100);
				}

				// 胜利标志
				if (percentOne > percentTwo && percentOne > percentThree) {
					vectoryOne.setVisibility(View.VISIBLE);
					vectoryTwo.setVisibility(View.GONE);
					vectoryThree.setVisibility(View.GONE);
					pkpOne.setPositive(true);
					pkpTwo.setPositive(false);
					pkpThree.setPositive(false);
				} else if (percentTwo > percentOne && percentTwo > percentThree) {
					vectoryOne.setVisibility(View.GONE);
					vectoryTwo.setVisibility(View.VISIBLE);
					vectoryThree.setVisibility(View.GONE);
					pkpOne.setPositive(false);
					pkpTwo.setPositive(true);
					pkpThree.setPositive(false);
				} else if (percentThree > percentOne && percentThree > percentTwo) {
					vectoryOne.setVisibility(View.GONE);
					vectoryTwo.setVisibility(View.GONE);
					vectoryThree.setVisibility(View.VISIBLE);
					pkpOne.setPositive(false);
					pkpTwo.setPositive(false);
					pkpThree.setPositive(true);
				}

				// 胜利标签
				if (percentOne == percentTwo && percentOne > percentThree) {
					vectoryOne.setVisibility(View.VISIBLE);
					vectoryTwo.setVisibility(View.VISIBLE);
					vectoryThree.setVisibility(View.GONE);
					pkpOne.setPositive(true);
					pkpTwo.setPositive(true);
					pkpThree.setPositive(false);
				}
				if (percentOne == percentThree && percentOne > percentTwo) {
					vectoryOne.setVisibility(View.VISIBLE);
					vectoryTwo.setVisibility(View.GONE);
					vectoryThree.setVisibility(View.VISIBLE);
					pkpOne.setPositive(true);
					pkpTwo.setPositive(false);
					pkpThree.setPositive(true);
				}
				if (percentTwo == percentThree && percentTwo > percentOne) {
					vectoryOne.setVisibility(View.GONE);
					vectoryTwo.setVisibility(View.VISIBLE);
					vectoryThree.setVisibility(View.VISIBLE);
					pkpOne.setPositive(false);
					pkpTwo.setPositive(true);
					pkpThree.setPositive(true);
				}
				// A three-way tie with a nonzero share is redrawn as 34/33/33 with the first item
				// as sole winner; counts 1, 1, 1 truncate to 33 each and become 34, 33, 33. A
				// three-way tie at 0 only happens with a zero total, and the check below then
				// hides the badges.
				if (percentTwo == percentThree && percentTwo == percentOne) {
					if (percentOne != 0) {
						percentOne = 34;
						percentTwo = 33;
						percentThree = 33;
					}
					vectoryOne.setVisibility(View.VISIBLE);
					vectoryTwo.setVisibility(View.GONE);
					vectoryThree.setVisibility(View.GONE);
					pkpOne.setPositive(true);
					pkpTwo.setPositive(false);
					pkpThree.setPositive(false);
				}

				nameThree.setText(group.getItems().get(2).getAddress());
				pkpThree.setPercent(percentThree);
				DownloadClickListener listener3 = new DownloadClickListener(context, group.getItems().get(2), "pk", "1");
				downBtnThree.setOnClickListener(listener3);
				sizeThree.setText(group.getItems().get(2).getSize());

				// Slot 2 is the spare entry of statusViews, which holds real views only in this
				// layout.
				applyItemState(group.getItems().get(2), this, 2);
				break;
			default:
				break;
			}
			// 如果总参与人数为0，则胜利图标都不显示
			if (totalParticipant == 0) {
				vectoryOne.setVisibility(View.GONE);
				vectoryTwo.setVisibility(View.GONE);
				if (viewType == VIEW_TYPE_THREE) {
					vectoryThree.setVisibility(View.GONE);
				}
			}

			// 左右上角图标
			iconOne.setTag(group.getItems().get(0).getDesc());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(group.getItems().get(0).getDesc(), iconOne);
			iconOne.setOnClickListener(iconClickListener);

			iconTwo.setTag(group.getItems().get(1).getDesc());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(group.getItems().get(1).getDesc(), iconTwo);
			iconTwo.setOnClickListener(iconClickListener);

			// 标题、参与用户、软件名称、大小
			titleOne.setText(group.getVersion());
			titleTwo.setText(((int) totalParticipant) + "人参与");
			nameOne.setText(group.getItems().get(0).getAddress());
			nameTwo.setText(group.getItems().get(1).getAddress());

			// 进度条
			pkpOne.setPercent(percentOne);
			pkpTwo.setPercent(percentTwo);

			// 下载按钮
			DownloadClickListener listener1 = new DownloadClickListener(context, group.getItems().get(0), "pk", "1");
			downBtnOne.setOnClickListener(listener1);
			DownloadClickListener listener2 = new DownloadClickListener(context, group.getItems().get(1), "pk", "1");
			downBtnTwo.setOnClickListener(listener2);

			sizeOne.setText(group.getItems().get(0).getSize());
			sizeTwo.setText(group.getItems().get(1).getSize());

			// 设置前两个的状态
			applyItemState(group.getItems().get(0), this, 0);
			applyItemState(group.getItems().get(1), this, 1);

			// 轮播文字
			if (null != group.getTags() && group.getTags().length > 0) {
				lunboText.setVisibility(View.VISIBLE);
				// The ticker is started only when none runs for this holder. Rebinding to another group reuses the
				// running timer, which reads pkGroup on every tick, so it shows the current
				// group's tags.
				if (!tickerStarted) {
					startTicker();
				}
			} else {
				lunboText.setVisibility(View.GONE);
			}
		}

		/**
		 * Each show* method repaints the button image and size label of slot index. Only
		 * showProgress prints its percent argument, and showOpen and showDefaultStatus ignore
		 * is3D.
		 */
		public void showInstalling(int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.pk_install);
			((TextView) this.statusViews.get(index)[1]).setText("安装中");
		}

		public void showWaiting(int percent, int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.pk_downloading);
			((TextView) this.statusViews.get(index)[1]).setText("等待");
		}

		public void showProgress(int percent, int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.pk_downloading);
			((TextView) this.statusViews.get(index)[1]).setText(percent + "%");
		}

		public void showResume(int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.pk_pause);
			((TextView) this.statusViews.get(index)[1]).setText("继续");
		}

		public void showRetry(int percent, int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.downbtn);
			((TextView) this.statusViews.get(index)[1]).setText("重试");
		}

		public void showInstallPrompt(int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.pk_install);
			((TextView) this.statusViews.get(index)[1]).setText("点击安装");
		}

		public void showOpen(boolean is3D, int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.pk_open);
			((TextView) this.statusViews.get(index)[1]).setText("打开");
		}

		public void showInstallFailed(int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.downbtn);
			((TextView) this.statusViews.get(index)[1]).setText("安装失败");
		}

		/**
		 * Restores the size label from the item at index in pkGroup, so pkGroup must already be
		 * set by bindPkGroup.
		 */
		public void showDefaultStatus(boolean is3D, int index) {
			((ImageView) this.statusViews.get(index)[0]).setImageResource(R.drawable.downbtn);
			((TextView) this.statusViews.get(index)[1]).setText(pkGroup.getItems().get(index).getSize());
		}

		/**
		 * Index of the next tag to show; it is wrapped to 0 both before and after each use.
		 */
		private int tickIndex = -1;
		private long tickIntervalMs = 5000;

		/**
		 * The Timer thread only posts work to the main handler, so the view is touched on the UI
		 * thread. The first tick runs at once and repeats every tickIntervalMs (5000 ms). Once a
		 * group has no tags, or the row is off the window (discarded, or its screen closed), the
		 * whole timer is cancelled; binding the row again starts a new one.
		 */
		public void startTicker() {
			ticker = new Timer();
			tickerTask = new TimerTask() {
				@Override
				public void run() {
					MyApp.getInstance().mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (lunboText.getWindowToken() != null && pkGroup.getTags() != null && pkGroup.getTags().length > 0) {
								lunboText.setVisibility(View.VISIBLE);
								// With three tags, successive ticks show tags 0, 1, 2, then 0
								// again.
								if (tickIndex < 0 || tickIndex >= pkGroup.getTags().length) {
									tickIndex = 0;
								}
								tickerStarted = true;
								lunboText.setText(pkGroup.getTags()[tickIndex++]);
								if (tickIndex >= pkGroup.getTags().length) {
									tickIndex = 0;
								}
							} else {
								ticker.cancel();
								tickerStarted = false;
							}
						}
					});
				}
			};
			ticker.schedule(tickerTask, 0, tickIntervalMs);
		}
	}

	@Override
	public void updateStatus(String status, String softId, int process) {
		if (itemViews.size() != 0) {
			PkViewHolder viewHolder = findHolderBySoftId(softId);
			if (null != viewHolder && viewHolder.selectedIndex != -1 && viewHolder.pkGroup.getItems().get(viewHolder.selectedIndex).getChannel().equals(softId)) {
				Message msg = new Message();

				Bundle data = new Bundle();
				Logger.logDebug("downloadNotifyL softId=" + softId);
				data.putString("softId", softId);
				data.putString("status", status);
				data.putInt("process", process);
				msg.setData(data);
				msg.what = MarketApi.MODE_FIRST;
				viewHolder.downloadHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void refreshVisible() {
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			onItemVisible(i);
		}
	}

	/**
	 * Resolves an id to its row. It finds the group name by version first, else by channel, then
	 * the view registered for that name and its holder, and sets selectedIndex to the first item
	 * of the holder's current group whose version or channel equals the id. A recycled view can be
	 * listed under an older group name and may now show another group; then no item matches and
	 * the holder is returned with selectedIndex unchanged. It returns null when no group or view
	 * is registered.
	 */
	private PkViewHolder findHolderBySoftId(String itemSoftId) {
		PkViewHolder viewHolder = null;
		String groupName = null;
		// 先根据softId(version)找，如果找不到根据channel(包名)找
		if (null != groupBySoftId.get(itemSoftId)) {
			groupName = groupBySoftId.get(itemSoftId);
		} else {
			groupName = groupByPackage.get(itemSoftId);
		}
		View itemView = null;
		if (null != groupName) {
			itemView = itemViews.get(groupName);
		}
		if (itemView != null) {
			viewHolder = (PkViewHolder) itemView.getTag();
			if (viewHolder != null) {
				for (int i = 0; i < viewHolder.pkGroup.getItems().size(); i++) {
					if (itemSoftId.equals(viewHolder.pkGroup.getItems().get(i).getVersion()) || itemSoftId.equals(viewHolder.pkGroup.getItems().get(i).getChannel())) {
						viewHolder.selectedIndex = i;
						return viewHolder;
					}
				}
			}
		}
		return viewHolder;
	}

	@Override
	public void onItemVisible(int position) {
		int imagePosition = position - 1;
		if (imagePosition < 0) {
			return;
		}
		int firstVisiblePosition = listView.getFirstVisiblePosition() - 1;
		View child = listView.getChildAt(imagePosition - firstVisiblePosition);
		if (child == null || child.getTag() == null) {
			return;
		}
		PkViewHolder viewHolder = (PkViewHolder) child.getTag();
		if (viewHolder.iconOne.getTag() != null) {
			Object tag = viewHolder.iconOne.getTag();
			String temp = "" + tag;
			ImageLoader.getInstance(context).displayImageOrPlaceholder(temp, viewHolder.iconOne);
		}

		if (viewHolder.iconTwo.getTag() != null) {
			Object tag = viewHolder.iconTwo.getTag();
			String temp = "" + tag;
			ImageLoader.getInstance(context).displayImageOrPlaceholder(temp, viewHolder.iconTwo);
		}

		if (viewHolder.iconThree != null && viewHolder.iconThree.getTag() != null) {
			Object tag = viewHolder.iconThree.getTag();
			String temp = "" + tag;
			ImageLoader.getInstance(context).displayImageOrPlaceholder(temp, viewHolder.iconThree);
		}
	}
}
