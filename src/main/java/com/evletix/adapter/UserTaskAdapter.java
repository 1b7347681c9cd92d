/*
 * Fills a ListView with task rows built from ConfigInfo entries. The md5 value acts as a type code
 * that picks the icon and the button label, and a remark of "1" marks a task as finished. getView
 * inflates or recycles a row through TaskViewHolder, then bindTask attaches TaskClickListener
 * instances to the row and to its button. A button click first checks for a logged-in user and
 * then opens the download screen, the search screen or the detail dialog. A row click opens the
 * detail dialog and reports the tap on the app executor.
 */
package com.evletix.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.LoginActivity;
import com.evletix.activity.SearchActivity;
import com.evletix.activity.TaskDownloadActivity;
import com.evletix.application.MyApp;
import com.evletix.model.ConfigInfo;
import com.evletix.model.PersonInfo;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import java.util.List;

/**
 * 任务管理Adapter
 */

public class UserTaskAdapter extends BaseAdapter {

	private Context context;
	private List<ConfigInfo> tasks;
	/**
	 * Login prompt dialog. It is created on the first showLoginTip call and reused afterwards;
	 * showTaskDetail builds its own local dialog instead.
	 */
	private Dialog dialog = null;
	/**
	 * Inflated prompt layout, kept alongside the dialog so later prompts only rebind the text and
	 * listeners.
	 */
	private View tipView = null;
	/**
	 * Compared with "UserTaskActivity" in getView to choose the row background and to hide the
	 * detail line.
	 */
	private String source;

	public UserTaskAdapter(Context context, List<ConfigInfo> tasks, String source) {
		this.context = context;
		this.tasks = tasks;
		this.source = source;
	}

	@Override
	public int getCount() {

		return tasks.size();
	}

	/**
	 * Returns null for any position outside 0..size-1, for example -1 or size.
	 */
	public Object getItem(int position) {
		if (position < tasks.size() && position > -1) {
			return tasks.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {

		return position;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById; initViews stores it as the
	 * row view's tag.
	 */
	public class TaskViewHolder {
		public RelativeLayout rootLayout;
		public ImageView icon;
		public TextView nameText;
		public TextView detailText;
		public TextView goldText;
		public Button actionButton;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TaskViewHolder holder;
		ConfigInfo task = (ConfigInfo) getItem(position);
		// A null convertView means a new row, so it is inflated and initViews attaches the holder;
		// otherwise the holder is read back from the tag.
		if (convertView == null) {
			holder = new TaskViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.user_task_item_layout, null);
			initViews(holder, convertView);
		} else {
			holder = (TaskViewHolder) convertView.getTag();
		}
		// The background is reapplied on every bind in both branches. The detail line is hidden
		// only for that source and is never made visible again here.
		if ("UserTaskActivity".equals(source)) {
			holder.rootLayout.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.essen_list_item_bg));
			holder.detailText.setVisibility(View.GONE);
		} else {
			holder.rootLayout.setBackgroundColor(context.getResources()
					.getColor(R.color.transparent));
		}
		Logger.logDebug("usertask", "__position:" + position);
		bindTask(task, holder, position);
		return convertView;
	}

	/**
	 * Type visuals are set first, then the shared texts, then the finished state overrides the
	 * button. Reordering these steps would let a type label overwrite the finished label.
	 */
	private void bindTask(ConfigInfo task, TaskViewHolder holder, int position) {
		if ("1".equals(task.getMd5())) {
			// 下载类型
			holder.icon.setBackgroundResource(R.drawable.task_download);
			holder.actionButton.setText("\u505a\u4efb\u52a1");
		} else if ("2".equals(task.getMd5())) {
			// 扫描类型
			holder.icon.setBackgroundResource(R.drawable.task_scan);
			holder.actionButton.setText("\u67e5\u770b");
		} else if ("3".equals(task.getMd5())) {
			// 搜索类型
			holder.icon.setBackgroundResource(R.drawable.task_search);
			holder.actionButton.setText("\u505a\u4efb\u52a1");
		} else if ("4".equals(task.getMd5())) {
			// 都在采集类型
			holder.icon.setBackgroundResource(R.drawable.task_collect);
			holder.actionButton.setText("\u67e5\u770b");
		} else if ("5".equals(task.getMd5())) {
			// 评论类型
			holder.icon.setBackgroundResource(R.drawable.task_comment);
			holder.actionButton.setText("\u67e5\u770b");
		} else if ("6".equals(task.getMd5())) {
			// 分享类型
			holder.icon.setBackgroundResource(R.drawable.task_share);
			holder.actionButton.setText("\u67e5\u770b");
		} else {
			// 登陆类型
			holder.icon.setBackgroundResource(R.drawable.task_login);
			holder.actionButton.setText("\u67e5\u770b");
		}

		// The code is shown as the name, the type is appended to the fixed coin prefix, and the
		// size becomes the detail line.
		holder.nameText.setText(task.getCode());
		holder.goldText.setText("+\u91d1\u5e01" + task.getType());

		holder.detailText.setText(task.getSize());

		// Clearing the listener matters because a recycled row can still hold a listener from an
		// unfinished task bound earlier.
		if ("1".equals(task.getRemark())) {
			// 完成
			holder.actionButton.setBackgroundColor(context.getResources()
					.getColor(R.color.done_task));
			holder.actionButton.setText("\u5df2\u5b8c\u6210");
			holder.actionButton.setOnClickListener(null);
		} else {
			holder.actionButton.setBackgroundColor(context.getResources()
					.getColor(R.color.do_task));
			// Button clicks pass download=true, so they go through the login check; the position
			// travels as a string for the habit report.
			holder.actionButton.setOnClickListener(new TaskClickListener(task,
					true, position + ""));
		}

		// Row clicks pass download=false, so every task, finished or not, opens the detail dialog
		// and is reported.
		holder.rootLayout.setOnClickListener(new TaskClickListener(task, false,
				position + ""));
	}

	// 任务点击事件区分类型
	public class TaskClickListener implements View.OnClickListener {

		private ConfigInfo task;
		/**
		 * Selects the branch in onClick: true for the action button, false for the whole row.
		 */
		private boolean download;
		private String position;

		public TaskClickListener(ConfigInfo task, boolean download,
				String position) {
			super();
			this.task = task;
			this.download = download;
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// With no stored user, or with a null or empty user id, only the login prompt appears
			// and no task screen opens.
			if (download) {
				PersonInfo person = PreferenceHelper.getInstance(context)
						.loadUser(context);
				if (person == null || person.getUserId() == null
						|| "".equals(person.getUserId())) {
					showLoginTip();
				} else {
					// Types "1" and "3" open their own screens; every other type falls back to the
					// detail dialog.
					if ("1".equals(task.getMd5())) {
						Intent intent = new Intent(context,
								TaskDownloadActivity.class);
						context.startActivity(intent);
					} else if ("3".equals(task.getMd5())) {
						Intent intent = new Intent(context, SearchActivity.class);
						context.startActivity(intent);
					} else {
						showTaskDetail(task, position);
					}
				}
			} else {
				showTaskDetail(task, position);

				// The report runs on the shared executor, off the click handler. Any exception it
				// throws is swallowed, so the dialog already shown is unaffected.
				MyApp.getInstance().executor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							MarketApi.getInstance(context)
									.reportUserHabit(context, "RD", position,
											task.getId(),
											MyApp.defaultUpdateType);
						} catch (Exception e) {
						}

					}
				});

			}
		}
	}

	/**
	 * 布局初始化
	 * 
	 * @param holder
	 * @param view
	 */
	public void initViews(TaskViewHolder holder, View view) {
		holder.rootLayout = (RelativeLayout) view.findViewById(R.id.task_rl);
		holder.icon = (ImageView) view.findViewById(R.id.task_img);
		holder.nameText = (TextView) view.findViewById(R.id.task_name_tv);
		holder.detailText = (TextView) view.findViewById(R.id.task_detail);
		holder.goldText = (TextView) view.findViewById(R.id.task_gold_tv);
		holder.actionButton = (Button) view.findViewById(R.id.dotask_btn);
		// getView uses this tag to recover the holder when the row view is recycled.
		view.setTag(holder);
	}

	/**
	 * 创建任务详情dialog
	 * 
	 * @param task
	 * @param position
	 */
	public void showTaskDetail(ConfigInfo task, String position) {
		// A fresh dialog is made on every call. It is local to this method and separate from the
		// login prompt's field.
		final Dialog dialog = new Dialog(context, R.style.my_dialog);

		View view = LayoutInflater.from(context).inflate(
				R.layout.user_task_detail_layout, null);
		dialog.setContentView(view);

		ImageView icon = (ImageView) view.findViewById(R.id.task_img);
		TextView nameText = (TextView) view.findViewById(R.id.task_name_tv);
		TextView goldText = (TextView) view.findViewById(R.id.task_gold_tv);
		Button actionButton = (Button) view.findViewById(R.id.dotask_btn);
		TextView detailText = (TextView) view.findViewById(R.id.task_detail_tv);

		nameText.setText(task.getCode());
		goldText.setText("+\u91d1\u5e01" + task.getType());
		detailText.setText(task.getSize());

		// Only types "1" and "3" get an action listener, which re-enters TaskClickListener with
		// download=true and therefore the login check. The other types show a different label and
		// stay unclickable.
		if ("1".equals(task.getMd5())) {
			// 下载类型
			icon.setBackgroundResource(R.drawable.task_download);
			actionButton.setText("\u505a\u4efb\u52a1");
			actionButton.setOnClickListener(new TaskClickListener(task, true, position + ""));
		} else if ("2".equals(task.getMd5())) {
			// 扫描类型
			icon.setBackgroundResource(R.drawable.task_scan);
			actionButton.setText("\u672a\u5b8c\u6210");
		} else if ("3".equals(task.getMd5())) {
			// 搜索类型
			icon.setBackgroundResource(R.drawable.task_search);
			actionButton.setText("\u505a\u4efb\u52a1");
			actionButton.setOnClickListener(new TaskClickListener(task, true, position + ""));
		} else if ("4".equals(task.getMd5())) {
			// 都在采集类型
			icon.setBackgroundResource(R.drawable.task_collect);
			actionButton.setText("\u672a\u5b8c\u6210");
		} else if ("5".equals(task.getMd5())) {
			// 评论类型
			icon.setBackgroundResource(R.drawable.task_comment);
			actionButton.setText("\u672a\u5b8c\u6210");
		} else if ("6".equals(task.getMd5())) {
			// 分享类型
			icon.setBackgroundResource(R.drawable.task_share);
			actionButton.setText("\u672a\u5b8c\u6210");
		} else {
			// 登陆类型
			icon.setBackgroundResource(R.drawable.task_login);
			actionButton.setText("\u672a\u5b8c\u6210");
		}

		// The finished state overrides the type branch above: it replaces the label and the color
		// and removes any listener that branch set.
		if ("1".equals(task.getRemark())) {
			// 完成
			actionButton.setBackgroundColor(context.getResources().getColor(
					R.color.done_task));
			actionButton.setText("\u5df2\u5b8c\u6210");
			actionButton.setOnClickListener(null);
		} else {
			actionButton.setBackgroundColor(context.getResources().getColor(
					R.color.do_task));
		}

		RelativeLayout close = (RelativeLayout) view
				.findViewById(R.id.close_rl);
		// The dialog local is final so this listener can cancel it.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		Window dlgwin = dialog.getWindow();

		// Anchors the window to the bottom and gives it the dialog animation style.
		dlgwin.setGravity(Gravity.BOTTOM);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		float density = dm.density;
		int height = dm.heightPixels;
		dlgwin.setWindowAnimations(R.style.dialogstyle);
		WindowManager.LayoutParams lp = dlgwin.getAttributes();

		dialog.show();
		// The dialog is sized to MATCH_PARENT in both directions once it has been shown.
		dialog.getWindow().setLayout(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	protected void showLoginTip() {

		// Lazy creation: the first prompt builds the dialog and its view, and later prompts reuse
		// both.
		if (dialog == null) {
			dialog = new Dialog(context, R.style.my_dialog);
		}
		if (tipView == null) {
			tipView = LayoutInflater.from(context).inflate(
					R.layout.uninstalltip_layout, null);
		}

		// The content view, text and listeners are set again on every call, onto the same reused
		// views.
		dialog.setContentView(tipView);
		dialog.setCanceledOnTouchOutside(true);
		TextView textView = (TextView) tipView.findViewById(R.id.tv1);
		textView.setText("  \u60a8\u5c1a\u672a\u767b\u9646\uff01\n  \u73b0\u5728\u5c31\u53bb\u767b\u9646\uff1f");
		textView.setTextSize(16);
		TextView text2 = (TextView) tipView.findViewById(R.id.tv2);
		text2.setVisibility(View.GONE);
		TextView okButton = (TextView) tipView.findViewById(R.id.okbtn);
		TextView cancelButton = (TextView) tipView.findViewById(R.id.cancel_btn);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming closes the prompt before it starts the login screen.
				dialog.cancel();
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

}
