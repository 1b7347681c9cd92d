/*
 * Binds a list of GiftItem rows for one SoftItem, showing each gift's language and price text and
 * a claim button whose label depends on the gift's package-name state: "0" is claimable, "2" is
 * exhausted and any other value counts as claimed. Tapping a row opens GiftDetailActivity. Tapping
 * a claimable button runs GetGiftListener on a background thread, which checks that the app is
 * installed and a user is logged in, calls requestGift, and posts a result dialog to
 * MyApp.mainHandler. Confirming a successful claim copies the exchange code and calls consumeGift,
 * which updates the shared GiftItem for that id and refreshes the list.
 */
package com.evletix.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.GiftDetailActivity;
import com.evletix.activity.LoginActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.SoftCache;
import com.evletix.model.GiftItem;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 软件详情界面 礼包列表适配器
 */
public class GiftListAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, build intents, start activities and create dialogs; Android dialogs
	 * need an Activity context, so an Activity is expected here.
	 */
	private Context context;
	/**
	 * Backing list that getCount reads directly, so it must not be null; setGifts replaces it
	 * without calling notifyDataSetChanged.
	 */
	private List<GiftItem> gifts;
	private ListView listView;
	View view;
	/**
	 * The app whose gifts are listed. Its channel is checked against installed apps, and it is
	 * passed with each gift request and each detail launch.
	 */
	SoftItem softItem;
	/**
	 * Loaded from PreferenceHelper on each claim attempt; a user with a null or empty id is sent
	 * to LoginActivity instead of claiming.
	 */
	private PersonInfo user;
	/**
	 * Passed unchanged as the last argument of MarketApi.requestGift.
	 */
	private String source;

	public GiftListAdapter(Context context, List<GiftItem> gifts,
			ListView list, SoftItem softItem, String source) {
		this.context = context;
		this.gifts = gifts;
		listView = list;
		this.softItem = softItem;
		this.source = source;
	}

	@Override
	public int getCount() {
		return this.gifts.size();
	}

	public void setGifts(List<GiftItem> gifts) {
		this.gifts = gifts;
	}

	/**
	 * Returns null for any position at or beyond the list size instead of throwing.
	 */
	public GiftItem getGiftItem(int position) {

		return position >= gifts.size() ? null : this.gifts.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getGiftItem(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GiftViewHolder holder;

		// A new row is inflated and its holder is stored as the view tag; recycled rows read the
		// holder back from that tag, so initViewHolder must run before any reuse.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.soft_info_gift_item_layout,
					null);

			holder = new GiftViewHolder();
			initViewHolder(holder, convertView);
		} else {
			holder = (GiftViewHolder) convertView.getTag();
		}

		bindViewHolder(getGiftItem(position), holder, position);

		return convertView;
	}

	/**
	 * Rebinds the listeners on every call because rows are recycled: the row click always gets a
	 * fresh GiftDetailListener, and the button gets a GetGiftListener or none, depending on state.
	 */
	public void bindViewHolder(GiftItem item, GiftViewHolder holder,
			int position) {
		holder.nameText.setText(item.getLanguage());
		holder.contentText.setText(item.getPrice());
		holder.container.setOnClickListener(new GiftDetailListener(item,
				position));

		// With a null package name the button's text, background and listener are left untouched.
		if (item.getPackageName() != null) {
			// The package name doubles as claim state: "0" means claimable, "2" means none left,
			// and any other value, such as the exchange code stored by consumeGift, means already
			// claimed.
			if ("0".equals(item.getPackageName())) {

				holder.actionButton.setText("领取");
				// Only the claimable state gets a claim listener; the other states change the text
				// and background and clear any listener the recycled row already had.
				holder.actionButton.setOnClickListener(new GetGiftListener(item,
						position, holder.actionButton));
			} else {
				holder.actionButton.setOnClickListener(null);
				if ("2".equals(item.getPackageName())) {
					holder.actionButton.setText("已领光");
					holder.actionButton
							.setBackgroundResource(R.drawable.pro_back_bg);
				} else {
					holder.actionButton.setText("已领取");
					holder.actionButton
							.setBackgroundResource(R.drawable.pro_back_bg);
				}

			}

		}
	}

	/**
	 * Looks up the four row views once and stores the holder as the row's tag, so getView can
	 * reuse it.
	 */
	void initViewHolder(GiftViewHolder holder, View accessView) {
		holder.container = (LinearLayout) accessView
				.findViewById(R.id.soft_info_gift);
		holder.nameText = (TextView) accessView
				.findViewById(R.id.soft_info_gift_name);
		holder.contentText = (TextView) accessView
				.findViewById(R.id.soft_info_gift_context);
		holder.actionButton = (Button) accessView
				.findViewById(R.id.btn_get_gift);
		accessView.setTag(holder);
	}

	class GiftViewHolder {
		public LinearLayout container;
		public TextView nameText;
		public TextView contentText;
		public Button actionButton;
	}

	/**
	 * Opens the gift detail screen; the position travels as a String extra, so 3 becomes "3".
	 */
	class GiftDetailListener implements View.OnClickListener {
		GiftItem gift;
		int position;

		public GiftDetailListener(GiftItem gift, int position) {
			this.gift = gift;
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// The worker thread only posts back to MyApp.mainHandler, so the activity is started
			// on the main thread.
			new Thread() {
				public void run() {
					MyApp.getInstance();
					MyApp.mainHandler.post(new Runnable() {
						public void run() {
							Intent intent = new Intent(context,
									GiftDetailActivity.class);
							Bundle bundle = new Bundle();

							bundle.putParcelable("giftItem", gift);
							bundle.putParcelable("softItem", softItem);
							bundle.putString("position", position + "");

							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}
			}.start();

		}

	}

	/**
	 * Claims one gift. Each instance is single-use: it removes itself from the button before
	 * working and installs a fresh instance when it finishes.
	 */
	class GetGiftListener implements View.OnClickListener {

		GiftItem gift;
		int position;
		TextView button;

		/**
		 * Response from requestGift. The keys read are ret ("1" for success), key (the exchange
		 * code) and desc (the failure text).
		 */
		HashMap<String, String> result;
		String retCode;
		String exchangeCode;
		String description;

		public GetGiftListener(GiftItem gift, int position, TextView button) {
			this.gift = gift;
			this.position = position;
			this.button = button;
		}

		@Override
		public void onClick(View v) {

			// The claim checks run off the main thread because requestGift returns the MarketApi
			// response synchronously; only the dialogs are posted to MyApp.mainHandler.
			new Thread() {
				public void run() {
					// Detaching the listener first makes taps during the request do nothing, so
					// one press sends at most one request.
					button.setOnClickListener(null);
					Map<String, SoftItem> installedApps = SoftCache
							.getInstance(MyApp.getInstance()).getSoftItems();
					// A gift can only be claimed when the app's channel is a key in SoftCache's
					// installed-apps map; otherwise only a toast is shown.
					if (!installedApps.containsKey(softItem.getChannel())) {
						AppUtils.showToast(context, "请先安装该应用后再进行领取");
					} else {
						user = PreferenceHelper.getInstance(MyApp
								.getInstance()).loadUser(MyApp.getInstance());
						// A user counts as logged in only with a non-null, non-empty user id.
						if (user != null && user.getUserId() != null
								&& !"".equals(user.getUserId())) {

							result = requestGift(gift, position);

							// A null or empty result map is reported with a plain failure toast
							// and no dialog.
							if (result != null && result.size() > 0) {
								retCode = result.get("ret");
								exchangeCode = result.get("key");
								description = result.get("desc");
								MyApp.mainHandler.post(new Runnable() {

									@Override
									public void run() {
										// Success is ret equal to "1"; any other ret value shows
										// the desc text in the failure dialog.
										if (result.get("ret").equals("1")) {

											final Dialog dialog = new Dialog(
													context, R.style.my_dialog);
											View toastView = LayoutInflater
													.from(context).inflate(

															R.layout.uninstalltip_layout,
															null);
											dialog.setContentView(toastView);
											dialog.setCanceledOnTouchOutside(true);
											TextView text1 = (TextView) toastView
													.findViewById(R.id.tv1);
											text1.setText("领取成功\n兑换码:"
													+ exchangeCode);
											text1.setTextSize(16.0f);
											((TextView) toastView
													.findViewById(R.id.tv2))
													.setVisibility(View.GONE);
											TextView okBtn = (TextView) toastView
													.findViewById(R.id.okbtn);
											TextView cancelBtn = (TextView) toastView
													.findViewById(R.id.cancel_btn);
											okBtn.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {

													// Copies the exchange code through the android.text
													// ClipboardManager setText call before the claim is
													// recorded locally.
													ClipboardManager clip = (ClipboardManager) context
															.getSystemService(Context.CLIPBOARD_SERVICE);
													clip.setText(exchangeCode);
													AppUtils.showToast(
															MyApp.getInstance(),
															"兑换码已经复制到粘贴板");
													
													// The claim is recorded locally only when the user
													// confirms with OK; cancelling or tapping outside
													// the dialog leaves the gift's count and state
													// unchanged.
													consumeGift(gift,exchangeCode);
													
													dialog.cancel();

												}
											});
											cancelBtn
													.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(
																View v) {

															dialog.cancel();

														}
													});
											dialog.show();

										} else {
											final Dialog dialog = new Dialog(
													context, R.style.my_dialog);
											View toastView = LayoutInflater
													.from(context).inflate(
															R.layout.uninstalltip_layout,
															null);
											dialog.setContentView(toastView);
											dialog.setCanceledOnTouchOutside(true);
											TextView text1 = (TextView) toastView
													.findViewById(R.id.tv1);
											text1.setText("领取失败\n"
													+ description);
											text1.setTextSize(16.0f);
											((TextView) toastView
													.findViewById(R.id.tv2))
													.setVisibility(View.GONE);
											TextView okBtn = (TextView) toastView
													.findViewById(R.id.okbtn);
											TextView cancelBtn = (TextView) toastView
													.findViewById(R.id.cancel_btn);
											okBtn.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {

													dialog.cancel();

												}
											});
											cancelBtn
													.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(
																View v) {

															dialog.cancel();

														}
													});
											dialog.show();
										}
									}
								});
							} else {
								AppUtils.showToast(MyApp.getInstance(), "领取失败");
							}
						} else {
							AppUtils.showToast(context, "请先进行登录");
							Intent intent = new Intent(context,
									LoginActivity.class);
							context.startActivity(intent);
						}

					}

					// Reached on every path, including the not-installed and login branches, so
					// the button becomes clickable again with a new listener for the same gift.
					button.setOnClickListener(new GetGiftListener(gift,
							position, button));

				}
			}.start();

		}

	}

	// Decrements the remaining count and marks the gift as claimed, or as exhausted when none are left
	public void consumeGift(GiftItem gift,String code) {

		// The updates go to the instance GiftItem.getOrCreate returns for this id, not to the gift
		// argument itself.
		int id = gift.getGiftId();

		// The subtitle holds the remaining count as a decimal string and must parse as an int; for
		// example, "3" gives 2, which is stored back as "2".
		int temp = Integer.parseInt(gift.getSubtitle()) - 1;
		GiftItem.getOrCreate(id).setSubtitle(String.valueOf(temp));

		// At zero or below the state becomes "2" and the button reads 已领光; for example, a subtitle
		// of "1" gives 0. Otherwise the exchange code is stored as the package name, which
		// bindViewHolder shows as 已领取.
		if (temp <= 0) {
			GiftItem.getOrCreate(id).setPackageName("2");
		} else {
			GiftItem.getOrCreate(id).setPackageName(code);
		}
		// Makes the list rebind its visible rows so they show the new count, state and listeners.
		notifyDataSetChanged();

	}
	/**
	 * Sends the claim through MarketApi with the gift name in two argument slots, the row index as
	 * a string, the fixed strings "23" and "4", and the adapter's source.
	 */
	public HashMap<String, String> requestGift(GiftItem gift, int index) {
		MarketApi api = MarketApi.getInstance(context);
		HashMap<String, String> result = api.requestGift(context,
				gift.getName(), softItem, "23", index + "", gift.getName(), "4",source);

		return result;
	}

}
