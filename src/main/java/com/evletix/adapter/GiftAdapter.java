/*
 * Binds a list of gift entries to rows that show an icon, a name and an exchange time, and lets a
 * signed-in user fetch one gift's details and view its exchange code in a dialog. getView fills
 * rows through GiftViewHolder and gives each exchange button an ExchangeClickListener. That
 * listener checks the saved user, queries the gift on the app executor, and posts
 * showExchangeDialog back to the main thread. If no user is saved, showLoginDialog runs instead.
 * The exchangeCode field is shared between showExchangeDialog and its copy button. refreshVisible
 * and onItemVisible reload the icons of the rows currently on screen.
 */
package com.evletix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.LoginActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.ImageLoader;
import com.evletix.model.GiftItem;
import com.evletix.model.PersonInfo;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class GiftAdapter extends SoftBaseAdapter {
	/**
	 * The constructor replaces this with the caller's list, so the adapter reads that same list
	 * object.
	 */
	List<GiftItem> gifts = new ArrayList<GiftItem>();
	Context adapterContext;
	ListView giftListView;
	String pendingKey;
	/**
	 * Code that the copy button puts on the clipboard; each showExchangeDialog call resets it, so
	 * the most recently opened dialog decides what is copied.
	 */
	String exchangeCode;

	public GiftAdapter(Context context, List<GiftItem> productInfos, ListView listView) {
		this.adapterContext = context;
		this.gifts = productInfos;
		this.giftListView = listView;
	}

	public int getCount() {
		return gifts.size();
	}

	public Object getItem(int position) {
		return getGift(position);
	}

	public GiftItem getGift(int position) {
		return gifts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The icon tag stores the value of getVersion() the icon was last loaded for, which lets a
	 * recycled row tell whether its image belongs to another gift.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final GiftItem item = getGift(position);
		GiftViewHolder holder = null;
		if (convertView == null) {
			holder = new GiftViewHolder();
			convertView = View.inflate(adapterContext, R.layout.my_gift_item_layout, null);
			initHolder(holder, convertView);
		} else {
			holder = (GiftViewHolder) convertView.getTag();
			// A recycled row with a null icon tag skips this block and is handled by the null-tag
			// check below.
			if (holder.iconView.getTag() != null) {
				String imgUrl = "" + holder.iconView.getTag();
				// The tag is for a different gift, so a cached bitmap is shown at once when there
				// is one; otherwise the placeholder is shown while the loader fetches the image.
				if (!imgUrl.equals(item.getVersion())) {
					Bitmap cacheBitmap = ImageLoader.getInstance(adapterContext).getBitmap(item.getVersion());
					if (cacheBitmap != null) {
						holder.iconView.setImageBitmap(cacheBitmap);
						holder.iconView.setTag(item.getVersion());
					} else {
						holder.iconView.setImageResource(R.drawable.list_icon_shape);
						holder.iconView.setTag(item.getVersion());
						ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(item.getVersion(), holder.iconView);
					}
				} else {
					// Same gift as before: the placeholder is still reset and the image requested
					// again.
					holder.iconView.setImageResource(R.drawable.list_icon_shape);
					holder.iconView.setTag(item.getVersion());
					ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(item.getVersion(), holder.iconView);
				}
			}
		}

		// 设置图标
		if (holder.iconView.getTag() == null) {
			// Only a freshly inflated row gets here with a null tag; it is tagged and loaded the
			// same way as the other branches.
			holder.iconView.setImageResource(R.drawable.list_icon_shape);
			holder.iconView.setTag(item.getVersion());
			ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(item.getVersion(), holder.iconView);
		}
		if (item.getStatus() != null) {
			holder.nameView.setText(item.getStatus());
		}

		if (item.getDownloadUrl() != null) {
			holder.remainView.setText("兑换时间：\n" + item.getDownloadUrl());
		}
		// Without a getName() value no listener is set, so a recycled button keeps the listener of
		// the row it last showed.
		if (item.getName() != null) {
			ExchangeClickListener onClickListener = new ExchangeClickListener(item.getName(), holder.exchangeButton);
			holder.exchangeButton.setOnClickListener(onClickListener);
		}
		return convertView;
	}

	void initHolder(GiftViewHolder holder, View convertView) {
		holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.exchange_item_rl);
		holder.iconView = (ImageView) convertView.findViewById(R.id.exchange_img);
		holder.nameView = (TextView) convertView.findViewById(R.id.exchange_name_tv);
		holder.remainView = (TextView) convertView.findViewById(R.id.exchange_remaintip_tv);
		holder.exchangeButton = (Button) convertView.findViewById(R.id.doexchange_btn);
		convertView.setTag(holder);
	}

	class GiftViewHolder {
		public RelativeLayout rootLayout;
		public ImageView iconView;
		public TextView nameView;
		public TextView remainView;
		public Button exchangeButton;
	}

	/**
	 * Called with the gift's getName() value as the last argument; the two zeros are passed
	 * through as they stand.
	 */
	public List<GiftItem> queryGifts(String url) {
		return MarketApi.getInstance(adapterContext).getExchangeGiftList(adapterContext, 0, 0, url);
	}

	/**
	 * One-shot click handler: it removes itself from the button on first use and a new instance is
	 * installed a second later, which limits queries to one per click window.
	 */
	class ExchangeClickListener implements View.OnClickListener {
		/**
		 * Bound to the looper of the thread that builds the listener: the main thread in getView,
		 * and the same thread again when retryRunnable builds the next one.
		 */
		private Handler handler = new Handler();
		String giftId;
		Button button;
		List<GiftItem> giftList;
		GiftItem gift;

		public ExchangeClickListener(String giftId, Button button) {
			this.giftId = giftId;
			this.button = button;
		}

		@Override
		public void onClick(View v) {
			PersonInfo loginstate = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
			// A saved user with a non-empty id counts as signed in; a null user, null id or empty
			// id all lead to the login prompt.
			if (loginstate != null && loginstate.getUserId() != null && !"".equals(loginstate.getUserId())) {
				MyApp.getInstance().executor.execute(new Runnable() {

					@Override
					public void run() {
						// Runs on the executor thread and detaches this listener so repeat taps do
						// nothing while the query is in flight.
						button.setOnClickListener(null);
						giftList = queryGifts(giftId);
						if (giftList != null && giftList.size() > 0) {
							// Only the first returned entry is used; a null or empty result leaves
							// gift null.
							gift = giftList.get(0);
						}
						// Scheduled before the outcome is known, so the button is re-armed one
						// second later whether the query succeeded or not.
						handler.postDelayed(retryRunnable, 1000);
						if (gift == null) {
							AppUtils.showToast(MyApp.getInstance(), "查看失败");
						} else {
							MyApp.mainHandler.post(new Runnable() {

								public void run() {
									// Posted to the main handler because the dialog must be built
									// on the UI thread.
									showExchangeDialog(gift);
								}
							});

						}
					}

				});
			} else {
				showLoginDialog();
			}
		}

		private Runnable retryRunnable = new Runnable() {

			public void run() {
				// A fresh listener starts with null gift and giftList, so a later click cannot
				// reuse the previous result.
				button.setOnClickListener(new ExchangeClickListener(giftId, button));
			}
		};

	}

	/**
	 * Confirming opens LoginActivity from adapterContext; cancelling only dismisses the dialog.
	 */
	public void showLoginDialog() {
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(adapterContext);
		builder.setMessage("您尚未登录，请先登录！");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(adapterContext, LoginActivity.class);
						adapterContext.startActivity(intent);
					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		AlertDialog dialog = builder.create();
		// Without an Activity there is no window token to attach to, so the dialog is given the
		// system-alert window type instead.
		if (!(adapterContext instanceof Activity)) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.show();
	}

	private void showExchangeDialog(GiftItem gift) {
		// Cleared first so that a gift without a code never copies the code left over from an
		// earlier dialog.
		exchangeCode = "";
		final Dialog dialog = new Dialog(adapterContext, R.style.my_dialog);
		final View layout = LayoutInflater.from(adapterContext).inflate(R.layout.mymessage_dialog_layout, null);
		dialog.setContentView(layout);

		LinearLayout linearLayout1 = (LinearLayout) layout.findViewById(R.id.linearLayout1);
		Button btn_dialog_exit = (Button) layout.findViewById(R.id.btn_dialog_exit);
		TextView title_tv = (TextView) layout.findViewById(R.id.new_load_tv);
		TextView tv_key = (TextView) layout.findViewById(R.id.tv_key);
		Button btncopy = (Button) layout.findViewById(R.id.btncopy);
		TextView tv_content = (TextView) layout.findViewById(R.id.tv_content);
		TextView message_time = (TextView) layout.findViewById(R.id.tv_usemethod);

		linearLayout1.setVisibility(View.VISIBLE);
		dialog.setCancelable(true);
		if (gift.getStatus() != null) {// 名称
			title_tv.setText(gift.getStatus());
		}
		// A type of "1" shows "无" and hides the copy button; any other type, and a null type
		// below, shows getSummary() as the code and makes it copyable.
		if (gift.getPackageName() != null) {// 类型为1时没有兑换码
			String type = gift.getPackageName();
			if ("1".equals(type)) {
				tv_key.setText("无");
				btncopy.setVisibility(View.GONE);
			} else {
				if (gift.getSummary() != null) {// 兑换码
					tv_key.setText(gift.getSummary());
				}
				btncopy.setVisibility(View.VISIBLE);
				exchangeCode = gift.getSummary();
			}
		} else {
			// A missing type is handled like a code-bearing type, so exchangeCode may be null here
			// if getSummary() is null.
			if (gift.getSummary() != null) {// 兑换码
				tv_key.setText(gift.getSummary());
			}
			btncopy.setVisibility(View.VISIBLE);
			exchangeCode = gift.getSummary();
		}

		if (gift.getPrice() != null) {// 礼品内容
			// getPrice() and getUpdateTime() are rendered as HTML, so markup in them shows as
			// formatting.
			tv_content.setText(Html.fromHtml(gift.getPrice()));
		}

		if (gift.getUpdateTime() != null) {// 使用方法
			message_time.setText(Html.fromHtml(gift.getUpdateTime()));
		}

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
		// Attached after show(); reading exchangeCode at click time means the copy reflects the
		// value set above.
		btncopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Null and empty codes both report a copy failure instead of writing to the
				// clipboard.
				if (exchangeCode != null && !"".equals(exchangeCode)) {
					((ClipboardManager) adapterContext.getSystemService(Context.CLIPBOARD_SERVICE)).setText(exchangeCode);
					AppUtils.showToast(MyApp.getInstance(), "兑换码已经复制到粘贴板");
				} else {
					AppUtils.showToast(MyApp.getInstance(), "复制失败");
				}
			}
		});
	}

	@Override
	public void refreshVisible() {
		// Walks each adapter position from the first to the last visible one, inclusive.
		int startIndex = giftListView.getFirstVisiblePosition();
		int endIndex = giftListView.getLastVisiblePosition();
		for (int i = startIndex; i <= endIndex; i++) {
			onItemVisible(i);
		}
	}

	@Override
	public void onItemVisible(int index) {
		// Converts an adapter position to a child index: with first visible 3 and index 5, inx is
		// 4 and location is 4 - (3 - 1) = 2, so child 2 is used. Position 0 gives inx -1 and is
		// skipped.
		int inx = index - 1;
		if (inx >= 0) {
			int location = (inx - (giftListView.getFirstVisiblePosition() - 1));
			final View view = giftListView.getChildAt(location);
			if (view != null && view.getTag() != null) {

				GiftViewHolder holder = (GiftViewHolder) view.getTag();
				if (holder.iconView.getTag() != null) {
					// Reloads from the URL already stored in the tag, so only rows that getView
					// has tagged are refreshed.
					String icon = "" + holder.iconView.getTag();
					ImageLoader.getInstance(adapterContext).displayImageOrPlaceholder(icon, holder.iconView);
				}
			}
		}
	}
}
