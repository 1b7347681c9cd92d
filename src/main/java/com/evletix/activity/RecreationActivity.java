/*
 * Shows a paged list of entertainment entries fetched through MarketApi, with an optional PK
 * header above it in which two or three items are compared by vote share. initFragment loads the
 * PK groups and the first page on a background thread, then posts to MyApp.mainHandler to show the
 * normal list, a PK-only list or the failure layer. showPkItem fills the two- or three-item header
 * for currentPkIndex, reads the CLICKEDPKS preference to lock voting the user already did, and
 * starts workThread. That thread's loop picks a side weighted by the vote counts and plays a
 * floating +1 on it. Votes go through pkClickListener to a background request whose reply updates
 * the counts and the stored preference; onResume and onPause restart and stop the animation loop.
 */
package com.evletix.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.adapter.YuleAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftGroup;
import com.evletix.model.SoftList;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppConfig;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.view.PkPercentView;
import com.evletix.view.PlusOneAnimationView;
import com.evletix.wxapi.ShareDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 娱乐
 */
@SuppressLint("ResourceAsColor")
public class RecreationActivity extends BaseSoftActivity implements
		View.OnClickListener {

	/**
	 * umeng分享activity包名
	 */
	public static final String UMENG_SHARE_PACKAGE = "com.umeng.share";
	// 是否显示PK
	public static boolean pkEnabled = false;
	// 加载动画层
	private RelativeLayout loadingLayout;
	// 请求失败层
	private RelativeLayout failLayout;
	/**
	 * Failure layer; its text and button label change depending on whether the network is
	 * reachable.
	 */
	private RelativeLayout emptyLayout;

	private ListView mainListView;

	private View spareView;

	private Button netErrButton;
	private TextView netErrText;

	// PK组件
	LinearLayout pkLayout;
	TextView titleOne;// PK标题
	TextView titleTwo;// 参与人数

	TextView pkTwoMallNameOne;
	TextView pkTwoMallNameTwo;
	TextView pkThreeMallNameOne;
	TextView pkThreeMallNameTwo;
	TextView pkThreeMallNameThree;
	PkPercentView pkTwoPercentOne;// 两图时候的百分比
	PkPercentView pkTwoPercentTwo;

	PlusOneAnimationView pkTwoPlusOneOne;// 两图时点赞按钮
	PlusOneAnimationView pkTwoPlusOneTwo;

	PkPercentView pkThreePercentOne;// 三图时候的百分比
	PkPercentView pkThreePercentTwo;
	PkPercentView pkThreePercentThree;
	
	PlusOneAnimationView pkThreePlusOneOne;// 三图时点赞按钮
	PlusOneAnimationView pkThreePlusOneTwo;
	PlusOneAnimationView pkThreePlusOneThree;
	
	ImageView pkTwoIconOne;// 两图的图标
	ImageView pkTwoIconTwo;
	ImageView pkThreeIconOne;// 三图的图标
	ImageView pkThreeIconTwo;
	ImageView pkThreeIconThree;

	ImageView spareImageOne;
	ImageView spareImageTwo;
	ImageView spareImageThree;
	
	ImageView pkAddOneLeft;// 两图点赞累加动画时的浮动 +1
	ImageView pkAddOneRight;
	
	ImageView pkThreeAddOneLeft;// 三图点赞累加动画时的浮动 +1
	ImageView pkThreeAddOneMiddle;
	ImageView pkThreeAddOneRight;

	TextView pkTwoNameOne;// 两图时的名字
	TextView pkTwoNameTwo;

	TextView pkThreeNameOne;// 三图时的名字
	TextView pkThreeNameTwo;
	TextView pkThreeNameThree;
	
	TextView pkShareText;// 分享

	/**
	 * Header inflated once in initViews and added to or removed from mainListView by initFragment;
	 * every pk* view below is looked up inside it.
	 */
	private View pkHeaderView;

	// 麻辣点评按钮
	View pkMalaLine;
	TextView pkMalaText;

	View pkShowTwoClick;
	View pkShowThreeClick;
	
	// 统计辅助对象
	private ActivityStack statsHelper;
	/**
	 * Type of the PK now shown ("2" or "3"), written by showPkItem and read by the work loop and
	 * showAddOneAnimation to choose the two- or three-image layout.
	 */
	String pkType;
	/**
	 * Vote counts of the shown PK, copied from its items by showPkItem; the work loop uses them as
	 * weights when picking which side gets the next +1.
	 */
	int leftVotes;
	int rightVotes;
	int thirdVotes;

	/**
	 * Guards initFragment so onResume and the retry button cannot start a second load while one is
	 * still running; cleared on the main thread when the load ends.
	 */
	private boolean isLoading = false;

	private String pageName = "RecreationActivity";

	private Dialog tipDialog = null;
	private View tipView = null;

	/**
	 * Registers the page with the stats helper, then builds the views. initViews must run before
	 * initFragment because initFragment changes the visibility of layers that initViews looks up.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		statsHelper = ActivityStack.getInstance(this);
		statsHelper.register(pageName, this);

		setContentView(R.layout.fragment_first_layout);
		context = this;
		initViews();
		initFragment();
		
		RelativeLayout rl=(RelativeLayout) findViewById(R.id.special_rl);
		if(rl!=null)
		{
		// Returning true for ACTION_DOWN lets the layout receive the rest of the gesture. When the
		// 2000 ms test fails, ACTION_UP falls through into default and reports false, as does any
		// other action.
		rl.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View paramView, MotionEvent event) {
						Date date0=null;
						boolean handled = true;
						switch(event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
							date0=new Date();
							break;
						case MotionEvent.ACTION_UP:
							Date date1=new Date();
							if(date0!=null&&date1.getTime()-date0.getTime()>2000l)
							{
								break;
							}
						default:
							// 只消费按下事件
							handled = false;
							break;
						}
						return handled;
					}
				});
		}
	}

	/**
	 * Looks up the page layers and the PK header views. Taps on icons, share and retry go to
	 * onClick, and taps on +1 buttons go to pkClickListener.
	 */
	private void initViews() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);

		mainListView = (ListView) findViewById(R.id.mainlist_lv);

		netErrButton = (Button) findViewById(R.id.net_err_button);
		netErrButton.setOnClickListener(this);

		netErrText = (TextView) findViewById(R.id.net_err_text);
		
		// Inflated with no parent so it can later be attached with ListView.addHeaderView.
		pkHeaderView = LayoutInflater.from(context).inflate(
				R.layout.pk_layout, null);
		pkLayout = (LinearLayout) pkHeaderView.findViewById(R.id.ll_PK);
		titleOne = (TextView) pkHeaderView.findViewById(R.id.title_one);
		titleTwo = (TextView) pkHeaderView.findViewById(R.id.title_two);
		pkTwoMallNameOne = (TextView) pkHeaderView
				.findViewById(R.id.pktwo_name_mallname_one);
		pkTwoMallNameTwo = (TextView) pkHeaderView
				.findViewById(R.id.pktwo_name_mallname_two);
		pkShowTwoClick = pkHeaderView.findViewById(R.id.pk_showtwoil);
		pkShowTwoClick.setOnClickListener(this);
		pkTwoPercentOne = (PkPercentView) pkHeaderView.findViewById(R.id.pkpercent);
		pkTwoPercentTwo = (PkPercentView) pkHeaderView.findViewById(R.id.pkpercent_two);
		pkTwoPlusOneOne = (PlusOneAnimationView) pkHeaderView
				.findViewById(R.id.pktwo_plusone_one);
		pkTwoPlusOneOne.setOnActionListener(pkClickListener);
		pkTwoPlusOneTwo = (PlusOneAnimationView) pkHeaderView
				.findViewById(R.id.pktwo_plusone_two);
		pkTwoPlusOneTwo.setOnActionListener(pkClickListener);
		
		// 三图

		pkShowThreeClick = pkHeaderView
				.findViewById(R.id.pk_showthreeil);
		pkShowThreeClick.setOnClickListener(this);
		
		pkThreeMallNameOne = (TextView) pkHeaderView
				.findViewById(R.id.pkthree_mallname_one);
		pkThreeMallNameTwo = (TextView) pkHeaderView
				.findViewById(R.id.pkthree_mallname_two);
		pkThreeMallNameThree = (TextView) pkHeaderView
				.findViewById(R.id.pkthree_mallname_three);
		
		pkThreePercentOne = (PkPercentView) pkHeaderView
				.findViewById(R.id.pkthreepercent);
		pkThreePercentTwo = (PkPercentView) pkHeaderView
				.findViewById(R.id.pkthreepercent_two);
		pkThreePercentThree = (PkPercentView) pkHeaderView
				.findViewById(R.id.pkthreepercent_three);
		pkThreePlusOneOne = (PlusOneAnimationView) pkHeaderView
				.findViewById(R.id.pkthree_plusone_one);
		pkThreePlusOneOne.setOnActionListener(pkClickListener);
		pkThreePlusOneTwo = (PlusOneAnimationView) pkHeaderView
				.findViewById(R.id.pkthree_plusone_two);
		pkThreePlusOneTwo.setOnActionListener(pkClickListener);
		pkThreePlusOneThree = (PlusOneAnimationView) pkHeaderView
				.findViewById(R.id.pkthree_plusone_three);
		pkThreePlusOneThree.setOnActionListener(pkClickListener);

		
		pkTwoIconOne = (ImageView) pkHeaderView.findViewById(R.id.pktwo_icon_one);
		pkTwoIconOne.setOnClickListener(this);
		pkTwoIconTwo = (ImageView) pkHeaderView.findViewById(R.id.pktwo_icon_two);
		pkTwoIconTwo.setOnClickListener(this);
		pkThreeIconOne = (ImageView) pkHeaderView.findViewById(R.id.pkthree_icon_one);
		pkThreeIconOne.setOnClickListener(this);
		pkThreeIconTwo = (ImageView) pkHeaderView.findViewById(R.id.pkthree_icon_two);
		pkThreeIconTwo.setOnClickListener(this);
		pkThreeIconThree = (ImageView) pkHeaderView.findViewById(R.id.pkthree_icon_three);
		pkThreeIconThree.setOnClickListener(this);
		
		
		pkTwoNameOne = (TextView) pkHeaderView.findViewById(R.id.pktwo_name_one);
		pkTwoNameTwo = (TextView) pkHeaderView.findViewById(R.id.pktwo_name_two);
		pkThreeNameOne = (TextView) pkHeaderView.findViewById(R.id.pkthree_name_one);
		pkThreeNameTwo = (TextView) pkHeaderView.findViewById(R.id.pkthree_name_two);
		pkThreeNameThree = (TextView) pkHeaderView.findViewById(R.id.pkthree_name_three);
		
		
		pkMalaLine = pkHeaderView.findViewById(R.id.pk_mala_line);
		pkMalaText = (TextView) pkHeaderView.findViewById(R.id.pk_mala);
		
		pkShareText = (TextView) pkHeaderView.findViewById(R.id.pk_sharetv);
		// 下划线标签
		pkShareText.setText(Html.fromHtml("<u>分享</u>"));
		pkShareText.setOnClickListener(this);
		
		pkAddOneLeft = (ImageView) pkHeaderView.findViewById(R.id.pk_add_one_left);
		pkAddOneRight = (ImageView) pkHeaderView.findViewById(R.id.pk_add_one_right);
		pkThreeAddOneLeft = (ImageView) pkHeaderView.findViewById(R.id.pk_three_add_one_left);
		pkThreeAddOneMiddle = (ImageView) pkHeaderView.findViewById(R.id.pk_three_add_one_middle);
		pkThreeAddOneRight = (ImageView) pkHeaderView.findViewById(R.id.pk_three_add_one_right);
		
		// The floating +1 images start hidden; showAddOneAnimation shows one at a time and
		// playAddOneAnimation hides it again when its animation ends.
		pkAddOneLeft.setVisibility(View.GONE);
		pkAddOneRight.setVisibility(View.GONE);
		pkThreeAddOneLeft.setVisibility(View.GONE);
		pkThreeAddOneMiddle.setVisibility(View.GONE);
		pkThreeAddOneRight.setVisibility(View.GONE);

	}

	/**
	 * Does nothing when listData already has entries or a load is running. listData, pkList,
	 * adapter and pageIndex are inherited fields written here from the worker thread and read on
	 * the main thread after the post.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void initFragment() {

		if (listData == null || listData.size() <= 0) {
			if (!isLoading) {
				isLoading = true;
				loadingLayout.setVisibility(View.VISIBLE);
				failLayout.setVisibility(View.GONE);
				mainListView.setVisibility(View.GONE);
				// Network calls stay off the main thread; all view changes are posted back through
				// MyApp.mainHandler.
				new Thread() {
					@Override
					public void run() {
						// 请求pk信息
						pkList = MarketApi.getInstance(context)
								.getPkList(context, 0,0, "FROM_PKGROUP");

						// Reset to the first page so a retry after failure starts over rather than
						// continuing from an old page index.
						pageIndex = 0;// 从第一页开始请求
						listData = getListData(pageIndex);
						MyApp.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								isLoading = false;
								loadingLayout.setVisibility(View.GONE);
								// An empty or null page (getListData returns null on any
								// exception) leads either to a PK-only list or to the failure
								// layer.
								if (listData == null || listData.size() == 0) {
									pkHeaderView.setVisibility(View.GONE);
									if (pkEnabled
											&& (pkList != null)
											&& pkList.size() > 0) {

										// Removing before adding keeps the header from being
										// attached twice when initFragment runs again after an
										// earlier load.
										mainListView.removeHeaderView(pkHeaderView);
										mainListView.setVisibility(View.VISIBLE);
										pkLayout.setVisibility(View.VISIBLE);
										mainListView.addHeaderView(pkHeaderView);
										pkHeaderView.setVisibility(View.VISIBLE);
										// Setting -1 and then incrementing always leaves the index
										// at 0, the first PK group.
										currentPkIndex=-1;
										currentPkIndex++;
										showPkItem(currentPkIndex);
										
										
										// With no list data, the PK header is backed by a
										// one-entry adapter holding an empty string, with sort
										// type "kong" passed to YuleAdapter.
										List<String> emptyList = new ArrayList<String>();
										emptyList.add("");
										adapter = new YuleAdapter(context,
												emptyList);
										adapter.setListView(mainListView);
										((YuleAdapter)adapter).setSortType("kong");
										mainListView.setAdapter(adapter);
									} else {
										// Button label and action match onClick: with no network
										// the button opens Wi-Fi settings, otherwise it calls
										// initFragment again.
										if (!NetworkUtil.isNetworkAvailable(MyApp
												.getInstance())) {
											netErrText
													.setText(R.string.no_network);
											netErrButton
													.setText("设置网络");
										} else {
											netErrText
													.setText(R.string.getdata_failure);
											netErrButton
													.setText("刷新");
										}
										failLayout.setVisibility(View.VISIBLE);
									}
								} else {
									mainListView.setVisibility(View.VISIBLE);
									// The header is detached first and re-attached only when PK is
									// enabled and at least one group loaded.
									mainListView.removeHeaderView(pkHeaderView);
									
									pkHeaderView.setVisibility(View.GONE);
									if (pkEnabled
											&& (pkList != null)
											&& pkList.size() > 0) {
										pkLayout.setVisibility(View.VISIBLE);
										mainListView.addHeaderView(pkHeaderView);
										pkHeaderView.setVisibility(View.VISIBLE);
										currentPkIndex=-1;
										currentPkIndex++;
										showPkItem(currentPkIndex);
									}
									adapter = new YuleAdapter(context, listData,
											"");
									adapter.setListView(mainListView);
									mainListView.setAdapter(adapter);
								}
							}
						});
					};
				}.start();
			}

		}
	}

	/**
	 * Requests page pageIndex with 26 passed as the size. Any exception is swallowed and null is
	 * returned, which initFragment treats the same as an empty page.
	 */
	@Override
	protected List<SoftList> getListData(int pageIndex) {
		List<SoftList> list = null;
		try {
			list = MarketApi.getInstance(context).getFindList(context,
					pageIndex, 26);
		} catch (Exception e) {
		}
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Gives DownloadManager a reference to this page; onDestroy clears it.
		DownloadManager.getInstance(context).setRecreationActivity(this);
		MainActivity.marketType = "400";
		// The active flag is consumed here: one share report per time the flag is set, and it is
		// cleared at once so a later resume does not report again.
		if (DownloadManager.getInstance(context).getActiveFlag()) {
			reportShare();
			DownloadManager.getInstance(context).setActiveFlag(false);
		}
		// Restarts the +1 loop that onPause stopped, but only if a loop thread was created before.
		resumeWorkThread();
		// With data already loaded, the adapter is only redrawn; otherwise the load is retried.
		if (listData != null && listData.size() > 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			initFragment();
		}
	}

	/**
	 * Sends the share report on the app executor so the network call leaves the main thread;
	 * failures are only printed.
	 */
	public void reportShare() {
		Logger.logDebug("test", "share success");
		MyApp.getInstance().executor.execute(new Runnable() { // 提交到线程池执行
			public void run() {
				try {
					MarketApi.getInstance(context).reportUserHabit(context,
							"P2", "", "", MyApp.defaultUpdateType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the +1 loop while the page is not visible, so no animations are posted to a paused
		// screen.
		stopWorkThread();
	}

	@Override
	protected void onDestroy() {
		DownloadManager.getInstance(context).clearRecreationActivity();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The two-image and three-image layouts share one handler per position, so the icon in
		// slot N opens item N of the current group.
		case R.id.pk_showtwoil:
		case R.id.pk_showthreeil:
			gomala(v);
			break;

		case R.id.pktwo_icon_one:
		case R.id.pkthree_icon_one:
			// Passes item 0 of the current PK group as the "softItem" parcelable to
			// SoftInfoActivity; the other two extras are fixed strings.
			if (pkList != null && pkList.size() > 0) {
				Intent it = new Intent(this, SoftInfoActivity.class);
				final Bundle extras = new Bundle();
				extras.putParcelable("softItem",
						pkList.get(currentPkIndex).getItems().get(0));
				extras.putString("sequenceId",
						"sequenceId");
				extras.putString("position",
						"position");
				it.putExtras(extras);
				context.startActivity(it);
			}
			break;
			
		case R.id.pktwo_icon_two:
		case R.id.pkthree_icon_two:
			if (pkList != null && pkList.size() > 0) {
				Intent it = new Intent(this, SoftInfoActivity.class);
				final Bundle extras = new Bundle();
				extras.putParcelable("softItem",
						pkList.get(currentPkIndex).getItems().get(1));
				extras.putString("sequenceId",
						"sequenceId");
				extras.putString("position",
						"position");
				it.putExtras(extras);
				context.startActivity(it);
			}
			break;
			
		case R.id.pkthree_icon_three:
			if (pkList != null && pkList.size() > 0) {
				Intent it = new Intent(this, SoftInfoActivity.class);
				final Bundle extras = new Bundle();
				extras.putParcelable("softItem",
						pkList.get(currentPkIndex).getItems().get(2));
				extras.putString("sequenceId",
						"sequenceId");
				extras.putString("position",
						"position");
				it.putExtras(extras);
				context.startActivity(it);
			}
			break;
		// Share is offered only when groups are loaded; the dialog receives the current group.
		case R.id.pk_sharetv:
			if (pkList != null && pkList.size() > 0) {
				SoftGroup itm=pkList.get(currentPkIndex);
				if(itm!=null)
				new ShareDialog(itm);
			} else {
				AppUtils.showToast(context, "暂无PK");
			}
			break;
		// No network opens system Wi-Fi settings; otherwise the list load is retried.
		case R.id.net_err_button:
			if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
				Intent intent = new Intent(
						Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			} else {
				initFragment();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 刷新列表项的内容
	 */
	public void updateAdapterItem(String pkId, String itemSequence,
			int pkPlusOneIndex) {
		// Forwards a vote result to YuleAdapter.updateStatus; does nothing before an adapter
		// exists.
		if (adapter != null) {
			((YuleAdapter) adapter).updateStatus(pkId,
					itemSequence, pkPlusOneIndex);
		}
	}

	/**
	 * The +1 loop thread. A finished Thread cannot be restarted, so startWorkThread and
	 * resumeWorkThread create new instances.
	 */
	Thread workThread;

	/**
	 * Loop condition of workRunnable, checked once per iteration after its sleep.
	 */
	public boolean workRunning = false;// 工作线程运行状态

	public boolean workEnabled = true;// 工作线程激活状态

	/**
	 * Starts empty but non-null; initFragment replaces it with the getPkList result, which may be
	 * null, hence the null checks elsewhere.
	 */
	List<SoftGroup> pkList = new ArrayList<SoftGroup>();
	/**
	 * -1 until the first group is shown; changeNext wraps it back to 0 after the last group.
	 */
	int currentPkIndex = -1;
	List<AppInfo> cachedPkList = null;

	/**
	 * Posts to the main thread because it is also called from the vote thread after a successful
	 * vote. Icons are reset to the placeholder shape first so the previous group's images do not
	 * remain while new ones load.
	 */
	public void showPkItem(final int index) {
		MyApp.getInstance();
		MyApp.mainHandler.post(new Runnable() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void run() {

				pkTwoIconOne.setImageResource(R.drawable.icon_shape);
				pkTwoIconTwo.setImageResource(R.drawable.icon_shape);
				pkThreeIconOne.setImageResource(R.drawable.icon_shape);
				pkThreeIconTwo.setImageResource(R.drawable.icon_shape);
				pkThreeIconThree.setImageResource(R.drawable.icon_shape);

				// An empty group list hides the PK block and never starts the +1 loop.
				if (pkList.size() <= 0) {
					pkLayout.setVisibility(View.GONE);
				} else {

					// An index past the end falls back to group 0 instead of throwing.
					SoftGroup ads = pkList.get(index >= pkList.size() ? 0 : index);
					if (ads.getShowUrl() != null
							&& !"".equals(ads.getShowUrl())) {
						pkMalaLine.setVisibility(View.GONE);
						pkMalaText.setVisibility(View.GONE);
					} else {
						pkMalaLine.setVisibility(View.GONE);
						pkMalaText.setVisibility(View.GONE);

					}

					pkType = ads.getType();

					// Type "2" reads items 0 and 1, type "3" items 0 to 2; a group with fewer
					// items would throw here.
					if ("2".equals(ads.getType())) {
						titleOne.setText(ads.getTitle());
						leftVotes = ads.getItems().get(0)
								.getVotes();
						rightVotes = ads.getItems().get(1)
								.getVotes();
						// Kept as float so the percentages below use real division, not integer
						// division.
						float total = leftVotes + rightVotes;
						titleTwo.setText((int) total + "人参与");

						// An empty mall name hides its label; otherwise the label gets "来自" plus
						// the name, formatted through R.string.frommallname.
						if (!"".equals(ads.getItems().get(0).getMallName())) {
							pkTwoMallNameOne.setText(String.format(getResources().getString(
									R.string.frommallname),
									"来自"
											+ ads.getItems().get(0)
													.getMallName()));
						} else {
							pkTwoMallNameOne.setVisibility(View.GONE);
						}

						if (!"".equals(ads.getItems().get(1).getMallName())) {
							pkTwoMallNameTwo.setText(String.format(getResources().getString(
									R.string.frommallname),
									"来自"
											+ ads.getItems().get(1)
													.getMallName()));
						} else {
							pkTwoMallNameTwo.setVisibility(View.GONE);
						}

						
						// The URL is stored as the view tag next to the load request.
						pkTwoIconOne.setTag(ads.getItems().get(0).getIconUrl());
						ImageLoader.getInstance(context).displayImageOrPlaceholder(ads.getItems().get(0).getIconUrl(), 
								pkTwoIconOne);
						pkTwoIconTwo.setTag(ads.getItems().get(1).getIconUrl());
						ImageLoader.getInstance(context).displayImageOrPlaceholder(ads.getItems().get(1).getIconUrl(), 
								pkTwoIconTwo);
						
						
						pkTwoNameOne.setText(ads.getItems().get(0).getAddress());
						pkTwoNameTwo.setText(ads.getItems().get(1).getAddress());

						// Adding 0.5 and then casting rounds to the nearest whole percent: votes
						// 30 and 10 give 75.5 and 25.5, shown as 75 and 25.
						double left = leftVotes / total * 100 + .5;
						double right = rightVotes / total * 100 + .5;
						pkTwoPercentOne.setFinished();
						pkTwoPercentTwo.setFinished();
						pkTwoPercentOne.setPercentColor(R.color.precent_text);
						pkTwoPercentTwo.setPercentColor(R.color.precent_text);
						pkTwoPercentOne.setPercent((int) left);
						pkTwoPercentTwo.setPercent((int) right);
						

						// Only one of the two click areas is visible at a time; the touch listener
						// is attached to pkLayout in the two-image case only.
						pkShowTwoClick.setVisibility(View.VISIBLE);
						setupPkTouchListener();
						pkShowThreeClick.setVisibility(View.GONE);

						pkTwoPlusOneOne.setTextBackground(R.drawable.bg);
						pkTwoPlusOneTwo.setTextBackground(R.drawable.bg);
						

						// CLICKEDPKS holds entries of the form ",pkId-sequence,", added by the
						// vote thread. For pk 12 voted on item sequence 3 the entry is ",12-3,",
						// so ",12-" marks the group as voted and "-3," picks the item that gets
						// the tick.
						String pkstring = PreferenceHelper.getInstance(context)
								.getValue("CLICKEDPKS");
						if (pkstring
								.contains("," + ads.getPkId() + "-")) {
							pkTwoPlusOneOne.setClickable(false);
							pkTwoPlusOneTwo.setClickable(false);
							if (pkstring
									.contains("-"
											+ ads.getItems()
													.get(0).getSequence()
											+ ",")) {
								pkTwoPlusOneOne
										.setIconResource(R.drawable.pk_gou);
							} else if (pkstring
									.contains("-"
											+ ads.getItems()
													.get(1).getSequence()
											+ ",")) {
								pkTwoPlusOneTwo
										.setIconResource(R.drawable.pk_gou);
							}

						} else {
							// A group not yet voted on leaves both buttons tappable.
							pkTwoPlusOneOne.setClickable(true);
							pkTwoPlusOneTwo.setClickable(true);
							
						}

					} else if ("3".equals(ads.getType())) {
						titleOne.setText(ads.getTitle());
						leftVotes = ads.getItems().get(0)
								.getVotes();
						rightVotes = ads.getItems().get(1)
								.getVotes();
						thirdVotes = ads.getItems().get(2)
								.getVotes();
						// Three-way shares follow the same rounding: 1, 1 and 1 votes give 33.83
						// each, shown as 33.
						float total = leftVotes + rightVotes + thirdVotes;
						titleTwo.setText((int) total + "人参与");
						if (!"".equals(ads.getItems().get(0).getMallName())) {
							pkThreeMallNameOne.setText(String.format(getResources().getString(
									R.string.frommallname),
									"来自"
											+ ads.getItems().get(0)
													.getMallName()));
						} else {
							pkThreeMallNameOne.setVisibility(View.GONE);
						}

						if (!"".equals(ads.getItems().get(1).getMallName())) {
							pkThreeMallNameTwo.setText(String.format(getResources().getString(
									R.string.frommallname),
									"来自"
											+ ads.getItems().get(1)
													.getMallName()));
						} else {
							pkThreeMallNameTwo.setVisibility(View.GONE);
						}

						if (!"".equals(ads.getItems().get(2).getMallName())) {
							pkThreeMallNameThree.setText(String.format(getResources().getString(
									R.string.frommallname),
									"来自"
											+ ads.getItems().get(2)
													.getMallName()));
						} else {
							pkThreeMallNameThree.setVisibility(View.GONE);
						}

						pkThreeIconOne.setTag(ads.getItems().get(0).getIconUrl());
						ImageLoader.getInstance(context).displayImageOrPlaceholder(ads.getItems().get(0).getIconUrl(), 
								pkThreeIconOne);
						pkThreeIconTwo.setTag(ads.getItems().get(1).getIconUrl());
						ImageLoader.getInstance(context).displayImageOrPlaceholder(ads.getItems().get(1).getIconUrl(), 
								pkThreeIconTwo);
						pkThreeIconThree.setTag(ads.getItems().get(2).getIconUrl());
						ImageLoader.getInstance(context).displayImageOrPlaceholder(ads.getItems().get(2).getIconUrl(), 
								pkThreeIconThree);
						pkThreeNameOne.setText(ads.getItems().get(0).getAddress());
						pkThreeNameTwo.setText(ads.getItems().get(1).getAddress());
						pkThreeNameThree.setText(ads.getItems().get(2).getAddress());

						float left = leftVotes / total * 100+.5f;
						float right = rightVotes / total * 100+.5f;
						float third= thirdVotes / total * 100+.5f;
						pkThreePercentOne.setFinished();
						pkThreePercentTwo.setFinished();
						pkThreePercentThree.setFinished();
						pkThreePercentOne.setPercentColor(R.color.precent_text);
						pkThreePercentTwo.setPercentColor(R.color.precent_text);
						pkThreePercentThree.setPercentColor(R.color.precent_text);
						pkThreePercentOne.setPercent((int) left);
						pkThreePercentTwo.setPercent((int) right);
						pkThreePercentThree.setPercent((int) third);

						pkShowThreeClick.setVisibility(View.VISIBLE);
						pkShowTwoClick.setVisibility(View.GONE);

						pkThreePlusOneOne.setTextBackground(R.drawable.bg);
						pkThreePlusOneTwo.setTextBackground(R.drawable.bg);
						pkThreePlusOneThree.setTextBackground(R.drawable.bg);
						

						// Same preference test as the two-image case, but when neither item 0 nor
						// item 1 matches, the tick goes on item 2.
						String pkstring = PreferenceHelper.getInstance(context)
								.getValue("CLICKEDPKS");
						if (pkstring
								.contains("," + ads.getPkId() + "-")) {
							pkThreePlusOneOne.setClickable(false);
							pkThreePlusOneTwo.setClickable(false);
							pkThreePlusOneThree.setClickable(false);
							if (pkstring
									.contains("-"
											+ ads.getItems()
													.get(0).getSequence()
											+ ",")) {
								pkThreePlusOneOne
										.setIconResource(R.drawable.pk_gou);
							} else if (pkstring
									.contains("-"
											+ ads.getItems()
													.get(1).getSequence()
											+ ",")) {
								pkThreePlusOneTwo
										.setIconResource(R.drawable.pk_gou);
							} else {
								pkThreePlusOneThree
								.setIconResource(R.drawable.pk_gou);
							}
						} else {
							pkThreePlusOneOne.setClickable(true);
							pkThreePlusOneTwo.setClickable(true);
							pkThreePlusOneThree.setClickable(true);
						}

					}
					// The loop is started only for types "2" and "3"; startWorkThread does not
					// start a second thread while one is alive.
					pkLayout.setVisibility(View.VISIBLE);
					if ("2".equals(pkType) || "3".equals(pkType))
						startWorkThread();

				}

			}
		});
	}

	/**
	 * Prompts login before voting: OK closes the dialog and opens LoginActivity, cancel or a tap
	 * outside only closes it.
	 */
	protected void showLoginDialog() {
		final Dialog dialog = new Dialog(context, R.style.my_dialog);
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.uninstalltip_layout, null);
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv1 = (TextView) contentView.findViewById(R.id.tv1);
		tv1.setText("  参与点赞能送金币的有木有！\n  现在就去登陆？");
		tv1.setTextSize(16.0f);
		View tv2 = contentView.findViewById(R.id.tv2);
		tv2.setVisibility(View.GONE);
		TextView ubtn = (TextView) contentView.findViewById(R.id.okbtn);
		TextView cbtn = (TextView) contentView.findViewById(R.id.cancel_btn);

		ubtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				startActivity(new Intent(context, LoginActivity.class));
			}
		});
		cbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Handles a tap on any of the five +1 buttons. It locks every button, records which item was
	 * chosen and sends the vote on a new thread.
	 */
	PlusOneAnimationView.OnActionListener pkClickListener = new PlusOneAnimationView.OnActionListener() {

		@Override
		public void onAction(View v, int what) {
			
			// what == 1 comes from PlusOneAnimationView and is shown as a no-network toast;
			// nothing else runs.
			if (1 == what) {
				AppUtils.showToast(context,
						"暂无网络");
				return;
			}

			final int paramInt;
			String pkid = null;
			String itemid = "";
			PersonInfo info = PersonInfo.getInstance(context);
			if(info==null|| info.getUserId() == null||"".equals(info.getUserId()))
			{
				showLoginDialog();
			}
			// All five buttons are locked before the request so a second tap cannot send a second
			// vote. They become tappable again only after a failed vote, or through showPkItem for
			// a group not yet voted on.
			pkTwoPlusOneOne.setClickable(false);
			pkTwoPlusOneTwo.setClickable(false);
			pkThreePlusOneOne.setClickable(false);
			pkThreePlusOneTwo.setClickable(false);
			pkThreePlusOneThree.setClickable(false);
			int j = 0;

			// Each case shows the pressed icon and sets paramInt to the item index (0, 1 or 2). It
			// reads the item's sequence and the group's vote total, guarded by an item-count check
			// (more than 2 for three-way, more than 1 for two-way).
			switch (v.getId()) {
			case R.id.pkthree_plusone_one:
				pkThreePlusOneOne
						.setIconResource(R.drawable.pk_zanle);
				if(pkList.get(currentPkIndex).getItems()!=null&&
						pkList.get(currentPkIndex).getItems().size()
						>2)
				{
					itemid = pkList
							.get(currentPkIndex).getItems().get(0).getSequence();
					j = pkList
					.get(currentPkIndex).getItems().get(0).getVotes() 
					+ pkList.get(currentPkIndex).getItems().get(1).getVotes()
					+ pkList.get(currentPkIndex).getItems().get(2).getVotes();
					pkid = pkList.get(currentPkIndex)
							.getPkId();
				}
				else
				{
					pkid = null;
				}
				paramInt = 0;
				break;

				
			case R.id.pkthree_plusone_two:
				pkThreePlusOneTwo
				.setIconResource(R.drawable.pk_zanle);
				if(pkList.get(currentPkIndex).getItems()!=null&&
						pkList.get(currentPkIndex).getItems().size()
						>2)
				{
					itemid = pkList
							.get(currentPkIndex).getItems().get(1).getSequence();
					j = pkList
					.get(currentPkIndex).getItems().get(0).getVotes() 
					+ pkList.get(currentPkIndex).getItems().get(1).getVotes()
					+ pkList.get(currentPkIndex).getItems().get(2).getVotes();
					pkid = pkList.get(currentPkIndex)
							.getPkId();
				}
				else
				{
					pkid = null;
				}
				paramInt = 1;
				break;				
				
			case R.id.pktwo_plusone_one:
				pkTwoPlusOneOne
						.setIconResource(R.drawable.pk_zanle);
				if(pkList.get(currentPkIndex).getItems()!=null&&
						pkList.get(currentPkIndex).getItems().size()
						>1)
				{
					itemid = pkList
							.get(currentPkIndex).getItems().get(0).getSequence();
					j = pkList
					.get(currentPkIndex).getItems().get(0).getVotes() 
					+ pkList.get(currentPkIndex).getItems().get(1).getVotes();
					pkid = pkList.get(currentPkIndex)
							.getPkId();
				}
				else
				{
					pkid = null;
				}
				paramInt = 0;
				break;
				
			case R.id.pkthree_plusone_three:
				pkThreePlusOneThree
				.setIconResource(R.drawable.pk_zanle);	
				if(pkList.get(currentPkIndex).getItems()!=null&&
						pkList.get(currentPkIndex).getItems().size()
						>2)
				{
					itemid = pkList
							.get(currentPkIndex).getItems().get(2).getSequence();
				j = pkList
							.get(currentPkIndex).getItems().get(0).getVotes() 
							+ pkList.get(currentPkIndex).getItems().get(1).getVotes()
							+ pkList.get(currentPkIndex).getItems().get(2).getVotes();
					pkid = pkList.get(currentPkIndex)
							.getPkId();
				}else {
					
					pkid = null;
				}
				paramInt=2;
				break;
			
			case R.id.pktwo_plusone_two:
				pkTwoPlusOneTwo
						.setIconResource(R.drawable.pk_zanle);
				if(pkList.get(currentPkIndex).getItems()!=null&&
						pkList.get(currentPkIndex).getItems().size()
						>1)
				{
					itemid = pkList
							.get(currentPkIndex).getItems().get(1).getSequence();
					j = pkList
					.get(currentPkIndex).getItems().get(0).getVotes() 
					+ pkList.get(currentPkIndex).getItems().get(1).getVotes();
					pkid = pkList.get(currentPkIndex)
							.getPkId();
				}
				else
				{
					pkid = null;
				}
				
				paramInt = 1;
				break;
			default:
				paramInt = -1;
				pkid = null;
				break;

			}
			// Copied into finals so the anonymous Runnable below can capture them.
			final String pkTempId=pkid;
			final int pkTempIndex=paramInt;
			final int pkTempNum=j + 1;
			final String itemSequence = itemid;
			Runnable gony = new Runnable() {

				@Override
				public void run() {
					// Reports the vote with the group id, item sequence, the item's soft id, the
					// code "P3" and the item index as text. The reply maps "pkid" to the group id
					// and each item sequence to its new vote count.
					Map<String, String> reod = MarketApi
								.getInstance(context).getPkVote(
										context,
										pkList.get(
												currentPkIndex).getPkId(),
										itemSequence,
										pkList.get(currentPkIndex).getItems().get(pkTempIndex).getSoftId(),
										"P3", pkTempIndex+""); // 上报参赛统计
							// A non-empty "pkid" in the reply counts as success.
							if (reod!=null&&reod.get("pkid")!=null&&!"".equals(reod.get("pkid"))) { // 若上报统计成功,说明pk仍有效,更新界面展示
								String cpkid = reod.get("pkid");
								String istpk = PreferenceHelper.getInstance(context)
										.getValue("CLICKEDPKS");
								if (!istpk.contains("," + cpkid
										+ ",")) {
									// Appends ",pkId-sequence," so showPkItem later sees this
									// group as voted and marks the chosen item.
									istpk += ("," + reod.get("pkid") + "-"
											+ itemSequence + ",");
									PreferenceHelper.getInstance(context)
											.putValue("CLICKEDPKS", istpk);
								}
								// Only the group whose id matches the reply gets new counts, each
								// item looked up in the reply by its own sequence.
								for (int index = 0; index < pkList.size(); index++) {
									if(cpkid.equals(pkList.get(index).getPkId()))
									{
										for(int k=0;k<pkList.get(index).getItems().size();k++)
											{
											String itemsequ=pkList.get(index).getItems().get(k).getSequence();
											pkList.get(index).getItems().get(k).setVotes(reod.get(itemsequ));
										}
										break;
									}
								}
								
								// Redraws only if the user is still on the voted group; showPkItem
								// posts to the main thread itself.
								if(cpkid.equals(pkList.get(currentPkIndex).getPkId()))
									showPkItem(currentPkIndex);
								return;
							}
									// On failure, the buttons are unlocked after 900 ms, but only
									// if the same group is still shown, so a group already voted
									// on elsewhere stays locked.
									AppUtils.showToast(context, "点赞异常");
									MyApp.getInstance();
								    MyApp.mainHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
											// 仍停留在同一个PK时恢复点赞按钮
											if(pkTempId.equals(pkList.get(currentPkIndex).getPkId()))
											{
												pkThreePlusOneOne.setClickable(true);
												pkThreePlusOneTwo.setClickable(true);
												pkThreePlusOneThree.setClickable(true);
												pkTwoPlusOneOne.setClickable(true);
												pkTwoPlusOneTwo.setClickable(true);
												}
											}
								
								    },900);
							}

						};
						Thread th = new Thread(gony);
						// Started with the highest thread priority.
						th.setPriority(Thread.MAX_PRIORITY);
						th.start();

		}
	};

	/**
	 * Does nothing offline. A missing or finished thread is replaced, and the second isAlive check
	 * avoids calling start on a thread that is already running.
	 */
	public void startWorkThread() {
		if (NetworkUtil.isNetworkAvailable(context)) {
			workRunning = true;
			if (workThread == null || !workThread.isAlive()) {
				workThread = new Thread(null, workRunnable, "workThread");
			}
			if (!workThread.isAlive()) {
				workThread.start();
			}
		}

	}

	/**
	 * Only acts once startWorkThread has created a thread at least once. It replaces the reference
	 * with a new Thread, named with currentPkIndex appended, and starts it with workRunning set.
	 */
	public void resumeWorkThread() {
		if (workThread != null) {
			workThread = new Thread(null, workRunnable, "workThread"
					+ currentPkIndex);
			if (!workThread.isAlive()) {
				workRunning = true;
				workThread.start();
			}
		}
	}

	/**
	 * Clears the flag and interrupts the sleep; the reference is kept so a later resume knows to
	 * build a new thread.
	 */
	public void stopWorkThread() {
		if (workThread != null) {
			workRunning = false;
			workThread.interrupt();
		}
	}

	/**
	 * Side for the next +1, written by the work loop and read on the main thread by
	 * showAddOneAnimation; compared against the AppConfig align constants.
	 */
	static String currentSide = "left";

	/**
	 * Posted to the main thread because the work loop calls it from its own thread. It hides every
	 * +1 image of the other layout and of the other sides, then animates the one for currentSide.
	 */
	public void showAddOneAnimation() {
		MyApp.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Type "2" has only left and right, so any side other than left maps to the right
				// image; the three-image branch also handles the middle.
				if ("2".equals(pkType)) {
					pkThreeAddOneLeft.setVisibility(View.GONE);
					pkThreeAddOneMiddle.setVisibility(View.GONE);
					pkThreeAddOneRight.setVisibility(View.GONE);
					if (AppConfig.alignLeft
							.equals(currentSide)) 
					{
						pkAddOneLeft.setVisibility(View.VISIBLE);
						pkAddOneRight.setVisibility(View.GONE);
						playAddOneAnimation(pkAddOneLeft);

					} else {
						pkAddOneLeft.setVisibility(View.GONE);
						pkAddOneRight.setVisibility(View.VISIBLE);
						playAddOneAnimation(pkAddOneRight);
					}

				} else {
					pkAddOneLeft.setVisibility(View.GONE);
					pkAddOneRight.setVisibility(View.GONE);
					if (AppConfig.alignLeft
							.equals(currentSide)) 
					{
						pkThreeAddOneLeft.setVisibility(View.VISIBLE);
						pkThreeAddOneMiddle.setVisibility(View.GONE);
						pkThreeAddOneRight.setVisibility(View.GONE);
						playAddOneAnimation(pkThreeAddOneLeft);

					} 
					else if (AppConfig.alignMiddle
							.equals(currentSide)) 
					{
						pkThreeAddOneLeft.setVisibility(View.GONE);
						pkThreeAddOneMiddle.setVisibility(View.VISIBLE);
						pkThreeAddOneRight.setVisibility(View.GONE);
						playAddOneAnimation(pkThreeAddOneMiddle);

					} else {
						pkThreeAddOneLeft.setVisibility(View.GONE);
						pkThreeAddOneMiddle.setVisibility(View.GONE);
						pkThreeAddOneRight.setVisibility(View.VISIBLE);
						playAddOneAnimation(pkThreeAddOneRight);
					}
				}
			}
		});
	}

	/**
	 * Plays a combined rise, fade-in, grow and fade-out on one +1 image.
	 */
	public void playAddOneAnimation(final View addone) {
		AnimationSet localAnimationSet = new AnimationSet(true);
		// Moves the view from 10 px below its place to 50 px above it, a rise of 60 px.
		TranslateAnimation upAnim = new TranslateAnimation(0f, 0f, 10f, -50f);
		AlphaAnimation animation1 = new AlphaAnimation(0.2f, 1.0f); // 由透明到明显
		// Grows from nothing to full size around the view's centre.
		ScaleAnimation animation2 = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AlphaAnimation animation3 = new AlphaAnimation(1.0f, 0.0f);
		localAnimationSet.addAnimation(animation1);
		localAnimationSet.addAnimation(upAnim);
		localAnimationSet.addAnimation(animation2);
		localAnimationSet.addAnimation(animation3);
		// The fade-out starts 1500 ms in, so the +1 is fully visible during the first part of the
		// rise.
		animation3.setStartOffset(1500);
		// Set on the AnimationSet, this duration applies to every child animation.
		localAnimationSet.setDuration(3000);
		addone.startAnimation(localAnimationSet);

		localAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding at the end keeps each image GONE until showAddOneAnimation picks it
				// again.
				addone.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Steps to the next group and wraps to the start: with 3 groups, index 2 becomes 3 and then
	 * resets to 0. A single group only shows a toast.
	 */
	public void changeNext(View v) {
		if (pkList.size() == 1) {
			AppUtils.showToast(context, 
							"杯具...小编偷懒没有PK了");
		} else {
			currentPkIndex++;
			if (currentPkIndex >= pkList.size()) {
				currentPkIndex = 0;
			}
			showPkItem(currentPkIndex);

		}
	}

	/**
	 * Opens the PK list page.
	 */
	public void gopklist(View v) {
		startActivity(new Intent(context, PkBangActivity.class));
	}

	/**
	 * Opens the current group's showUrl in WebviewToShowActivity, titled "麻辣点评", logs an analytics
	 * event and reports code "P1" on the executor. A null or empty URL does nothing.
	 */
	public void gomala(View v) {
		if (pkList.get(currentPkIndex).getShowUrl()!=null)
			if (!"".equals(pkList.get(currentPkIndex).getShowUrl())) {
				String url = pkList.get(currentPkIndex).getShowUrl();
				Intent it = new Intent(context, WebviewToShowActivity.class);
				Bundle b = new Bundle();
				b.putString("showurl", url);
				b.putString("titlename", "麻辣点评");
				it.putExtras(b);
				startActivity(it);
				MobclickAgent.onEvent(context, "evletix_maladianping");
				MyApp.getInstance().executor.execute(new Runnable() { // 提交到线程池执行
							public void run() {
								try {
									MarketApi.getInstance(context)
											.reportUserHabit(context, "P1", "", "",
													MyApp.defaultUpdateType);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}

	}

	/**
	 * Body of workThread. Each pass sleeps, picks a side weighted by the vote counts and asks for
	 * a +1 animation there, until workRunning is false.
	 */
	Runnable workRunnable = new Runnable() {
		@Override
		public void run() {

			Random paramRandom = new Random();

			while (workRunning) {

				// 随机休眠4~11秒
				int i = (paramRandom.nextInt(8) + 4) * 1000;

				long sleepTime = i;

				// stopWorkThread interrupts this sleep. The exception is only printed, so the
				// current pass still picks a side and may post one more animation before the loop
				// re-checks workRunning.
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if ("2".equals(pkType)) {
					// A total of zero is raised to 1 because Random.nextInt rejects a bound of 0.
					int k = leftVotes + rightVotes;
					if (k <= 0) {
						k = 1;
					}
					// Weighted pick: with votes 30 and 10, m falls in 0 to 39, and m <= 30 (31 of
					// 40 values) chooses left, otherwise right.
					int m = paramRandom.nextInt(k);
					if (m <= leftVotes)
						currentSide = AppConfig.alignLeft;
					else {
						currentSide= AppConfig.alignRight;
					}
				} else {
					// Three-way pick: with votes 10, 20 and 30, m falls in 0 to 59. 0 to 10
					// chooses left, 11 to 30 middle, and 31 to 59 right.
					int k = leftVotes + rightVotes + thirdVotes;
					if (k <= 0) {
						k = 1;
					}
					int m = paramRandom.nextInt(k);
					if (m <= leftVotes)
						currentSide = AppConfig.alignLeft;
					else if (m>leftVotes&&m<=(leftVotes+rightVotes)) {
						currentSide = AppConfig.alignMiddle;
					}
					else
						currentSide= AppConfig.alignRight;
				}
				Logger.logDebug("service", "thread sleeptime " + i);
				Logger.logDebug("service", "thread left_middle_right " + currentSide);

				// Losing the network ends the loop from inside by clearing workRunning through
				// stopWorkThread; no animation is posted in that pass.
				if (!NetworkUtil.isNetworkAvailable(context)) {
					stopWorkThread();
				} else {
					showAddOneAnimation();
				}
			}

		}
	};
    
	/**
	 * Attaches to pkLayout the same touch handling that onCreate gives special_rl. ACTION_DOWN is
	 * consumed so the layout gets the rest of the gesture; each call replaces the previous
	 * listener.
	 */
	protected void setupPkTouchListener() {
		pkLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View paramView, MotionEvent event) {
				Date date0=null;
				boolean handled = true;
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					date0=new Date();
					break;
				case MotionEvent.ACTION_UP:
					Date date1=new Date();
					if(date0!=null&&date1.getTime()-date0.getTime()>2000l)
					{
						break;
					}
				default:
					// 只消费按下事件
					handled = false;
					break;
				}
				return handled;
			}
		});
	}


}
