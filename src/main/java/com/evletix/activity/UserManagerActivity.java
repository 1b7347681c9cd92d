/*
 * Shows the user's account screen: a login header with coin count and new-message marker, the
 * first two earning tasks, the first two coin exchanges, and an optional ad banner. Each list and
 * the ad are fetched through MarketApi on a worker thread, and the results are applied on the main
 * thread through a posted Runnable. onResume compares the stored user with the one read in
 * onCreate. It reloads both lists when the user differs; otherwise it copies per-app states from
 * MyApp.appStates into the cached tasks. It then refreshes the header, whose currentUser decides
 * whether the gated entries open their screens or ask the user to log in.
 */
package com.evletix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.ExchangeAdapter;
import com.evletix.adapter.UserTaskAdapter;
import com.evletix.application.MyApp;
import com.evletix.download.UserAccountStore;
import com.evletix.manager.ImageLoader;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.gif.GifView;
import com.evletix.model.AppInfo;
import com.evletix.model.ConfigInfo;
import com.evletix.model.PersonInfo;
import com.evletix.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManagerActivity extends BasetitleActivity implements
		OnClickListener {
	/**
	 * Result of MarketApi.refreshUserInfo from the onResume thread; forced to false when that call
	 * throws.
	 */
	private boolean loggedIn;
	private PersonInfo currentUser;
	/**
	 * Stored user as read in onCreate; this class never reassigns it, so onResume always compares
	 * against that first snapshot.
	 */
	private PersonInfo initialUser;
	/**
	 * Stored user as read at the start of each onResume.
	 */
	private PersonInfo latestUser; 

	private RelativeLayout actionLayout;
	private ImageView adImage;

	LinearLayout backLayout;
	ScrollView scrollView;

	private RelativeLayout coinLayout;
	private RelativeLayout exchangeTitleLayout, taskTitleLayout;
	private RelativeLayout accountLayout;
	private RelativeLayout msgLayout;
	private RelativeLayout giftLayout;
	private RelativeLayout accountSetLayout;// 账户已设置layout
	private RelativeLayout loginButtonLayout;
	private TextView coinNumText, accountText, taskRefreshText,
			exchangeRefreshText;
	// 登陆注册button
	private Button loginButton, registerButton, exitButton;
	private ListView taskListView, exchangeListView;
	private List<ConfigInfo> taskList = null;
	private UserTaskAdapter taskAdapter = null;
	private List<UserInfo> exchangeList = null;
	private ExchangeAdapter exchangeAdapter = null;
	private ProgressBar taskProgress, exchangeProgress;
	private ImageView newMsgImage;
	/**
	 * Key of the first ad in the slot, written by the ad thread once a non-empty ad list arrives.
	 */
	private String adId = "";
	private Dialog dialog = null;
	private View dialogView = null;
	private GifView adGifView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// title is also the registry key and the tag handed to both list adapters.
		this.title = "UserManagerActivity";
		context = this;
		tracker = ActivityStack.getInstance(this);
		tracker.register(title, this);
		setContentView(R.layout.user_manager_layout);
		initCommonTitleView(getResources().getString(R.string.user_manager_tv));
		// 获取用户初始状态信息
		initialUser = PreferenceHelper.getInstance(context).loadUser(context);
		// Views must be bound before the two loads below, because both of them change progress
		// bars and list views on the calling thread.
		initViews();
		loadTaskList();
		loadExchangeList();
		// Binds the scroll view, ad layout and ad images, then starts the ad fetch; the exit click
		// later needs scrollView from here.
		initWaitDialog();
	}

	private void initWaitDialog() {

		scrollView = (ScrollView) this.findViewById(R.id.scroll);
		actionLayout = (RelativeLayout) findViewById(R.id.action_rl);
		adImage = (ImageView) findViewById(R.id.pkad_img);
		adGifView = (GifView) this.findViewById(R.id.adshowgif);

		new Thread() {

			@Override
			public void run() {
				// The result map is keyed by these same slot strings, so keyList.get(0) reads the
				// list for the one slot requested.
				List<String> keyList = new ArrayList<String>(); // 列表中的键映射代码表中的广告位
				keyList.add("A1001");
				final Map<String, List<AppInfo>> resultMap = MarketApi
						.getInstance(context).getAdvertiseList(context, keyList);

				// If the map or the list is empty, or the bitmap download returns null, nothing is
				// posted and the ad layout keeps the visibility given by the layout.
				if (null != resultMap && resultMap.size() > 0) {
					final List<AppInfo> apps = resultMap.get(keyList.get(0));
					if (null != apps && apps.size() > 0) {
						adId = apps.get(0).getKey();

						String path = apps.get(0).getChannel();
						if (!path.startsWith("http://") && !path.startsWith("https://")) {
							path = "http://" + path;
						}
						// The download runs on this worker thread; views are touched only inside
						// the Runnable posted to the main handler.
						final Bitmap bitmap = ImageLoader
								.getInstance(UserManagerActivity.this.context)
								.downloadBitmap(path);
						if (null != bitmap) {
							MyApp.mainHandler.post(new Runnable() {

								@Override
								public void run() {
									actionLayout.setVisibility(View.VISIBLE);
									adImage.setImageBitmap(bitmap);
									adGifView
											.setGifImageType(GifView.GifImageType.COVER);
									adGifView
											.setGifImage(R.drawable.act_gif_activity);
									// 点击广告进入详情
									actionLayout
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {

													// The click rereads the stored user instead of using
													// currentUser, so a login made after the banner
													// appeared already counts.
													PersonInfo user = PreferenceHelper
															.getInstance(
																	MyApp.getInstance())
															.loadUser(
																	MyApp.getInstance());
													if (user != null
															&& user.getUserId() != null
															&& !"".equals(user
																	.getUserId())) {
														AppUtils.openAd(context,
																apps.get(0),
																-1, "A2");
													} else {
														// Logged-out click: with no network only a toast is
														// shown; with a network a login prompt toast is
														// shown and the login screen opens.
														if (!NetworkUtil
																.isNetworkAvailable(context)) {
															AppUtils.showToast(
																	context,
																	"网络连接失败");
															return;
														} else {
															AppUtils.showToast(
																	context,
																	"请先进行登录");
															Intent i = new Intent(
																	context,
																	LoginActivity.class);
															startActivity(i);
														}
													}
												}
											});
								}
							});
						}
					}

				}
			}

		}.start();
	}

	// 加载用户积分兑换数据
	private void loadExchangeList() {
		// Shows the spinner and hides both the retry text and the list until the fetch finishes.
		this.exchangeProgress.setVisibility(View.VISIBLE);
		this.exchangeRefreshText.setVisibility(View.GONE);
		this.exchangeListView.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				try {
					// An exception is swallowed and leaves exchangeList unchanged, so the retry
					// text appears only when the field is still null or empty.
					exchangeList = MarketApi.getInstance(context)
							.getExchangeList(context, 0, 3);
				} catch (Exception e) {

				}
				// The posted Runnable runs on the thread that owns handler, where the views may be
				// changed.
				handler.post(new Runnable() {
					public void run() {
						exchangeProgress.setVisibility(View.GONE);
						if (exchangeList != null && exchangeList.size() > 0) {
							// 加载成功，根据屏幕分辨率，设置列表高度
							DisplayMetrics metric = new DisplayMetrics();
							getWindowManager().getDefaultDisplay()
									.getMetrics(metric);
							// Height in pixels for a single row: at density 2.0 this is 248 px,
							// and two rows use 260 dp, which is 520 px; the cast drops any
							// fraction.
							int height = (int) (metric.density * 124);
							exchangeProgress.setVisibility(View.GONE);
							exchangeRefreshText.setVisibility(View.GONE);
							exchangeListView.setVisibility(View.VISIBLE);
							// clear() on the subList removes items 2 and later from exchangeList
							// itself, so the adapter and later code see at most two entries.
							if (exchangeList.size() > 2) {
								// 仅展示列表前2个数据
								exchangeList.subList(2, exchangeList.size())
										.clear();
								height = (int) (metric.density * 260);
							}
							// Reached both after trimming and when exactly two entries arrived, so
							// any list of two or more gets the two-row height.
							if (exchangeList.size() == 2) {
								height = (int) (metric.density * 260);
							}
							Logger.logDebug("yumldd", "exchangelist.size:"
									+ exchangeList.size());
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exchangeListView
									.getLayoutParams();
							params.height = height;
							exchangeListView.setLayoutParams(params);
							// The adapter gets the coin TextView so that it can update the shown
							// coin count itself.
							exchangeAdapter = new ExchangeAdapter(context,
									exchangeList, title);
							exchangeAdapter.setGoldView(coinNumText);
							exchangeListView.setAdapter(exchangeAdapter);
						} else {
							exchangeRefreshText.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	// 加载用户积分任务数据
	private void loadTaskList() {
		this.taskProgress.setVisibility(View.VISIBLE);
		this.taskRefreshText.setVisibility(View.GONE);
		this.taskListView.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				try {
					// Same pattern as the exchange load: an exception keeps the previous taskList,
					// and the UI update is posted through handler.
					taskList = MarketApi.getInstance(context).getTaskList(
							context);
				} catch (Exception e) {

				}
				handler.post(new Runnable() {
					public void run() {
						taskProgress.setVisibility(View.GONE);
						if (taskList != null && taskList.size() > 0) {
							// 加载成功，根据屏幕分辨率，设置tasklist高度
							DisplayMetrics metric = new DisplayMetrics();
							getWindowManager().getDefaultDisplay()
									.getMetrics(metric);
							// One task row is 90 dp and two are 180 dp; at density 1.5 these are
							// 135 px and 270 px.
							int height = (int) (metric.density * 90);
							taskProgress.setVisibility(View.GONE);
							taskRefreshText.setVisibility(View.GONE);
							taskListView.setVisibility(View.VISIBLE);
							// Trimming taskList in place also limits the md5 remark update in
							// onResume to the two kept tasks.
							if (taskList.size() > 2) {
								// 仅展示列表前2个数据
								taskList
										.subList(2, taskList.size())
										.clear();
								height = (int) (metric.density * 180);
							}
							if (taskList.size() == 2) {
								height = (int) (metric.density * 180);
							}
							Logger.logDebug("yumldd", "tasklist.size:"
									+ taskList.size());
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) taskListView
									.getLayoutParams();
							params.height = height;
							taskListView.setLayoutParams(params);
							taskAdapter = new UserTaskAdapter(context,
									taskList, title);
							taskListView.setAdapter(taskAdapter);
						} else {
							taskRefreshText.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Binds views and wires the entries that are always clickable; the exit, login and register
	 * listeners are set later by refreshUserInfo, depending on the login state.
	 */
	private void initViews() {
		backLayout = (LinearLayout) this
				.findViewById(R.id.title_search_backLl);
		coinLayout = (RelativeLayout) findViewById(R.id.user_coin_rl);
		exchangeTitleLayout = (RelativeLayout) findViewById(R.id.user_exchange_title_rl);
		taskTitleLayout = (RelativeLayout) findViewById(R.id.user_task_title_rl);
		accountLayout = (RelativeLayout) findViewById(R.id.user_accout_rl);
		msgLayout = (RelativeLayout) findViewById(R.id.user_msg_rl);
		giftLayout = (RelativeLayout) findViewById(R.id.user_gift_rl);
		accountSetLayout = (RelativeLayout) findViewById(R.id.setaccount_mg_rl);
		loginButtonLayout = (RelativeLayout) findViewById(R.id.btn_mg_rl);
		coinNumText = (TextView) findViewById(R.id.user_coinnum_tv);
		accountText = (TextView) findViewById(R.id.user_account_tv);
		taskRefreshText = (TextView) findViewById(R.id.task_refresh_tv);
		exchangeRefreshText = (TextView) findViewById(R.id.exchange_refresh_tv);
		loginButton = (Button) findViewById(R.id.to_login_btn);
		registerButton = (Button) findViewById(R.id.to_register_btn);
		taskListView = (ListView) findViewById(R.id.user_tasklist_lv);
		exchangeListView = (ListView) findViewById(R.id.exchange_lv);
		taskProgress = (ProgressBar) findViewById(R.id.task_pb);
		exchangeProgress = (ProgressBar) findViewById(R.id.exchange_pb);
		exitButton = (Button) findViewById(R.id.user_exit);
		newMsgImage = (ImageView) findViewById(R.id.hasnewmsg_img);
		// The exit button stays hidden until refreshUserInfo finds a stored user id.
		exitButton.setVisibility(View.GONE);
		backLayout.setOnClickListener(this);
		msgLayout.setOnClickListener(this);
		giftLayout.setOnClickListener(this);
		coinLayout.setOnClickListener(this);
		exchangeTitleLayout.setOnClickListener(this);
		taskTitleLayout.setOnClickListener(this);
		accountLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		Logger.logDebug("yumldd", "---UserManagerActivity---onResume()---");
		latestUser = PreferenceHelper.getInstance(context).loadUser(context);
		// A stored user with an id that differs from the onCreate snapshot means the account
		// changed, so both lists are fetched again.
		if (latestUser != null && latestUser.getUserId() != null
				&& latestUser.isDifferentUser(initialUser)) {
			loadTaskList();
			loadExchangeList();
		} else {
			// If no task list has been fetched yet, it is loaded; otherwise the cached tasks are
			// patched locally without a new request.
			if(taskList == null){
				loadTaskList();
			}else if(MyApp.appStates != null && MyApp.appStates.size()>0){
				// For each cached task whose md5 has an entry in MyApp.appStates, the entry's icon
				// URL field is copied into the task's remark.
				for(int i = 0;i<taskList.size();i++){
					ConfigInfo info = taskList.get(i);
					// Looks up every task by md5; a task whose md5 has no entry in appStates keeps
					// its current remark.
					if (MyApp.appStates.get(info.getMd5()) != null) {
						info.setRemark(MyApp.appStates.get(info.getMd5()).getIconUrl());
					}
				}
				if(taskList != null && taskAdapter != null){
					taskAdapter.notifyDataSetChanged();
				}
			}
			// The exchange list is fetched again on every resume, whether or not the task list is
			// reloaded.
			loadExchangeList();
		}
		// Asks the server to refresh the user record off the main thread, then redraws the header
		// on the handler thread even when the call failed.
		new Thread() {

			@Override
			public void run() {
				try {
					loggedIn = MarketApi.refreshUserInfo(UserManagerActivity.this.context);
				} catch (Exception e) {
					loggedIn = false;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Redraws from the stored preferences, not from loggedIn, so it shows
						// whatever the refresh left in storage.
						refreshUserInfo();
					}
				});
			}
		}.start();
		super.onResume();
	}

	/**
	 * A user counts as logged in only with a non-null, non-empty id; this also sets currentUser,
	 * which the gated clicks in onClick check.
	 */
	private void refreshUserInfo() {
		currentUser = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
		if (currentUser != null && currentUser.getUserId() != null
				&& !"".equals(currentUser.getUserId())) {
			accountText.setText(currentUser.getUserName());
			// The coin count is taken from the user's flag field.
			coinNumText.setText(currentUser.getFlag());
			accountSetLayout.setVisibility(View.VISIBLE);
			loginButtonLayout.setVisibility(View.GONE);
			exitButton.setVisibility(View.VISIBLE);
			exitButton.setOnClickListener(this);
			// Only an address value of exactly "1" shows the new-message marker; null or any other
			// value hides it.
			if ("1".equals(currentUser.getAddress())) {
				newMsgImage.setVisibility(View.VISIBLE);
			} else {
				newMsgImage.setVisibility(View.GONE);
			}
		}else{
			accountText.setText("未登录");
			accountSetLayout.setVisibility(View.GONE);
			loginButtonLayout.setVisibility(View.VISIBLE);
			exitButton.setVisibility(View.GONE);
			// Logged out, a fixed coin value of "5" is shown and the login and register buttons
			// become active.
			coinNumText.setText("5");
			loginButton.setOnClickListener(this);
			registerButton.setOnClickListener(this);
			newMsgImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The account, coin, gift and message entries open their screens only when currentUser
		// holds a non-empty id; otherwise requireLogin shows a prompt chosen by the flag.
		switch (v.getId()) {
		case R.id.title_search_backLl:
			finish();
			break;
		case R.id.user_exit:
			// After the stored account is cleared, the header is redrawn as logged out, both lists
			// are fetched again, and the page scrolls back to the top.
			UserAccountStore.clearUserAccount();
			// 更新用户信息显示
			refreshUserInfo();
			// 点击退出后重新加载积分数据及任务数据
			loadTaskList();
			loadExchangeList();
			scrollView.scrollTo(0, 0);
			break;
		case R.id.user_accout_rl:
			// currentUser stays null until the first header refresh has run, so a tap before then
			// shows the login prompt.
			if (currentUser != null && currentUser.getUserId() != null
					&& !"".equals(currentUser.getUserId())) {
				startActivity(new Intent(this, PersonInfoActivity.class));
			} else {
				requireLogin(3);
			}
			break;
		case R.id.to_login_btn:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.to_register_btn:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.user_coin_rl:
			// 跳转之前检查用户是否已登录
			if (currentUser != null && currentUser.getUserId() != null
					&& !"".equals(currentUser.getUserId())) {
				startActivity(new Intent(this, UserGoldActivity.class));
			} else {
				// 弹出界面提示是否登陆
				requireLogin(1);
			}
			break;
		case R.id.user_exchange_title_rl:
			startActivity(new Intent(this, UserExchangeActivity.class));
			break;
		case R.id.user_task_title_rl:
			startActivity(new Intent(this, UserTaskActivity.class));
			break;
		case R.id.user_gift_rl:
			if (currentUser != null && currentUser.getUserId() != null
					&& !"".equals(currentUser.getUserId())) {
				startActivity(new Intent(this, MyGiftActivity.class));
			} else {
				// 弹出界面提示是否登陆
				requireLogin(2);
			}
			break;
		case R.id.user_msg_rl:
			if (currentUser != null && currentUser.getUserId() != null
					&& !"".equals(currentUser.getUserId())) {
				startActivity(new Intent(this, MyMessageActivity.class));
			} else {
				// 弹出界面提示是否登陆
				requireLogin(3);
			}
			break;
		}
	}

	/**
	 * With no network a toast replaces the dialog, since logging in needs a connection.
	 */
	public void requireLogin(int flag) {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			AppUtils.showToast(context, "网络连接失败");
			return;
		} else {
			showLoginDialog(flag);
		}
	}

	/**
	 * Flag 1 is used for the coin entry, 2 for gifts, and 3 for the account and messages; each
	 * selects its prompt text from the map.
	 */
	protected void showLoginDialog(int flag) {
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(1, "  金币当钱花！赶快登陆获取吧！\n  现在就去登陆？");
		map.put(2, "  您尚未登陆，登陆即可兑换奖品！\n  现在就去登陆？");
		map.put(3, "  您尚未登陆！\n  现在就去登陆？");
		final Dialog uninstallDialog = new Dialog(context, R.style.my_dialog);
		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate(R.layout.uninstalltip_layout, null);
		uninstallDialog.setContentView(view);
		uninstallDialog.setCanceledOnTouchOutside(true);
		TextView tv1 = (TextView) view.findViewById(R.id.tv1);
		tv1.setText(map.get(flag));
		tv1.setTextSize(16);
		TextView tv2 = (TextView) view.findViewById(R.id.tv2);
		tv2.setVisibility(View.GONE);
		TextView okbtn = (TextView) view.findViewById(R.id.okbtn);
		TextView cancel = (TextView) view.findViewById(R.id.cancel_btn);
		okbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is cancelled before the login screen starts, so it does not remain
				// over this screen.
				uninstallDialog.cancel();
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uninstallDialog.cancel();
			}
		});
		uninstallDialog.show();
	}

	// 点击按钮重新刷新
	public void refreshExchange(View view) {
		// Ignores the view argument and restarts the whole load, spinner included.
		loadExchangeList();
	}

	// 点击按钮重新刷新
	public void refreshTask(View view) {
		loadTaskList();
	}

	/**
	 * Returns the default display's height in raw pixels, not in dp.
	 */
	private int getScreenHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
}
