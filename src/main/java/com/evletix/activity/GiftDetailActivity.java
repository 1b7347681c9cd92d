/*
 * Shows one gift pack passed in through the launching Intent and lets the user redeem or copy its
 * code. onCreate reads the giftItem and softItem extras and a position string, looks up the views
 * in initWaitDialog and sets the title. It then calls initFragment, which fills the views from the
 * gift's getters and sets N from the package-name field. N decides whether the get button gets a
 * RedeemClickListener and whether the copy button copies anything. The listener sends the redeem
 * request on a worker thread and posts the outcome to MyApp.mainHandler, which updates the key and
 * remaining count and shows a result dialog.
 */
package com.evletix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.manager.SoftCache;
import com.evletix.model.GiftItem;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;

import java.util.HashMap;

public class GiftDetailActivity extends BaseSoftActivity implements
		OnClickListener {
	RelativeLayout loadingLayout;
	RelativeLayout failLayout;
	RelativeLayout successLayout;
	private Button retryButton;
	private TextView errorTextView;
	Context activityContext;
	View separatorView;
	Button getButton;
	TextView titleTextView;
	TextView gameNameView;
	TextView remainingView;
	TextView keyView;
	Button copyButton;
	TextView startTimeView;
	TextView endTimeView;
	TextView gameContentView;
	TextView gameHowUseView;
	String tag = "GiftDetailActivity";
	private ActivityStack eventManager;
	GridView gridView;
	TextView hintView;
	ListView listView;
	GiftItem giftItem;
	String giftId;
	private PersonInfo personInfo;
	String label;
	SoftItem softItem;
	String position;
	/**
	 * Claim state set by initFragment: "0" when the package-name field is "0" (not yet claimed,
	 * redeem allowed), "2" when it is "2" (all taken), otherwise "1". A null field leaves the
	 * default "1" in place.
	 */
	public String N = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_detail_activity);
		activityContext = this;
		eventManager = ActivityStack.getInstance(this);
		eventManager.register(tag, this);
		// Both models come from the launching Intent. giftId is only assigned when softItem is
		// present, and it is sent twice in the redeem request.
		giftItem = (GiftItem) getIntent().getParcelableExtra("giftItem");
		softItem = (SoftItem) getIntent().getParcelableExtra("softItem");
		if (softItem != null) {
			giftId = giftItem.getName();
		}
		// The position extra is not used for display; it is forwarded unchanged to requestGift.
		position = getIntent().getExtras().getString("position");
		// This must run before initFragment, because initFragment writes into the views that are
		// looked up here.
		initWaitDialog();
		// The title falls back to the fixed text when the app name is null.
		if (softItem.getAppName() == null) {
			initCommonTitleView("礼包详情");
		} else {
			initCommonTitleView(softItem.getAppName());
		}
		initFragment();
	}

	public void initWaitDialog() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (RelativeLayout) findViewById(R.id.successlay);
		titleTextView = (TextView) findViewById(R.id.title_search_titleTv);

		// 没有网络时重试
		retryButton = (Button) findViewById(R.id.net_err_button);
		// The retry button belongs to the network-error layout and is handled in onClick below.
		retryButton.setOnClickListener(this);
		errorTextView = (TextView) findViewById(R.id.net_err_text);

		gameNameView = (TextView) findViewById(R.id.tv_game_name);
		remainingView = (TextView) findViewById(R.id.tv_game_shengyu);
		keyView = (TextView) findViewById(R.id.tv_game_key);
		copyButton = (Button) findViewById(R.id.btncopy);
		startTimeView = (TextView) findViewById(R.id.tv_game_starttime);
		endTimeView = (TextView) findViewById(R.id.tv_game_endtime);
		gameContentView = (TextView) findViewById(R.id.tv_game_content);
		gameHowUseView = (TextView) findViewById(R.id.tv_game_how_use);
		getButton = (Button) findViewById(R.id.btn_get);

		copyButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 网络错误时重试按钮
		case R.id.net_err_button:
			// With no network, this opens Wi-Fi settings instead of reloading; once a network is
			// available, a second tap reruns initFragment.
			if (!NetworkUtil.isNetworkAvailable(activityContext)) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				activityContext.startActivity(intent);
			} else {
				initFragment();
			}
			break;
		case R.id.btncopy:
			// States "0" and "2" hold no code, so copying is refused. Otherwise the package-name
			// field is copied, which initFragment has already shown in keyView as the code.
			if ("0".equals(N)) {
				AppUtils.showToast(MyApp.getInstance(), "未领取兑换码，无法进行复制");
			} else if ("2".equals(N)) {
				AppUtils.showToast(MyApp.getInstance(), "未领取兑换码，无法进行复制");
			} else if (giftItem.getPackageName() != null) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(activityContext.CLIPBOARD_SERVICE);
				cmb.setText(giftItem.getPackageName());
				AppUtils.showToast(MyApp.getInstance(), "兑换码已经复制到粘贴板");
			} else {
				AppUtils.showToast(MyApp.getInstance(), "复制失败");
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void initFragment() {
		// The views are filled straight from the Intent model with no request, so failLayout is
		// never shown on this path.
		loadingLayout.setVisibility(View.GONE);
		successLayout.setVisibility(View.VISIBLE);

		if (giftItem.getLanguage() != null) {
			gameNameView.setText(giftItem.getLanguage());
		}
		if (giftItem.getSubtitle() != null) {
			// Text is appended after what the view already holds. For subtitle "10" and cover
			// "50", the view gains "10/50"; the cover is only added when a subtitle exists.
			remainingView.append(giftItem.getSubtitle());
			if (giftItem.getCover() != null) {
				remainingView.append("/" + giftItem.getCover());
			}
		}
		if (giftItem.getPackageName() != null) {
			if ("0".equals(giftItem.getPackageName())) {
				keyView.setText("未领取");
				N = "0";
			} else if ("2".equals(giftItem.getPackageName())) {
				keyView.setText("已领光");
				N = "2";
			} else {
				keyView.setText(giftItem.getPackageName());
				N = "1";
			}
		}

		if (giftItem.getAuthor() != null) {
			startTimeView.append(giftItem.getAuthor());
		}
		if (giftItem.getPublisher() != null) {
			endTimeView.append(giftItem.getPublisher());
		}
		if (giftItem.getPrice() != null) {
			gameContentView.setText(giftItem.getPrice());
		}
		if (giftItem.getUpdateTime() != null) {
			gameHowUseView.setText(giftItem.getUpdateTime());
		}

		// Only the unclaimed state gets a redeem listener. The other two states just relabel the
		// button and give it the pro_back_bg background.
		if ("0".equals(N)) {
			getButton.setOnClickListener(new RedeemClickListener());
		} else if ("2".equals(N)) {
			getButton.setText("已领光");
			getButton.setBackgroundResource(R.drawable.pro_back_bg);
		} else {
			getButton.setText("已领取");
			getButton.setBackgroundResource(R.drawable.pro_back_bg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters under the same tag that onCreate registered.
		eventManager.unregister(tag);
		super.onDestroy();
	}

	/**
	 * Each attempt stores the last response parts in these fields. A fresh instance is attached
	 * after every attempt.
	 */
	class RedeemClickListener implements View.OnClickListener {
		HashMap<String, String> result;
		String retCode;
		String redeemKey;
		String errorDesc;

		public HashMap<String, String> requestRedeem() {

			// The fixed arguments "23" and "4" are passed as they stand, and giftId is passed in
			// two positions.
			return MarketApi.getInstance(activityContext).requestGift(activityContext,
					giftId, softItem, "23", position, giftId, "4", tag);
		}

		@Override
		public void onClick(View v) {
			getButton.setOnClickListener(null);
			new Thread() {
				@Override
				public void run() {
					// Redeeming is only attempted when SoftCache's soft items contain the key
					// softItem.getChannel(). Otherwise the user is told to install the app first.
					if (SoftCache.getInstance(MyApp.getInstance())
							.getSoftItems().containsKey(softItem.getChannel())) {
						personInfo = PreferenceHelper.getInstance(
								MyApp.getInstance()).loadUser(
								MyApp.getInstance());
						// A saved user with a non-empty id is required. Without one, the user is
						// sent to LoginActivity and this screen finishes.
						if (personInfo != null && personInfo.getUserId() != null
								&& !"".equals(personInfo.getUserId())) {
							result = requestRedeem();
							// A null or empty response map counts as a failure and only shows a
							// toast.
							if (result != null && result.size() > 0) {
								retCode = result.get("ret");
								redeemKey = result.get("key");
								errorDesc = result.get("desc");

								// View and dialog work is posted to the main handler because this
								// code runs on the worker thread.
								MyApp.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										// A ret value of "1" means success. Any other value shows
										// the failure dialog with desc.
										if (result.get("ret").equals("1")) {
											keyView.setText(redeemKey);
											// The remaining count is lowered locally, so subtitle
											// must parse as an integer. For subtitle "10" and
											// cover "50", the view is reset to "9/50".
											int remaining = Integer
													.parseInt(giftItem
															.getSubtitle()) - 1;
											remainingView.setText("");
											remainingView.append(
													remaining + "/"
															+ giftItem
																	.getCover());

											final Dialog dialog = new Dialog(
													activityContext,
													R.style.my_dialog);
											LayoutInflater inflater = LayoutInflater
													.from(activityContext);
											View v = inflater.inflate(
													R.layout.uninstalltip_layout,
													null);

											dialog.setContentView(v);
											// This dialog can't be dismissed by touching outside
											// it. Both of its buttons close the dialog and finish
											// the activity.
											dialog.setCanceledOnTouchOutside(false);
											TextView msg_tv = (TextView) v
													.findViewById(R.id.tv1);
											msg_tv.setText("领取成功\n兑换码:"
													+ redeemKey);
											msg_tv.setTextSize(16);
											View msg_tv2 = v
													.findViewById(R.id.tv2);
											msg_tv2.setVisibility(View.GONE);
											TextView okButton = (TextView) v
													.findViewById(R.id.okbtn);
											okButton.setText("返回软件详情");
											TextView cancelButton = (TextView) v
													.findViewById(R.id.cancel_btn);

											okButton.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.cancel();
													ClipboardManager cmb = (ClipboardManager) activityContext
															.getSystemService(activityContext.CLIPBOARD_SERVICE);
													// The OK button also copies the new code to the
													// clipboard and sets MyApp's networkReady flag
													// before finishing.
													cmb.setText(redeemKey);
													AppUtils.showToast(
															MyApp.getInstance(),
															"兑换码已经复制到粘贴板");
													MyApp.getInstance().networkReady = true;
													finish();
												}
											});
											cancelButton
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															dialog.cancel();
															finish();
														}
													});
											dialog.show();
										} else {
											final Dialog dialog = new Dialog(
													activityContext,
													R.style.my_dialog);
											LayoutInflater inflater = LayoutInflater
													.from(activityContext);
											View v = inflater.inflate(
													R.layout.uninstalltip_layout,
													null);

											dialog.setContentView(v);
											// The failure dialog can be dismissed by an outside
											// touch. OK finishes the activity, while cancel only
											// closes the dialog and keeps this screen.
											dialog.setCanceledOnTouchOutside(true);
											TextView msg_tv = (TextView) v
													.findViewById(R.id.tv1);
											msg_tv.setText("领取失败\n" + errorDesc);
											msg_tv.setTextSize((float) 16);
											View msg_tv2 = v
													.findViewById(R.id.tv2);
											msg_tv2.setVisibility(View.GONE);
											TextView okButton = (TextView) v
													.findViewById(R.id.okbtn);
											okButton.setText("返回软件详情");
											TextView cancelButton = (TextView) v
													.findViewById(R.id.cancel_btn);

											okButton.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.cancel();
													finish();
												}
											});
											cancelButton
													.setOnClickListener(new OnClickListener() {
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
							AppUtils.showToast(activityContext, "请先进行登录");
							Intent intent = new Intent(activityContext,
									LoginActivity.class);
							activityContext.startActivity(intent);
							finish();
						}

					} else {
						AppUtils.showToast(activityContext, "请先安装该应用后再进行领取");
					}
					// A new listener replaces the old one, so a later tap starts a fresh request
					// with cleared response fields.
					getButton.setOnClickListener(new RedeemClickListener());
				}
			}.start();
		}
	}
}
