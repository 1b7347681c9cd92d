/*
 * Shows download tasks in a list, one row per DownloadTask2, and keeps each row's progress bar,
 * button text and status label in step with a string status code. getView binds a new or recycled
 * row through bindViews and bindData and records it under the task id, package name and position.
 * notifyBottomChanged later uses these maps through findHolder to reach the live row and posts the
 * new status to that row's statusHandler, which stores it on the task and redraws the row. Each
 * row can expand an options strip with a detail link and a delete action, and toggleOptions keeps
 * at most one strip open through expandedOptions.
 */
package com.evletix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.application.MyApp;
import com.evletix.download.FileLogDao;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.DownloadExecutor;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.ImageLoader;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * 下载适配器类
 * 
 */
public class DownloadListAdapter extends SoftBaseAdapter {
	private RelativeLayout emptyLayout;
	private TextView emptyText;
	/**
	 * 对话框
	 * */
	AlertDialog confirmDialog;
	AlertDialog alertDialog;
	private SoftCache softCache;
	private DownloadManager dataManager;
	RotateAnimation rotateAnimation;
	RotateAnimation reverseRotateAnimation;
	private Handler handler;
	FileLogDao appListHelper ;
	private HashMap<Integer, View> positionViews = new HashMap<Integer, View>();//用来记录position对应的ui向量
	private PopupWindow popupWindow;
	private View popupContentView;
	/**
	 * Task id to the position it was last drawn at; findHolder tries this first.
	 */
	private HashMap<String, Integer> idToPosition = new HashMap<String, Integer>();
	/**
	 * Package name to position, the fallback lookup in findHolder when the id gives no position.
	 */
	private HashMap<String, Integer> packageToPosition = new HashMap<String, Integer>();
	HashMap<String, View> idToView = new HashMap<String, View>();
	/**
	 * Task id of the row whose options strip is open, mapped to that strip at index 0 and its
	 * selector icon at index 1; toggleOptions keeps at most one entry.
	 */
	Map<String, View[]> expandedOptions = new HashMap<String, View[]>();
	/**
	 * The empty layout and text are kept so the delete action can switch to the empty message when
	 * the last task is removed.
	 */
	public DownloadListAdapter(Context context ,RelativeLayout emptyLayout,TextView emptyText) {
		super();
		this.context = context;
		softCache = SoftCache.getInstance(context);
		dataManager = DownloadManager.getInstance(context);
		handler = dataManager.handler;
		this.emptyLayout=emptyLayout;
		this.emptyText=emptyText;
	}

	/**
	 * Stores the caller's list reference, not a copy, so removals done here by the status handler
	 * or the delete action also change the caller's list.
	 */
	public void setList(List<DownloadTask2> list) {
		this.items = list;
	}

	/**
	 * 通过listView的position得到view向量，服务于 holder的组件显示
	 * */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadTask2 task = (DownloadTask2) items.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.showapps_list_item, null);
			bindViews(holder, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A reused row still shows the previous task's icon, so it is reset to the placeholder
			// before bindData starts a new load.
			holder.icon.setImageResource(R.drawable.list_icon_shape);
			holder.selectorIcon.setVisibility(View.VISIBLE);
		}
		if (task != null) {
			bindData(task, holder, position);
			// Each bind records the row under its task id, position and package name; older
			// entries are not removed when a view is recycled, so one view can sit under several
			// keys and findHolder must check which task the view now holds.
			idToView.put(task.getId(), convertView);
			positionViews.put(position, convertView);// 放入当前position和添加的view对象对应的view=convertView
			idToPosition.put(task.getId(), position);// 放入当前softId和当前position
			packageToPosition.put(task.getPackageName(), position);
		}

		return convertView;
	}

	/**
	 * Holds one row's views and the task it currently shows; each show method sets the progress
	 * bar, button text and labels for one status.
	 */
	public class ViewHolder {
		public FrameLayout leftContainer;
		public ImageView icon;
		public TextView nameView;
		public TextView sizeView;
		public TextView downloadCountView;
		public ProgressBar progressBar;
		public TextView actionButton;
		public ImageView badgeIcon;
		/**
		 * 功能选择区---下拉框
		 * */
		// 点击之后的下拉框控件组
		public LinearLayout optionsLayout;
		// 第一个详情选项
		public LinearLayout optionOne;
		// 第二个删除选项
		public LinearLayout optionTwo;
		public ImageView selectorIcon;
		public TextView hintView;
		/**
		 * Replaced on every bindData, so the handler and show methods act on the task the row
		 * shows now.
		 */
		public DownloadTask2 item;
		/**
		 * 在主线程更新进度条和状态
		 * */
		public Handler statusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String softId = (String) msg.getData().get("SoftId");
				String status = (String) msg.getData().get("status");
				int process = (Integer) msg.getData().get("process");
				// The message is applied only if the row still shows the task named by id or
				// package name, since the row may have been rebound after it was found.
				if ((item.getId().equals(softId) || item.getPackageName().equals(softId)) && (msg.what == MarketApi.MODE_FIRST)) {
					Logger.logDebug("DownLoadListAdapter", "进入循环***msg.what == DataMode.SEND_UPDATE_DOWN_STATUS:" + status);
					// Status 6 drops the task from the list and rebuilds all rows instead of
					// redrawing this one.
					if ("6".equals(status)) {
						items.remove(item);
						notifyDataSetChanged();
					}else if ("2".equals(status)) {
						item.setStatus("2");
						showWaiting(process);
					}else if ("3".equals(status)) {
						item.setStatus("3");
						showDownloading(process);
					}else if ("4".equals(status)) {
						item.setStatus("4");
						showResume(process);
					}else if ("1".equals(status)) {
						item.setStatus("1");
						showRetry(process);
					}else if ("5".equals(status)) {
						item.setStatus("5");
						showInstall();
					}else if ("7".equals(status)) {
						item.setStatus("7");
						showFailed();
					}else if ("10".equals(status)) {
						item.setStatus("10");
						showInstalling();
					}else{
						item.setStatus("1");
						showRetry(process);
					}
				}
			}
		};
		/**
		 * Last status label written by a show method.
		 */
		String statusText ="";
		public void showInstalling() {
			progressBar.setProgress(100);
			progressBar.setSecondaryProgress(0);
			actionButton.setText("安装中");
			this.statusText="已完成";
			sizeView.setText(statusText);
			downloadCountView.setText("");
		}
		public void showDownload(){
			progressBar.setProgress(100);
			progressBar.setSecondaryProgress(0);
			actionButton.setText("下载");
		}
		/**显示等待状态*/
		public void showWaiting(int process) {
			progressBar.setProgress(process);
			progressBar.setSecondaryProgress(0);
			actionButton.setText("等待");
			this.statusText="等待下载";
			sizeView.setText(statusText);
			downloadCountView.setText("");
		}

		public void showDownloading(int process) {
			progressBar.setProgress(process);
			progressBar.setSecondaryProgress(0);
			actionButton.setText("暂停");
			this.statusText="下载中  ";
			// Shown as total size first, then downloaded amount, each converted by
			// bytesToMegabytes with 2 as second argument and joined by MB/.
			String downloadCount = AppUtils.bytesToMegabytes(item.getFileSize(), 2) + "MB/" +AppUtils.bytesToMegabytes(item.getProgress(), 2)+ "MB";
			sizeView.setText(statusText);
			downloadCountView.setText(downloadCount);
		}

		public void showResume(int process) {
			// A paused download shows its progress on the secondary bar and leaves the primary bar
			// at 0, as showRetry does.
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(process);
			actionButton.setText("继续");
			this.statusText="下载暂停  ";
			String downloadCount = AppUtils.bytesToMegabytes(item.getFileSize(), 2)+ "MB/" +AppUtils.bytesToMegabytes(item.getProgress(), 2)+ "MB";
			sizeView.setText(statusText);
			downloadCountView.setText(downloadCount);
		}

		public void showInstall() {
			progressBar.setProgress(100);
			progressBar.setSecondaryProgress(0);
			actionButton.setText("安装");
			this.statusText="已完成";
			sizeView.setText(statusText);
			downloadCountView.setText("");
		}
		public void showOpen(){
			progressBar.setProgress(100);
			progressBar.setSecondaryProgress(0);
			actionButton.setText("打开");
		}

		public void showRetry(int process) {
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(process);
			actionButton.setText("重试");
			this.statusText="下载失败  ";
			String downloadCount = AppUtils.bytesToMegabytes(item.getFileSize(), 2) + "MB/" + AppUtils.bytesToMegabytes(item.getProgress(), 2)+ "MB";
			sizeView.setText(statusText);
			downloadCountView.setText(downloadCount);
		}

		public void showFailed() {
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
			actionButton.setText("失败");
			this.statusText="安装失败  ";
			sizeView.setText(statusText);
			downloadCountView.setText("");
		}
	}

	/**
	 * 绑定数据类的视图
	 */
	public void bindViews(ViewHolder holder, View v) {
		holder.leftContainer = (FrameLayout) v.findViewById(R.id.new_left_fl);// 左边容器
		holder.icon = (ImageView) v.findViewById(R.id.new_soft_icon);
		holder.nameView = (TextView) v.findViewById(R.id.new_soft_name);
		holder.sizeView = (TextView) v.findViewById(R.id.new_soft_size);
		holder.downloadCountView = (TextView) v.findViewById(R.id.new_soft_downloadnum);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.new_download_progress);
		holder.actionButton = (TextView) v.findViewById(R.id.new_pog_btn);
		holder.selectorIcon = (ImageView) v.findViewById(R.id.show_selector);//下拉框
		holder.selectorIcon.setVisibility(View.VISIBLE);
		holder.optionsLayout = (LinearLayout) v.findViewById(R.id.showapps_opts);
		holder.optionOne = (LinearLayout) v.findViewById(R.id.showapps_opt_one);
		holder.optionOne.setVisibility(View.VISIBLE);
		holder.optionTwo = (LinearLayout) v.findViewById(R.id.showapps_opt_two);
		holder.optionTwo.setVisibility(View.VISIBLE);
		// The holder is stored as the view's tag so getView can reuse it for recycled rows without
		// looking the views up again.
		v.setTag(holder);
	}

	/**
	 * Position is captured by the listeners created here, so it is the row's position at the time
	 * of this bind.
	 */
	private void bindData(final DownloadTask2 item, final ViewHolder holder, final int position) {
		holder.item = item;
		holder.nameView.setText(item.getTitle());
		// Expanded state is keyed by task id rather than by view, so a recycled row shows the
		// strip only if its new task is the open one.
		if (expandedOptions.get(item.getId()) == null) {
			// 第一次显示，没有展开任何view
			holder.optionsLayout.setVisibility(View.GONE);
			holder.selectorIcon.setImageResource(R.drawable.pop_selector);
		} else {
			holder.optionsLayout.setVisibility(View.VISIBLE);
			holder.selectorIcon.setImageResource(R.drawable.popselector_up);
		}
		// A new listener is attached on each bind so the button acts on the task the row shows
		// now.
		DownloadClickListener dlClickListener = new DownloadClickListener(context, item, "");
		holder.actionButton.setOnClickListener(dlClickListener);// 下载框监听
		// 先判断本地版本是不是市场自升级版本，如果是，使用默认的应用图标
		if (item.getPackageName() != null && !"".equals(item.getPackageName()) && item.getPackageName().equals("com.evletix")) {
			Logger.logDebug("升级   如果是我们自己的市场");
			holder.icon.setImageResource(R.drawable.ic_launcher);// 软件小图标
		} else if (item.getVersionName() != null && !"".equals(item.getVersionName())) {
			// The icon tag is set to the same key the loader is given.
			holder.icon.setTag(item.getVersionName());
			DownloadExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					ImageLoader imageLoader = new ImageLoader(context, holder.icon);
					imageLoader.showImage(item, item.getVersionName());
				}
			});
		} else {
			com.evletix.manager.ImageLoader.getInstance(context).showCachedImage(item.getPackageName(), holder.icon);
			holder.icon.setTag(item.getPackageName());
		}
		String status = item.getStatus();
		Logger.logDebug("当前状态是：" + status);
		// 下载中或等待中的任务若已不在下载，则标记为下载失败
		if (("3".equals(status) || "2".equals(status)) && !DownloadManager.getInstance(context).isDownloading(item.getId())) {
			item.setStatus("1");
			item.setErrorCode(0);
			status = "1";
			DownloadManager.getInstance(context).onDownloadFailed(item, "", false);
			
		}
		if ("10".equals(status)) {
			// Status 10 is kept only for ids SoftCache marks as extra; any other such task is
			// shown as ready to install (5).
			if (!SoftCache.getInstance(context).isExtraId(item.getId())) {
				item.setStatus("5");
				status = "5";
			}
		}

		/*
		 * 根据不同状态判断按钮文字
		 */
		if ("2".equals(status)) {
			holder.showWaiting(item.getErrorCode());
		} else if ("3".equals(status)) {
			holder.showDownloading(item.getErrorCode());
		} else if ("4".equals(status)) {
			holder.showResume(item.getErrorCode());
		} else if ("1".equals(status)) {
			holder.showRetry(item.getErrorCode());
		} else if ("5".equals(status)) {
			holder.showInstall();
		} else if ("10".equals(status)) {
			holder.showInstalling();
		} else if ("7".equals(status)) {
			holder.showFailed();
		} else if ("6".equals(status)) {
			// Here status 6 shows the open button, whereas the status handler removes a task that
			// reaches 6.
			holder.showOpen();
		} else {
			// Unknown statuses are shown as waiting here, while the status handler treats them as
			// a retry.
			holder.showWaiting(item.getErrorCode());
		}

		/**
		 * 查看详情界面跳转
		 * **/
		holder.optionOne.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SoftInfoActivity.class);
				Bundle bundle = new Bundle();
				SoftItem softItem = SoftItem.obtain(item.getId());
				softItem.setAppName(item.getTitle());
				softItem.setDesc(item.getVersionName());
				softItem.setChannel(item.getPackageName());
				// The summary is carried in the user id field; a value of 200 blocks the detail
				// page with a toast instead.
				softItem.setUserId(item.getSummary());
				softItem.setSize(AppUtils.bytesToMegabytes(item.getProgress(), 2) + "M");
				softItem.setIcon(item.getDrawable());
				
				if (softItem.getUserId() != null && "200".equals(softItem.getUserId())) {
					AppUtils.showToast(MyApp.getInstance(), "无法进入软件详情");
				} else {

					bundle.putParcelable("softItem", softItem);
					bundle.putString("sequenceId", "");
					bundle.putString("position", "");
					MarketApi.getInstance(context);
					String share = "1";// 正常
					bundle.putString("share", share);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}
		});
		/**
		 * 设置删除操作
		 */
		holder.optionTwo.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				// The dialog is built on the application context, not an activity, and its window
				// type is set to TYPE_SYSTEM_ALERT before show so it can be displayed without an
				// activity window.
				AlertDialog alert_isconfirm = new AlertDialog.Builder(MyApp.getInstance()).setMessage(MyApp.getInstance().getResources().getString(R.string.delete_download_app))
						.setPositiveButton(MyApp.getInstance().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {// 删除

							public void onClick(DialogInterface dialog, int whichButton) {
								// 被删除软件收起下拉框
								toggleOptions(holder, position);
								positionViews.remove(idToPosition.get(item.getId()));
								items.remove(item);
								DownloadManager.getInstance(context).cancelDownload(item, true);
								notifyDataSetChanged();
								// When the last task is gone the empty layout is hidden and the
								// empty text is shown in its place.
								if (items.size() == 0) {
									emptyLayout.setVisibility(View.GONE);
									emptyText.setText("暂无下载");
									emptyText.setVisibility(View.VISIBLE);
									notifyDataSetChanged();
								}
							}
						}).setNegativeButton(MyApp.getInstance().getResources().getString(R.string.dialog_cancel), new NoOpClickListener()).create();
				alert_isconfirm.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert_isconfirm.show();

			}
		});
		/**
		 * 做展开和关闭功能
		 */
		holder.selectorIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleOptions(holder, position);// 根据当前位置选择功能
			}
		});

	}

	/**
	 * 切换底部栏显示或隐藏
	 * */
	public void toggleOptions(ViewHolder holder, int position) {
		// 展开当前的，并把前面展开的收起。
		Iterator<Map.Entry<String, View[]>> it = expandedOptions.entrySet().iterator();
		// Each other recorded strip that is still visible is collapsed and its icon reset; the
		// current task's entry is left alone here and handled below.
		while (it.hasNext()) {
			Map.Entry<String, View[]> entry = it.next();
			// 做判断，当前只容许一个界面显示选择label
			if (entry.getKey().equals(holder.item.getId())) {

			} else {
				if (((LinearLayout) entry.getValue()[0]).getVisibility() == View.VISIBLE) {
					((LinearLayout) entry.getValue()[0]).setVisibility(View.GONE);
					((ImageView) entry.getValue()[1]).setImageResource(R.drawable.pop_selector);
				}
			}

		}
		// Clearing before recording keeps the map to at most one entry, and collapsing the current
		// row leaves it empty.
		expandedOptions.clear();// 清理所有的展开
		// 记录当前项为展开
		if (holder.optionsLayout.getVisibility() == View.GONE) {
			holder.selectorIcon.setImageResource(R.drawable.popselector_up);
			holder.optionsLayout.setVisibility(LinearLayout.VISIBLE);
			expandedOptions.put(holder.item.getId(), new View[] { holder.optionsLayout, holder.selectorIcon });

		} else {
			holder.selectorIcon.setImageResource(R.drawable.pop_selector);
			holder.optionsLayout.setVisibility(View.GONE);
		}
		// 调整列表选项
		if (isPositionVisible(position)) {
			listView.setSelection(position);
		}

	}

	/**
	 * 根据结合来判断当前的第position个view是否显示
	 */
	public boolean isPositionVisible(int position) {
		// With first 0 and last 7, position 6 gives 7 - 6 = 1 and returns true, position 3 gives 4
		// and returns false; positions at or after the last visible row also return true, and
		// equal first and last always return false.
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();
		if (firstVisiblePosition == lastVisiblePosition) {
			return false;
		}
		return lastVisiblePosition - position <= 1;
	}

	private class NoOpClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing
		}
	}

	private ViewHolder findHolder(String softId) {
		Integer position = idToPosition.get(softId);
		// A null or negative position from the id map triggers a second try by package name, since
		// softId may hold either.
		if (position == null || position <= -1) {
			// 根据packagename再次匹配一次
			position = packageToPosition.get(softId);
		}
		if (position != null) {
			// 取到位数
			View view = positionViews.get(position);
			if (view != null) {
				ViewHolder h = (ViewHolder) view.getTag();
				// The view under a position may have been reused for another task, so the holder
				// is returned only if it still shows this id or package; otherwise the result is
				// null.
				if (h != null && (h.item.getId().equals(softId) || h.item.getPackageName().equals(softId))) {
					return h;
				}
			}
		}
		return null;
	}

	public void notifyBottomChanged(String status, String softId, int process) {// 作用携带参数，发消息给该类里面的状态机制，状态机制会响应，根据不同参数显示不同状态
		Logger.logDebug("notifyChngBottom entry");
		// When no bound row shows the task, nothing is sent and the update is dropped.
		ViewHolder holder = findHolder(softId);
		if (holder != null) {// 一般都不等于空
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("SoftId", softId);
			b.putString("status", status);
			b.putInt("process", process);
			msg.setData(b);
			// MODE_FIRST is the only what value the row handler acts on.
			msg.what = MarketApi.MODE_FIRST;
			holder.statusHandler.sendMessage(msg);// 发携带的信息，给该适配器状态机制
		}

	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, negatives included, give null instead of throwing.
		return (position < items.size() && position > -1) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when tasks are removed.
		return position;
	}

	/**
	 * A title of -1 means no title, and each button is added only when its listener is non-null;
	 * the built dialog is kept in alertDialog.
	 */
	protected void showAlertDialog(int title, String msg, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != -1) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (onPositive != null) {
			builder.setPositiveButton(context.getString(R.string.dialog_ok), onPositive);
		}
		if (onNegative != null) {
			builder.setNegativeButton(context.getString(R.string.dialog_cancel), onNegative);
		}
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Same steps as showAlertDialog, but the dialog is kept in confirmDialog.
	 */
	protected void showConfirmDialog(int title, String msg, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != -1) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (onPositive != null) {
			builder.setPositiveButton(context.getString(R.string.dialog_ok), onPositive);
		}
		if (onNegative != null) {
			builder.setNegativeButton(context.getString(R.string.dialog_cancel), onNegative);
		}
		confirmDialog = builder.create();
		confirmDialog.show();
	}

}
