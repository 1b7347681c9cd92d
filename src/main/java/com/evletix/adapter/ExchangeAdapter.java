/*
 * Backs a list of exchangeable gifts, each held in a UserInfo. It binds each row's icon, texts and
 * exchange button, whose state comes from the item's country value, and opens the detail, contact,
 * gift-code and login dialogs when rows or buttons are clicked. Rows are recycled through
 * ViewHolder tags, and a holders map keyed by nickname lets a finished exchange restyle whichever
 * row currently shows that item. Exchanges and gift queries run on MyApp's executor and post their
 * UI work back through MyApp.mainHandler. The shared exchanging flag stops rebound rows from
 * taking new exchange clicks while a request is in flight, and the login state and coin balance
 * are read from and saved to PreferenceHelper's stored user.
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.LoginActivity;
import com.evletix.application.MyApp;
import com.evletix.download.UserAccountStore;
import com.evletix.manager.ImageLoader;
import com.evletix.model.GiftItem;
import com.evletix.model.PersonInfo;
import com.evletix.model.Toggle;
import com.evletix.model.UserInfo;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 礼品列表
 * 
 * 
 */
public class ExchangeAdapter extends SoftBaseAdapter {
	AlertDialog alertDialog;
	/**
	 * Holds the last text submitted in the askContactWay dialog; exchange() sends whatever value
	 * this field holds, which is null if no contact was ever entered.
	 */
	String contactWay;
	private LayoutInflater inflater;
	private List<UserInfo> exchangeItems;
	/**
	 * Compared with "UserExchangeActivity" in getView and bindItemView: that value hides the memo
	 * area and uses the list-item background, while any other value, null included, shows the memo
	 * area on a transparent row.
	 */
	private String source;
	/**
	 * Maps an item's nickname to the holder of the row last bound to it, so markExchanged can
	 * restyle the visible row once an exchange succeeds.
	 */
	private Map<String, ViewHolder> holders = new HashMap<String, ViewHolder>();
	/**
	 * Read by bindItemView, which strips exchange listeners from rows bound while it is true; set
	 * before an exchange request and cleared by a main-thread post after it returns.
	 */
	boolean exchanging = false;
	/**
	 * Optional external balance view; after a successful exchange the cost is subtracted from it,
	 * and the stored user is saved only when it is set.
	 */
	private TextView goldView = null;
	/**
	 * Created on the first showLoginDialog call and reused after that.
	 */
	private Dialog loginDialog = null;
	private View loginView = null;
	private PersonInfo user;

	public ExchangeAdapter(Context context, List<UserInfo> exchangeItems, String source) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.exchangeItems = exchangeItems;
		this.source = source;
	}

	public void setGoldView(TextView goldView) {
		this.goldView = goldView;
	}

	@Override
	public Object getItem(int position) {
		// Returns null outside 0..size-1; for example, position 3 in a three-item list gives null.
		if (position < exchangeItems.size() && position > -1)
			return exchangeItems.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// getView dereferences this item right away, so position must lie within getCount.
		UserInfo appi = (UserInfo) getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.user_exchange_item_layout, null);
			bindViews(holder, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row whose icon tag is still null gets its image in bindItemView instead.
			if (holder.icon.getTag() != null) {
				String t = "" + holder.icon.getTag();
				// The icon tag holds the phone value of the item whose image it shows; a mismatch
				// means the row is being reused for another item.
				if (!t.equals(appi.getPhone())) {
					// A bitmap the loader already holds is shown at once, which avoids a
					// placeholder flash during scrolling.
					Bitmap oldBitmap = ImageLoader.getInstance(context)
							.getBitmap(appi.getPhone());
					if (oldBitmap != null) {
						holder.icon.setTag(appi.getPhone());
						holder.icon.setImageBitmap(oldBitmap);
					} else {
						holder.icon.setImageResource(R.drawable.list_icon_shape);
						holder.icon.setTag(appi.getPhone());
						ImageLoader.getInstance(context)
								.displayImageOrPlaceholder(
										appi.getPhone(), holder.icon);
					}
				} else {
					// Same item as before: the icon is reset to the placeholder and the image is
					// requested again.
					holder.icon.setImageResource(R.drawable.list_icon_shape);
					holder.icon.setTag(appi.getPhone());
					ImageLoader.getInstance(context)
							.displayImageOrPlaceholder(appi.getPhone(),
									holder.icon);
				}
			}
		}
		// The background and memo visibility are set on every bind, because a recycled row may
		// carry the other mode's styling.
		if ("UserExchangeActivity".equals(source)) {
			holder.rowLayout.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.essen_list_item_bg));
			holder.memoLayout.setVisibility(View.GONE);
		} else {
			holder.rowLayout.setBackgroundColor(context.getResources().getColor(
					R.color.transparent));
			holder.memoLayout.setVisibility(View.VISIBLE);
		}
		// Removes this holder's old key first, so that a reused holder is stored under at most one
		// nickname.
		holders.values().remove(holder);
		holders.put(appi.getNickName(), holder);
		// Text, button state and listeners are applied on every bind, whether the view was new or
		// recycled.
		bindItemView(appi, holder, position);
		return convertView;
	}

	private void bindItemView(final UserInfo info, ViewHolder holder,
			int position) {
		// Only new rows reach this with a null tag; recycled rows were handled in getView.
		if (holder.icon.getTag() == null) {
			holder.icon.setImageResource(R.drawable.list_icon_shape);
			holder.icon.setTag(info.getPhone());
			ImageLoader.getInstance(context).displayImageOrPlaceholder(
					info.getPhone(), holder.icon);
		}
		// The name comes from getAvatarUrl, the cost from getEmail and the remaining count from
		// getProvince; the exchange listener later parses the cost and the count as integers.
		holder.nameView.setText(info.getAvatarUrl());
		holder.goldView.setText(info.getEmail());
		holder.remainView.setText(info.getProvince());
		// flag是否已经兑换
		if ("1".equals(info.getCountry())) {
			// Country "1" shows the view state, which queries the gift code; "2" shows a grey
			// exchange button with no listener; any other value shows an active exchange button,
			// but only while no exchange is running.
			holder.exchangeButton.setText("查看");
			holder.exchangeButton.setBackgroundColor(context.getResources()
					.getColor(R.color.done_task));
			holder.exchangeButton
					.setOnClickListener(new GiftQueryClickListener(info
							.getNickName(), holder.exchangeButton));
		} else if ("2".equals(info.getCountry())) {
			holder.exchangeButton.setText("兑换");
			holder.exchangeButton.setBackgroundColor(context.getResources()
					.getColor(R.color.done_task));
			holder.exchangeButton.setOnClickListener(null);
		} else if (!exchanging) {
			holder.exchangeButton.setText("兑换");
			holder.exchangeButton.setBackgroundColor(context.getResources()
					.getColor(R.color.do_task));
			holder.exchangeButton
					.setOnClickListener(new ExchangeClickListener(info, true,
							holder.remainView, holder.exchangeButton, "" + position));
		}

		if ("UserExchangeActivity".equals(source)) {
			holder.memoView.setText(Html.fromHtml(info.getAddress()));
			holder.memoLayout.setVisibility(View.GONE);
		} else {
			holder.memoView.setText(Html.fromHtml(info.getAddress()));
			holder.memoLayout.setVisibility(View.VISIBLE);
		}

		// While a request is running, even rows that were already active lose their exchange
		// listener, so two exchanges cannot overlap.
		if (exchanging) {
			holder.exchangeButton.setOnClickListener(null);
		}
		// A row click uses isExchange false, so it opens the detail dialog instead of exchanging.
		holder.rowLayout.setOnClickListener(new ExchangeClickListener(info,
				false, holder.remainView, holder.exchangeButton, "" + position));
	}

	/**
	 * Looks up each child view once and stores the holder as the row's tag, which getView and
	 * onItemVisible read back.
	 */
	public void bindViews(final ViewHolder holder, View view) {
		holder.rowLayout = (RelativeLayout) view
				.findViewById(R.id.exchange_rl);
		holder.icon = (ImageView) view.findViewById(R.id.exchange_img);
		holder.nameView = (TextView) view.findViewById(R.id.exchange_name_tv);
		holder.goldView = (TextView) view.findViewById(R.id.exchange_gold_tv);
		holder.remainView = (TextView) view
				.findViewById(R.id.exchange_remain_tv);
		holder.memoView = (TextView) view
				.findViewById(R.id.exchange_memo_tv);
		holder.exchangeButton = (Button) view
				.findViewById(R.id.doexchange_btn);
		holder.memoLayout = (RelativeLayout) view
				.findViewById(R.id.exchange_memo_rl);

		view.setTag(holder);
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public RelativeLayout rowLayout;
		public ImageView icon;
		public TextView nameView, goldView, memoView, remainView;
		public Button exchangeButton;
		public RelativeLayout memoLayout;
	}

	@Override
	public int getCount() {
		return exchangeItems.size();
	}

	/**
	 * 刷新可见项
	 */
	@Override
	public void refreshVisible() {
		// Asks the image loader again for every row currently on screen, for example after
		// scrolling stops.
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		for (int i = start; i <= end; i++) {
			onItemVisible(i);
		}
	}

	@Override
	public void onItemVisible(int position) {
		if (position - 1 >= 0) {
			// The expression reduces to position minus the first visible position: with first
			// visible 3 and position 5, child index 2 is used. Positions below 1 are skipped.
			int pos = position - 1 - (listView.getFirstVisiblePosition() - 1);
			View child = listView.getChildAt(pos);
			if (child != null && child.getTag() != null) {
				ViewHolder holder = (ViewHolder) child.getTag();
				if (holder.icon.getTag() != null) {
					String tag = "" + holder.icon.getTag();
					ImageLoader.getInstance(context).displayImageOrPlaceholder(
							tag, holder.icon);
				}
			}
		}
	}

	@Override
	public synchronized boolean addItems(List list) {
		boolean refresh = false;
		for (int i = 0; i < list.size(); i++) {
			// Duplicates are found through UserInfo equality. The list is redrawn and true is
			// returned only if at least one item was added, so an empty input returns false.
			if (!exchangeItems.contains(list.get(i))) {
				exchangeItems.add((UserInfo) list.get(i));
				refresh = true;
			}
		}
		if (refresh)
			notifyDataSetChanged();
		return refresh;
	}

	public void showExchangeDetail(UserInfo info, String tag) {
		// Builds a full-screen bottom dialog for one item. Its button follows the same country
		// rules as the list rows, except that the exchanging flag is not checked here. The context
		// must be an Activity, because it is cast to one to read the screen metrics.
		final Dialog dialog = new Dialog(context, R.style.my_dialog);
		View view = LayoutInflater.from(context).inflate(
				R.layout.user_exchange_detail_layout, null);
		dialog.setContentView(view);
		ImageView icon = (ImageView) view.findViewById(R.id.exchange_img);
		icon.setTag(info.getPhone());
		ImageLoader.getInstance(context).displayImageOrPlaceholder(
				info.getPhone(), icon);
		TextView nameView = (TextView) view
				.findViewById(R.id.exchange_name_tv);
		TextView goldTextView = (TextView) view
				.findViewById(R.id.exchange_gold_tv);
		TextView remainView = (TextView) view
				.findViewById(R.id.exchange_remain_tv);
		nameView.setText(info.getAvatarUrl());
		goldTextView.setText(info.getEmail());
		remainView.setText(info.getProvince());
		Button exchangeButton = (Button) view
				.findViewById(R.id.doexchange_btn);
		// flag是否已经兑换
		if ("1".equals(info.getCountry())) {
			exchangeButton.setText("查看");
			exchangeButton.setBackgroundColor(context.getResources().getColor(
					R.color.done_task));
			exchangeButton.setOnClickListener(new GiftQueryClickListener(info
					.getNickName(), exchangeButton));
		} else if ("2".equals(info.getCountry())) {
			exchangeButton.setText("兑换");
			exchangeButton.setBackgroundColor(context.getResources().getColor(
					R.color.done_task));
			exchangeButton.setOnClickListener(null);
		} else {
			exchangeButton.setText("兑换");
			exchangeButton.setBackgroundColor(context.getResources().getColor(
					R.color.do_task));
			// The detail button passes the row's position tag through, so a later exchange or
			// report uses the same tag as the list row.
			exchangeButton.setOnClickListener(new ExchangeClickListener(info,
					true, remainView, exchangeButton, tag));
		}
		TextView usetipView = (TextView) view
				.findViewById(R.id.exchange_usetip_tv);
		TextView memoView = (TextView) view
				.findViewById(R.id.exchange_memo_tv);
		usetipView.setText(Html.fromHtml(info.getCity()));
		memoView.setText(Html.fromHtml(info.getAddress()));
		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.close_rl);
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Rebinds the list so that any change made in the dialog, such as a finished
				// exchange, shows in the rows.
				notifyDataSetChanged();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		Window w = dialog.getWindow();
		w.setGravity(Gravity.BOTTOM);

		// The screen size is read only to offset the window below.
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕信息
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		float density = dm.density;
		int width = dm.widthPixels; // 屏幕宽度（像素）
		int height = dm.heightPixels; // 屏幕高度（像素）

		w.setWindowAnimations(R.style.dialogstyle);
		WindowManager.LayoutParams lp = w.getAttributes();

		// The window is offset by the full screen width and minus the full screen height, relative
		// to the bottom gravity set above.
		lp.x = width; // 新位置X坐标
		lp.y = -height; // 新位置Y坐标

		w.setAttributes(lp);
		dialog.show();
		// The layout is applied after show(), once the window exists, so the dialog fills the
		// screen.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * Shared between showGiftDialog and its copy-button listener; each call resets it before
	 * reading the new gift.
	 */
	String exchangeCode;

	private void showGiftDialog(final GiftItem giftItem) {
		// Cleared first so that a gift without a code cannot leave the previous gift's code
		// available for copying.
		exchangeCode = "";
		final Dialog dialog = new Dialog(context, R.style.my_dialog);
		View view = LayoutInflater.from(context).inflate(
				R.layout.mymessage_dialog_layout, null);
		dialog.setContentView(view);
		LinearLayout linearLayout1 = (LinearLayout) view
				.findViewById(R.id.linearLayout1);
		Button backBtn = (Button) view.findViewById(R.id.btn_dialog_exit);
		TextView tv_status = (TextView) view.findViewById(R.id.new_load_tv);
		TextView tv_key = (TextView) view.findViewById(R.id.tv_key);
		Button btncopy = (Button) view.findViewById(R.id.btncopy);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		TextView tv_usemethod = (TextView) view
				.findViewById(R.id.tv_usemethod);
		linearLayout1.setVisibility(View.VISIBLE);
		dialog.setCancelable(true);
		if (giftItem.getStatus() != null) {
			tv_status.setText(giftItem.getStatus());
		}
		if (giftItem.getPackageName() != null) {
			// A package-name value of "1" marks a gift with no code, so the key text is replaced
			// and the copy button is hidden. Any other value, null included, treats the summary as
			// the code.
			if ("1".equals(giftItem.getPackageName())) {
				tv_key.setText("无");
				btncopy.setVisibility(View.GONE);
			} else {
				if (giftItem.getSummary() != null) {
					tv_key.setText(giftItem.getSummary());
				}
				btncopy.setVisibility(View.VISIBLE);
				exchangeCode = giftItem.getSummary();
			}
		} else {
			if (giftItem.getSummary() != null) {
				tv_key.setText(giftItem.getSummary());
			}
			btncopy.setVisibility(View.VISIBLE);
			exchangeCode = giftItem.getSummary();
		}
		if (giftItem.getPrice() != null) {
			tv_content.setText(Html.fromHtml(giftItem.getPrice()));
		}
		if (giftItem.getUpdateTime() != null) {
			tv_usemethod.setText(Html.fromHtml(giftItem.getUpdateTime()));
		}
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		Window w = dialog.getWindow();
		w.setWindowAnimations(R.style.dialogstyle);
		WindowManager.LayoutParams lp = w.getAttributes();
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		dialog.show();
		// The copy listener reads the field when clicked, not when created, so it always copies
		// the code of the latest dialog.
		btncopy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty or null code shows a failure toast instead of writing to the clipboard.
				if (exchangeCode != null && !"".equals(exchangeCode)) {
					ClipboardManager cmb = (ClipboardManager) context
							.getSystemService(context.CLIPBOARD_SERVICE);
					cmb.setText(exchangeCode);
					AppUtils.showToast(MyApp.getInstance(), "兑换码已经复制到粘贴板");
				} else {
					AppUtils.showToast(MyApp.getInstance(), "复制失败");
				}
			}
		});
	}

	/**
	 * Handles both exchange clicks (isExchange true) and row or detail clicks (false). It keeps
	 * the item, the count view, the button and the position tag so that the asynchronous result
	 * can update them.
	 */
	class ExchangeClickListener implements OnClickListener {
		private PersonInfo user;
		private UserInfo item;
		private boolean isExchange;
		private TextView countView;
		private Button button;
		private String fromTag;

		public ExchangeClickListener(UserInfo item, boolean isExchange,
				TextView countView, Button button, String tag) {
			super();
			this.item = item;
			this.isExchange = isExchange;
			this.button = button;
			this.countView = countView;
			this.fromTag = tag;
		}

		@Override
		public void onClick(View v) {
			if (isExchange) {
				// The user is reloaded on every click, and exchange() later writes the new balance
				// into this same object.
				user = PreferenceHelper.getInstance(context).loadUser(context);
				if (user == null
						|| user.getUserId() == null
						|| "".equals(user.getUserId())) {
					showLoginDialog();
				} else {
					// The user's flag holds the coin balance and the item's email the cost; for
					// example, 120 against 100 passes. Both must parse as integers.
					if (Integer.parseInt(user.getFlag()) >= Integer
							.parseInt(this.item.getEmail())) {// 金币是否充足
						// A zip-code value of "0" exchanges at once; any other value first asks
						// for contact details.
						if ("0".equals(item.getZipCode())) {
							// 不需要联系方式
							exchange();
						} else {
							// 需要联系方式
							askContactWay();
						}
					} else {
						AppUtils.showToast(context, "金币不足");
						// Attaches a fresh listener with the same arguments, so the button stays
						// usable after the warning.
						button.setOnClickListener(new ExchangeClickListener(
								this.item, this.isExchange, this.countView,
								this.button, fromTag));
					}
				}
			} else {
				// 打开详情窗口
				showExchangeDetail(item, fromTag);
				// The usage report runs off the main thread, and any failure in it is ignored.
				MyApp.getInstance().executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							MarketApi.getInstance(context).reportUserHabit(
									context, "MD", fromTag, item.getNickName(),
									MyApp.defaultUpdateType);
						} catch (Exception e) {
						}
					}
				});
			}
		}

		public void exchange() {
			// Set before the work is queued, so that rows rebound in the meantime already drop
			// their exchange listeners.
			exchanging = true;
			MyApp.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Detaches the button's listener before the network call, so the same
						// button cannot start a second request.
						button.setOnClickListener(null);
						final Toggle toggle = MarketApi.getInstance(context)
								.exchangeMall(context, item.getNickName(),
										item.getZipCode(), contactWay);
						MyApp.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Success means a non-null toggle that is checked; its value is
								// shown as the toast text.
								if (toggle != null && toggle.isChecked()) {
									AppUtils.showToast(context, toggle.getValue());
									// The remaining count shown on the button's row is
									// decremented; for example, "5" becomes "4". The new count is
									// written back to the item, along with country "1", so later
									// binds show the view state.
									String countStr = ""
											+ (Integer.parseInt(countView
													.getText().toString()) - 1);
									button.setText("查看");
									button.setBackgroundColor(context.getResources().getColor(R.color.done_task));
									countView.setText(countStr);
									item.setProvince(countStr);
									item.setCountry("1");
									if (countView != null) {
										countView.setText(countStr);
									}
									if (button != null) {
										button.setText("查看");
										button.setBackgroundColor(context
												.getResources().getColor(
														R.color.done_task));
									}
									if (goldView != null) {
										String goldStr = goldView.getText()
												.toString();
										// The cost is subtracted from the balance shown; for
										// example, 300 minus 100 gives 200. The result is also
										// stored as the user's flag.
										goldView.setText(""
												+ (Integer.parseInt(goldStr) - Integer
														.parseInt(item.getEmail())));
										user.setFlag(""
												+ (Integer.parseInt(goldStr) - Integer
														.parseInt(item.getEmail())));
										// The balance is saved both to preferences and to the
										// account store, so the next login check sees the new
										// amount.
										PreferenceHelper.getInstance(MyApp.getInstance())
												.saveUser(user);
										UserAccountStore.saveUserAccount(MyApp.getInstance());
									}
									button.setOnClickListener(new GiftQueryClickListener(
											item.getNickName(), button));
									// The button passed in may belong to a recycled row or to the
									// detail dialog, so the row currently mapped to this nickname
									// is restyled as well.
									markExchanged(item);
								} else {
									AppUtils.showToast(context, "兑换失败");
									button.setOnClickListener(new ExchangeClickListener(
											item, isExchange, countView, button, fromTag));
								}
							}
						});
					} catch (Exception e) {
						AppUtils.showToast(context, "兑换失败");
					}
					// The flag is cleared on the main thread once the request has returned or
					// failed, after the posted UI update runs.
					MyApp.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							exchanging = false;
						}
					});
				}
			});
		}
		/**
		 * Asks for contact text before exchanging. The dialog's button handlers decide whether the
		 * dialog stays open by writing its private mShowing field.
		 */
		public void askContactWay() {
			LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View textEntryView = factory.inflate(R.layout.input_phone_dialog, null);
			final EditText et_contactWay = (EditText) textEntryView.findViewById(R.id.et_contactway);
			new AlertDialog.Builder(context) 
							.setView(textEntryView) 
							.setTitle("请输入联系方式") 
							.setPositiveButton("提交", new DialogInterface.OnClickListener() { 
								public void onClick(DialogInterface dialog, int which) { 
									contactWay = et_contactWay.getText().toString();
									// Input shorter than 11 characters is rejected with a toast.
									if(et_contactWay.getText().length()<11){
										AppUtils.showToast(context, "联系方式填写错误");
										try {
											// Writes false to mShowing through reflection, so the
											// dialog stays on screen after this click and the user
											// can correct the input.
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
											field.setAccessible(true);
											// 将mShowing变量设为false，表示对话框已关闭
											field.set(dialog, false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}else{
										// The flag makes bindItemView detach exchange listeners
										// from rebound rows until exchange() clears it on the
										// main thread.
										exchanging = true;
										exchange();
										try {
											// Restores mShowing to true, so the dialog closes
											// normally after a valid submit.
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
											field.setAccessible(true);
											// 将mShowing变量设为true，表示对话框已打开
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} 
							}) 
							.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
								public void onClick(DialogInterface dialog, int which) { 
									try {
										// The cancel button also restores mShowing, which a
										// rejected submit may have cleared, so the dialog can
										// close.
										Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
										field.setAccessible(true);
										// 将mShowing变量设为true，表示对话框已打开
										field.set(dialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} 
							}) 
							.setCancelable(true)
							.create()
							.show();
		}
	}

	/**
	 * Prompts a user who is not logged in. The OK button opens LoginActivity, and both buttons
	 * close the prompt.
	 */
	protected void showLoginDialog() {
		// 未登陆，调用登陆入口
		if (loginDialog == null) {
			loginDialog = new Dialog(context, R.style.my_dialog);
		}
		if (loginView == null) {
			loginView = LayoutInflater.from(context).inflate(
					R.layout.uninstalltip_layout, null);
		}
		// The cached view is attached again and its listeners are set anew on each call, so each
		// prompt uses the current context.
		loginDialog.setContentView(loginView);
		loginDialog.setCanceledOnTouchOutside(true);
		TextView info = (TextView) loginView.findViewById(R.id.tv1);
		info.setText("  您尚未登陆！\n  现在就去登陆？");
		info.setTextSize(16);
		loginView.findViewById(R.id.tv2).setVisibility(View.GONE);
		TextView okView = (TextView) loginView.findViewById(R.id.okbtn);
		TextView cancelView = (TextView) loginView.findViewById(R.id.cancel_btn);
		okView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginDialog.cancel();
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
		});
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginDialog.cancel();
			}
		});
		loginDialog.show();
	}

	/**
	 * Looks up the holder last bound to this nickname and applies the exchanged state to it. If no
	 * row holds the item, nothing changes.
	 */
	private void markExchanged(UserInfo info) {
		ViewHolder holder = holders.get(info.getNickName());
		Logger.logDebug("yumldd", "");
		if (holder != null) {
			holder.exchangeButton.setText("查看");
			holder.exchangeButton.setBackgroundColor(context.getResources()
					.getColor(R.color.done_task));
			holder.exchangeButton
					.setOnClickListener(new GiftQueryClickListener(info
							.getNickName(), holder.exchangeButton));
			holder.remainView.setText(info.getProvince());
		}

	}

	/**
	 * Blocking network call through MarketApi, so callers run it on the executor thread.
	 */
	public List<GiftItem> queryGifts(String softId) {
		return MarketApi.getInstance(context).getExchangeGiftList(context, 0, 0,
				softId);
	}

	/**
	 * Fetches the gift code for an item and shows the first gift returned. The button is detached
	 * during the query and reattached about a second later.
	 */
	class GiftQueryClickListener implements OnClickListener {
		Button button;
		String itemId;
		List<GiftItem> gifts;
		GiftItem gift;

		public GiftQueryClickListener(String itemId, Button button) {
			this.itemId = itemId;
			this.button = button;
		}

		@Override
		public void onClick(View v) {
			PersonInfo user = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(
					MyApp.getInstance());
			if (user == null || user.getUserId() == null
					|| "".equals(user.getUserId())) {
				showLoginDialog();
			} else {
				MyApp.getInstance().executor.execute(new Runnable() {
					@Override
					public void run() {
						// Removes this listener at once, so repeated taps cannot queue more
						// queries.
						button.setOnClickListener(null);
						gifts = queryGifts(itemId);
						if (gifts != null && gifts.size() > 0) {
							gift = gifts.get(0);
						}
						// The re-enable runs one second after the query returns, whether it
						// succeeded or failed.
						handler.postDelayed(reenableRunnable, 1000);
						if (gift == null) {
							AppUtils.showToast(MyApp.getInstance(), "查看失败");
						} else {
							MyApp.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showGiftDialog(gift);
								}
							});
						}
					}
				});
			}
		}

		/**
		 * Bound to the looper of the thread that constructs this listener; here every constructor
		 * call comes from a click, a bind or a main-handler post, so reenableRunnable runs on the
		 * main thread.
		 */
		private Handler handler = new Handler();
		private Runnable reenableRunnable = new Runnable() {
			@Override
			public void run() {
				button.setOnClickListener(new GiftQueryClickListener(itemId,
						button));
			}
		};
	}
}
