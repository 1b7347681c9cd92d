/*
 * Binds a list of message entries to rows with a title, a time, a description and an unread dot.
 * Each row is wired to two listeners. MessageClickListener reports the read on the app executor,
 * then on the main thread hides the dot and either shows the text in a dialog or opens it in
 * WebviewToShowActivity. DeleteClickListener asks the server to delete the message and, on
 * success, removes it from the shared list. When that list becomes empty, the list view is swapped
 * for the empty view.
 */
package com.evletix.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.application.MyApp;
import com.evletix.model.IdCache;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
	/**
	 * Replaced by the caller's list in the constructor; deletions remove entries from that same
	 * object.
	 */
	List<IdCache> messages = new ArrayList<IdCache>();
	Context context;
	RelativeLayout emptyView;
	ListView listView;
	String pendingTitle;

	public MessageAdapter(Context context, List<IdCache> productInfos, ListView listView, RelativeLayout emptyView) {
		this.context = context;
		this.messages = productInfos;
		this.emptyView = emptyView;
		this.listView = listView;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return getMessage(position);
	}

	public IdCache getMessage(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		MessageViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.person_msgs_list, null);
			holder = new MessageViewHolder();
			initHolder(holder, convertView);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		// Fields map as getTag() to title, getUrl() to time and getNote() to description.
		holder.titleView.setText(getMessage(position).getTag());
		holder.timeView.setText(getMessage(position).getUrl());
		holder.descView.setText(getMessage(position).getNote());

		// A remark of "0" marks the message unread. When remark is null, the dot keeps whatever
		// visibility the recycled row last had.
		if (getMessage(position).getRemark() != null) {
			String o = getMessage(position).getRemark();
			if ("0".equals(o)) {
				holder.redPointView.setVisibility(View.VISIBLE);
			} else {
				holder.redPointView.setVisibility(View.GONE);
			}
		}
		// New listeners are created on every bind so they hold this position's message rather than
		// one from a recycled row.
		MessageClickListener onClickListener = new MessageClickListener(getMessage(position), holder.msgRl,
				holder.redPointView);
		holder.msgRl.setOnClickListener(onClickListener);

		DeleteClickListener deletelistener = new DeleteClickListener();
		deletelistener.bind(position, messages.get(position), convertView);
		holder.cancelRl.setOnClickListener(deletelistener);
		return convertView;
	}

	void initHolder(MessageViewHolder holder, View convertView) {
		holder.msgRl = (LinearLayout) convertView.findViewById(R.id.msg_rl);
		holder.redPointView = (ImageView) convertView.findViewById(R.id.iv_red_point);
		holder.titleView = (TextView) convertView.findViewById(R.id.msg_title);
		holder.timeView = (TextView) convertView.findViewById(R.id.msg_time);
		holder.descView = (TextView) convertView.findViewById(R.id.msg_desc);
		holder.cancelRl = (RelativeLayout) convertView.findViewById(R.id.cancel_rl);
		convertView.setTag(holder);
	}

	class MessageViewHolder {
		public LinearLayout msgRl;
		public ImageView redPointView;
		public TextView titleView;
		public TextView timeView;
		public TextView descView;
		public RelativeLayout cancelRl;
	}

	/**
	 * Builds the dialog from this.context; the context parameter is not read.
	 */
	private void showMessageDialog(String title, String message, Context context) {
		final Dialog dialog = new Dialog(this.context, R.style.my_dialog);
		final View layout = LayoutInflater.from(this.context).inflate(R.layout.mymessage_dialog_layout, null);
		dialog.setContentView(layout);
		RelativeLayout relativeLayout1 = (RelativeLayout) layout.findViewById(R.id.relativeLayout1);
		Button btn_dialog_exit = (Button) layout.findViewById(R.id.btn_dialog_exit);
		TextView title_tv = (TextView) layout.findViewById(R.id.new_load_tv);
		TextView version_tip = (TextView) layout.findViewById(R.id.version_tip);
		relativeLayout1.setVisibility(View.VISIBLE);
		dialog.setCancelable(true);
		title_tv.setText(title);
		version_tip.setText(message);

		// 关闭对话框
		btn_dialog_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCanceledOnTouchOutside(true);// 点击空白处取消dialog的显示
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.dialogstyle);
		window.getAttributes();

		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();

	}

	/**
	 * One-shot: the first click removes it from the row and a new instance is installed a second
	 * later.
	 */
	public class MessageClickListener implements View.OnClickListener {
		IdCache message;
		LinearLayout row;
		ImageView redDot;
		String summary;
		String label;

		public MessageClickListener(IdCache message, LinearLayout row, ImageView redDot) {
			this.message = message;
			this.row = row;
			this.redDot = redDot;
		}

		public void onClick(View v) {
			// The plain thread only hands the work on to the app executor, where the network call
			// runs.
			new Thread() {
				public void run() {

					if (message != null) {
						MyApp.getInstance().executor.execute(new Runnable() {
							@Override
							public void run() {
								// Detaching the listener blocks repeat taps until hideRunnable
								// re-arms the row.
								row.setOnClickListener(null);
								try {
									// The detail result is not used; any exception is printed and
									// the UI update below still runs.
									MarketApi.getInstance(MyApp.getInstance()).getMessageDetail(context, message.getName());
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Re-arms the row one second later, whatever the outcome of the
								// call.
								handler.postDelayed(hideRunnable, 1000);

								MyApp.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										redDot.setVisibility(View.GONE);
										// A color of "0" shows getNote() as plain text in a
										// dialog; any other value treats getNote() as a URL and
										// getTag() as the page title.
										if ("0".equals(message.getColor())) {
											showMessageDialog(message.getTag(), message.getNote(), context);
										} else {
											try {													
											Intent intent = new Intent(context,WebviewToShowActivity.class);
											Bundle b = new Bundle();
											b.putString("showurl", message.getNote());
											b.putString("titlename", message.getTag());
											intent.putExtras(b);
												context.startActivity(intent);
											} catch (Exception e) {
												AppUtils.showToast(context, "网络数据出错了");
											}
										}
										// Marks the message read locally, so the next bind hides
										// the red dot without another server round trip.
										message.setRemark("1");
									}
								});

							}

						});

					}
				};
			}.start();

		}

		/**
		 * Created when the listener is constructed, on the main thread during getView, so
		 * hideRunnable runs on the UI thread.
		 */
		private Handler handler = new Handler();
		private Runnable hideRunnable = new Runnable() {

			@Override
			public void run() {
				row.setOnClickListener(new MessageClickListener(message, row, redDot));
			}
		};
	}

	/**
	 * Despite its name, this sends the delete request for the message and returns the server's
	 * key/value reply.
	 */
	public HashMap<String, String> fetchMessageDetail(IdCache message) {
		return MarketApi.getInstance(context).deleteMessage(context, message.getName());
	}

	/**
	 * bind() must be called before a click, or message is null when the request is sent.
	 */
	public class DeleteClickListener implements View.OnClickListener {
		IdCache message;
		View itemView;
		int position;
		HashMap<String, String> result = new HashMap<String, String>();
		String retCode;
		String desc;

		public void bind(int position, IdCache message, View itemView) {
			this.message = message;
			this.itemView = itemView;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new Thread() {
				public void run() {
					result = fetchMessageDetail(message);
					// A null or empty reply counts as failure and nothing is removed.
					if (result == null || result.size() == 0) {
						AppUtils.showToast(MyApp.getInstance(), "删除失败");
					} else {
						retCode = result.get("ret");
						desc = result.get("desc");
						MyApp.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Only a "ret" of "1" counts as success; then the server's "desc"
								// text is shown and the row disappears after notifyDataSetChanged.
								String retCode = result.get("ret");
								if (retCode.equals("1")) {
									AppUtils.showToast(MyApp.getInstance(), desc);
									messages.remove(message);
									notifyDataSetChanged();
									// Deleting the last message hides the list and shows emptyView
									// in its place.
									if (messages.size() == 0) {
										listView.setVisibility(View.GONE);
										emptyView.setVisibility(View.VISIBLE);
									}
								} else {
									AppUtils.showToast(MyApp.getInstance(), "删除失败");
								}
							}
						});

					}
				};
			}.start();

		}
	}
}
