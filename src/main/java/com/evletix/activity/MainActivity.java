/*
 * Main screen of the app store: it hosts four tab activities in a TabHost switched by a bottom
 * RadioGroup, plus a sliding side menu, a top search bar with rotating hints, an update badge, an
 * ad overlay, a one-time recommendation dialog and a delayed quick-install prompt. onCreate builds
 * the views in a fixed order and the first onResume after it starts three worker threads (updates,
 * search hints, recommendations). Worker threads never touch views directly; they post to
 * MyApp.mainHandler. State is shared through static fields (hintList, clearflag, the red-dot
 * views) and flags on MyApp that other screens set and onResume consumes.
 */
package com.evletix.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.adapter.RecomListAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.install.InstallHelper;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppConfig;
import com.evletix.util.AppUtils;
import com.evletix.util.FileManager;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.gif.GifView;
import com.evletix.model.AppInfo;
import com.evletix.model.SoftItem;
import com.evletix.model.Toggle;
import com.evletix.model.PersonInfo;
import com.evletix.view.SlidingMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the top bar, side menu items and ad views; onClick dispatches
 * on the view id.
 */
public class MainActivity extends TabActivity implements View.OnClickListener {


	private RelativeLayout topBar;
	private RelativeLayout topLay;
	private ImageButton backBtn;
	private EditText searchEt;
	private ImageButton searchBtn;
	private TabHost tabHost;//tab标签
	private RadioGroup tabRGroup;//底部tab的group
	private String tab_home;
	private String tab_classify;
	private String tab_game;
	private String tab_state;
	public SlidingMenu mSlidingMenu = null;//侧滑的menu
	private RelativeLayout menu_user = null;//用户
	private RelativeLayout menu_mymessage = null;//我的消息
	private RelativeLayout menu_collect = null;//我的收藏
	private RelativeLayout menu_exchange = null;//用户切换
	private RelativeLayout menu_computer_conn = null;//电脑连接
	private RelativeLayout menu_checkupdate = null;//检测更新
	private RelativeLayout menu_set = null;//设置
	private RelativeLayout menu_about = null;//关于
	private TextView nicknameText = null;//显示用户昵称
	private TextView accountText = null;//显示用户账号
	/**
	 * Used as the ActivityStack key both when registering in onCreate and unregistering in
	 * onDestroy; static, so all instances share one value.
	 */
	public static String activityTag;//当前activity名字
	/**
	 * Passed unchanged as the "markettype" extra to SearchActivity; this class only reads it.
	 */
	public static String marketType = null;//搜索时传递的markettype标识

	private TextView updateCountView;//角标	
	private ActivityStack activityManager;//activity管理
	public RadioButton bottom_homepage;//首页
	public RadioButton bottom_specific;//娱乐
	public RadioButton bottom_manager;//管理
	public RadioButton bottom_sort;//分类
	/**
	 * Set in onCreate and cleared by the next onResume, so the background work starts once per
	 * creation rather than on every resume.
	 */
	private static boolean isFirstResume = false;
	/**
	 * Badge total: size of MyApp's installedItems plus countPendingTasks(), recomputed before each
	 * display.
	 */
	private int count = 0;//角标数目
	/**
	 * Replaced by the search-hint thread and set to null in onDestroy; every reader checks for
	 * null and emptiness before indexing.
	 */
	public static List<Toggle> hintList = new ArrayList<Toggle>();//搜索推荐
	/**
	 * Index of the next hint the timer task will show; -1 until the first tick, and onClick treats
	 * inIndex - 1 as the hint currently on screen.
	 */
	private int inIndex = -1;//表示搜索列表里面的index标识
	private Timer timerHint;
	private TimerTask taskHint;
	/**
	 * Milliseconds between hint changes; the first change runs with no delay.
	 */
	private long searchInterval = 5000;
	/**
	 * True after startTimer and false after stopTimer; onResume restarts the rotation only when it
	 * is false.
	 */
	private boolean isStart = true;

	/**
	 * Top red dot, always shown or hidden together with slidinghasnewmsg.
	 */
	public static ImageView hasnewmsgImg;//顶部小红点图片
	RelativeLayout ad_lay1;//广告层
	ImageView ad_background;//广告背景
	ImageView ad_close;//广告关闭图片
	GifView gifView;

	/**
	 * Both animations are built only in initAdAnim, which runs once an ad image has been
	 * downloaded.
	 */
	Animation scalelingAnim = null;//缩放动画
	Animation showAnim = null;//显示动画
	private Context context;
	/**
	 * Set by onNewIntent for a "zmclear" link and consumed (reset to false) by onResume, which
	 * then switches to the home tab.
	 */
	public static boolean clearflag = false;//标志：是否进入清理页

	private RecomListAdapter recommAdapter;
	private GridView mGridView = null;
	private View dialogView = null;
	/**
	 * Filled by the recommendation thread with items that pass its checks; cut to its first 9
	 * entries before the dialog shows it.
	 */
	private List<AppInfo> recommList = new ArrayList<AppInfo>();
	private TextView tv_one_download;
	private ImageView img_close;
	public static ImageView slidinghasnewmsg;//侧滑顶部提示新消息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_main);
		// Must be assigned before register below, because the tag is the key the stack stores this
		// activity under.
		activityTag = "MainActivity";//初始化注册时需要
		activityManager = ActivityStack.getInstance(MyApp.getInstance());
		activityManager.register(activityTag, this);
		// Turned back off in onDestroy.
		MyApp.debugEnabled = true;
		initTopBar();
		initMenuMain();
		// Must run before initTabBottom: that method clicks the home button, and the group
		// listener then calls setCurrentTabByTag using tabHost and the tag strings set here.
		initTabHost();
		initTabBottom();
		// onResume always follows onCreate, so the worker threads start only after every view
		// field above has been looked up.
		isFirstResume = true;
		scheduleInstallPrompt();
	}
	/**
	 * Handles a link Intent delivered to the existing instance; only the path is read, and the tab
	 * switch itself happens in the onResume that follows.
	 */
	protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if(uri!=null){
        	String url = uri.getPath();
            // For a path like "/zmclear/x", split("/") gives ["", "zmclear", "x"], so index 1 is
            // the first path segment; a path of just "/" splits to an empty array and fails the
            // length check.
            if(url!=null && url.split("/")!=null && url.split("/").length>=2 && "zmclear".equals(url.split("/")[1])){
            	clearflag = true;
            }
        }
    }
	/** 
	 * @Title: initMenuMain 
	 * @Description: 初始化主页侧滑菜单
	 */  
	private void initMenuMain() {
		// Menu item handlers in onClick act only while leftSlide is true; this starts the menu
		// closed for them.
		SlidingMenu.leftSlide = false;//是否可以侧滑
		mSlidingMenu = (SlidingMenu)findViewById(R.id.slidingMenu);
		mSlidingMenu.init();
		slidinghasnewmsg = (ImageView) findViewById(R.id.slidinghasnewmsg_img);//侧滑小红点
		menu_user = (RelativeLayout) findViewById(R.id.menu_user);//用户
		menu_mymessage = (RelativeLayout) findViewById(R.id.my_message);//用户消息
		menu_collect = (RelativeLayout) findViewById(R.id.menu_collect);//用户收藏
		menu_exchange = (RelativeLayout) findViewById(R.id.user_exchange);//用户切换
		menu_computer_conn = (RelativeLayout) findViewById(R.id.menu_computer_conn);//电脑连接
		menu_checkupdate = (RelativeLayout) findViewById(R.id.menu_checkupdate);//检查更新
		menu_set = (RelativeLayout) findViewById(R.id.menu_set);//设置
		menu_about = (RelativeLayout) findViewById(R.id.menu_about);//关于
		//注册监听事件
		menu_user.setOnClickListener(this);
		menu_mymessage.setOnClickListener(this);
		menu_collect.setOnClickListener(this);
		menu_exchange.setOnClickListener(this);
		menu_computer_conn.setOnClickListener(this);
		menu_checkupdate.setOnClickListener(this);
		menu_set.setOnClickListener(this);
		menu_about.setOnClickListener(this);
		accountText = (TextView) findViewById(R.id.user_account_tv); //用户账号
		nicknameText = (TextView)findViewById(R.id.user_nickname_tv);//用户昵称
	}

	/**
	 * Posts to the main handler so it can be called from any thread; the counts are read when the
	 * runnable runs, not when refreshBadge is called. Example: 3 updates and 2 pending tasks show
	 * "5"; a total of 0 hides the badge.
	 */
	public synchronized void refreshBadge() {
		MyApp.getInstance();
		MyApp.mainHandler.post(new Runnable() {
			public void run() {
				count = 0;
				count = MyApp.getInstance().installedItems.size();
				count += countPendingTasks();
				if (count > 0) {
					updateCountView.setVisibility(View.VISIBLE);
					Logger.logDebug("updatecount", "maintab_更新数为：" + count);
					updateCountView.setText(count + "");
				} else {
					updateCountView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onResume() {

		Logger.logDebug("lifecycle", "----MainActivity---onResume---");
		
		
		// Analytics session start, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
		
		super.onResume();
		
		if (isFirstResume == true) {//是不是第一次进入
			isFirstResume = false;
			startBackgroudService();
		}

		// Lets DownloadManager reach this activity while it is alive; cleared again in onDestroy.
		DownloadManager.getInstance(context).setMainActivity(this);
		if (hintList != null && hintList.size() > 0 && inIndex >= 0 && !isStart) {
			// The task shows hintList[inIndex] and then advances it, so after a stop inIndex
			// points one past the hint on screen; stepping back makes the immediate first tick
			// re-show that hint. Example: hint 2 shown, inIndex 3, resume sets 2 and hint 2
			// reappears. From 0 this gives -1, which the task clamps to 0.
			inIndex--;
			startTimer();
		}
		refreshBadge();
		// A failed refresh is printed and ignored so the rest of onResume still runs.
		try {
			MarketApi.refreshUserInfo(context);
		} catch (Exception i) {
			i.printStackTrace();
		}
		info = PreferenceHelper.getInstance(context).loadUser(context);
		// A user counts as logged in only with a non-null, non-empty userId; otherwise the menu
		// shows the default texts and both dots are hidden.
		if (null != info && !"".equals(info.getUserId()) && (info.getUserId() != null)) {
			accountText.setText(info.getAccount());
			nicknameText.setText(info.getNickname());
			// Only the exact flag "1" shows the dots.
			if ("1".equals(info.getNewMsgFlag())) {//如果获取有新消息标志为1，则小红点出现，否则不出现
				slidinghasnewmsg.setVisibility(View.VISIBLE);
				hasnewmsgImg.setVisibility(View.VISIBLE);
			} else {
				slidinghasnewmsg.setVisibility(View.GONE);
				hasnewmsgImg.setVisibility(View.GONE);
			}
		} else {
			accountText.setText(getResources().getString(R.string.user_account));
			nicknameText.setText(getResources().getString(R.string.menu_user_nickname));
			slidinghasnewmsg.setVisibility(View.GONE);
			hasnewmsgImg.setVisibility(View.GONE);
		}
		// loadAd sets shuttingDown to true when ads exist, so this keeps both dots visible on
		// later resumes regardless of the user branch above.
		if(MyApp.shuttingDown == true){
			slidinghasnewmsg.setVisibility(View.VISIBLE);
			hasnewmsgImg.setVisibility(View.VISIBLE);
		}
		// Each flag below is set elsewhere, switches to one tab here and is reset, so the switch
		// happens on a single resume only.
		if (MyApp.pendingRestart) {
			tabHost.setCurrentTabByTag(tab_classify);
			bottom_sort.performClick();
			MyApp.pendingRestart = false;
		}
		if (clearflag == true) {
			tabHost.setCurrentTabByTag(tab_home);//首页
			bottom_homepage.performClick();
			if (clearflag == false) {
				mSlidingMenu.toggle();
			}
			clearflag = false;
		}
		if (MyApp.pushEnabled) {
			tabHost.setCurrentTabByTag(tab_state);
			bottom_manager.performClick();
			MyApp.pushEnabled = false;
		}
		// Interrupted downloads are resumed only when a network is available.
		boolean isNetworkOnline = NetworkUtil.isNetworkAvailable(this);//网络连接
		if(isNetworkOnline == true){
			DownloadManager.getInstance(this).resumeInterruptedDownloads();
		}
		//获取加载广告页数据
		if(isAd == false && (adlist == null || (adlist != null && adlist.size() <= 0))){
			loadAd(0);
		}
	}
	/** 
	 * @Title: initTabHost 
	 * @Description: 初始化tabhost 
	 */  
	private void initTabHost() {
		tabHost = getTabHost();
		tab_home = getString(R.string.recommend_str); 
		tab_classify = getString(R.string.sort_str); 
		tab_game = getString(R.string.specific_str); 
		tab_state = getString(R.string.manage_str); 
		// The tags are localized strings; the bottom-bar listener and onResume select tabs by
		// these same fields, so tags always match. The first tab added is the one shown initially.
		tabHost.addTab(tabHost.newTabSpec(tab_home).setIndicator(tab_home).setContent(new Intent(MainActivity.this,RecommendActivity.class)));//推荐
		tabHost.addTab(tabHost.newTabSpec(tab_classify).setIndicator(tab_classify).setContent(new Intent(MainActivity.this,SortActivity.class)));//分类
		tabHost.addTab(tabHost.newTabSpec(tab_game).setIndicator(tab_game).setContent(new Intent(MainActivity.this,RecreationActivity.class)));//娱乐
		tabHost.addTab(tabHost.newTabSpec(tab_state).setIndicator(tab_state).setContent(new Intent(MainActivity.this,ManagerActivity.class)));//管理
	}
	/** 
	 * @Title: initTopBar 
	 * @Description: 初始化顶部栏
	 */  
	private void initTopBar() {
		hasnewmsgImg = (ImageView) findViewById(R.id.hasnewmsg_img);
		// topBar and topLay both refer to the lay1 view.
		topBar = (RelativeLayout) findViewById(R.id.lay1);
		topLay = (RelativeLayout) findViewById(R.id.lay1);
		backBtn = (ImageButton)findViewById(R.id.tile_btn_retrun);
		backBtn.setOnClickListener(this);
		searchBtn = (ImageButton) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		// downLoadBtn is declared further down the class.
		downLoadBtn = (ImageButton) findViewById(R.id.tab_top_download);
		downLoadBtn.setOnClickListener(this);
		searchEt = (EditText) findViewById(R.id.tab_top_et);
		searchEt.setOnClickListener(this);
	}
	/** 
	 * @Title: initTabBottom 
	 * @Description: 初始化底部栏
	 */  
	private void initTabBottom() {
		//获取tabbar存储在sp里面的tab名字
		String title_one = PreferenceHelper.getInstance(context).getValue("TITLE_ONE");
		String title_two = PreferenceHelper.getInstance(context).getValue("TITLE_TWO");
		String title_three = PreferenceHelper.getInstance(context).getValue("TITLE_THREE");
		String title_four = PreferenceHelper.getInstance(context).getValue("TITLE_FOUR");
		tabRGroup = (RadioGroup) findViewById(R.id.bottom_layout);
		tabRGroup.setOnCheckedChangeListener(tabRGroupChangeListener);
		bottom_homepage = (RadioButton)findViewById(R.id.bottom_homepage);
		// Each title falls back to its built-in label when the stored value is blank; "  " trims
		// to empty and shows the default.
		bottom_homepage.setText(TextUtils.isEmpty(title_one.trim()) ?"首页":title_one);
		bottom_sort = (RadioButton)findViewById(R.id.bottom_sort);
		bottom_sort.setText(TextUtils.isEmpty(title_two.trim()) ?"分类":title_two);
		bottom_specific = (RadioButton)findViewById(R.id.bottom_specific);
		bottom_specific.setText(TextUtils.isEmpty(title_three.trim()) ?"娱乐":title_three);
		bottom_manager = (RadioButton)findViewById(R.id.bottom_manager);
		bottom_manager.setText(TextUtils.isEmpty(title_four.trim()) ?"管理":title_four);
		// Checks the home button, whose change listener then selects the home tab.
		bottom_homepage.performClick();
		// Must be looked up before onResume calls refreshBadge, which writes to this view.
		updateCountView = (TextView) findViewById(R.id.count);//角标 
		
		ad_lay1 = (RelativeLayout)findViewById(R.id.rl_ad);//广告
		ad_lay1.setOnClickListener(this);//点击打开
		ad_background = (ImageView)findViewById(R.id.pkad_img);
		ad_background.setOnClickListener(this);//点击打开
		ad_close = (ImageView)findViewById(R.id.pkad_close);
		ad_close.setOnClickListener(this);//点击关闭
		gifView = (GifView)findViewById(R.id.adshowgif);
		gifView.setOnClickListener(this);
	}
	//底部tab触发事件
	private RadioGroup.OnCheckedChangeListener tabRGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {
		// Maps each bottom button to its tab tag; any other id leaves the current tab unchanged.
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.bottom_homepage:
				tabHost.setCurrentTabByTag(tab_home);
				break;
			case R.id.bottom_sort:
				tabHost.setCurrentTabByTag(tab_classify);
				break;
			case R.id.bottom_specific:
				tabHost.setCurrentTabByTag(tab_game);
				break;
			case R.id.bottom_manager:
				tabHost.setCurrentTabByTag(tab_state);
				break;
			}
		}
	};
	/** 
	 * @Title: startBackgroudService 
	 * @Description: 启动后台线程：更新列表、搜索提示、首页推荐弹框
	 */  
	private void startBackgroudService() {

		//获取更新列表，角标处理和自动下载处理
		new Thread() {
			public void run() {

				// Network request on this worker thread; the result is stored on MyApp so
				// refreshBadge and the click handlers can read it later.
				List<SoftItem> list = MarketApi.getInstance(MyApp.getInstance()).requestSoftUpdates(MyApp.getInstance(),"");//获取更新列表
				MyApp.getInstance().installedItems = list;
				count = 0;//清零角标数量
				// Copied into a final local so the posted runnable can use the count taken at this
				// point.
				final int installcount = MyApp.getInstance().installedItems.size();//更新列表

				MyApp.mainHandler.post(new Runnable() {
					public void run() {

						// refreshBadge posts its own runnable, so its badge update runs after this
						// one finishes.
						refreshBadge();

						if (installcount > 0) {//如果有更新列表
							String isAutoDown = PreferenceHelper.getInstance(context).getValue("autodownload");//wifi下是否自动下载更新包
							//是否自动下载
							if ("1".equals(("".equals(isAutoDown)?AppConfig.defaultFlagM:isAutoDown)) && "WIFI".equals(NetworkUtil.getNetworkType())) {
								AppUtils.showToast(context, "wifi下已自动开始下载更新包");

								for (SoftItem u : MyApp.getInstance().installedItems) {
									// Items whose version already has a cached task are skipped,
									// so each is queued at most once here.
									if (SoftCache.getInstance(context)
											.getCachedTask(u.getVersion()) != null) {//如果当前任务已经存在，则不进行下载操作
										continue;
									}
									// Disabled items are left alone.
									if(u.isEnabled()){
										//把自动下载的任务加入的内存中
										u.setStatus("WIFIAUTODOWN");//设置wifi下自动下载标签
										DownloadTask2 task = SoftCache.getInstance(MyApp.getInstance()).getCachedTask(u.getVersion());
										//会自动新增任务
										if (task == null) {
											DownloadManager.getInstance(context).startDownload(u,"","1");
										} else {
											// Only a task in status "4" or "1" is restarted; any
											// other status is left as it is.
											if ("4".equals(task.getStatus()) || "1".equals(task.getStatus()) ) {
												DownloadManager.getInstance(context).restartDownload(task,"");
											}
										}
										Logger.logDebug("onceupdate", u.getAppName()+"已加入自动更新队列");
									}
								}
								// Recounted directly here after queuing, since the loop above may
								// have added tasks; 0 hides the badge.
								int existtask = countPendingTasks();
								count = existtask + installcount;
								Logger.logDebug("updatecount", "maintab_更新和下载任务数为：" + count);
								if (count == 0) {
									updateCountView.setVisibility(View.GONE);
								} else {
									updateCountView.setVisibility(View.VISIBLE);
									updateCountView.setText(count + "");
								}
							}
						} else {//如果没有更新列表，则隐藏角标
							updateCountView.setVisibility(View.GONE);
						}
					}
				});

				try {
					PersonInfo info = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
					// The task list is fetched only for a logged-in user; any failure is printed
					// and the thread ends.
					if (null != info && null != info.getUserId() &&(!"".endsWith(info.getUserId()))) {//如果用户已经登录，则获取任务列表
						MarketApi.getInstance(context).getTaskList(context);//获取任务列表		
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();


		//获取搜索提示
		new Thread() {
			public void run() {
				try {
					MarketApi.getInstance(MyApp.getInstance());
					// Replaces the shared hint list; the rotation timer starts only when one is
					// not already running.
					hintList = MarketApi.getSearchBoxRecommend(MainActivity.this, 0, 5);

					if (hintList != null && hintList.size() > 0 ) {
						Logger.logDebug("gbgb", "获取到了数据" + inIndex);
						if (timerHint == null) {
							Logger.logDebug("gbgb", "进入timer init_" + inIndex);
							startTimer();
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
					FileManager.logException("MainTabActivity_getSearchBoxRecList", e);
				}
			}
		}.start();

		//首页推荐弹框
		new Thread() {
			public void run() {
				try {
					// The dialog is meant to appear once; the flag is written only after it is
					// shown, so if no item passes the checks below the attempt repeats on the next
					// startup.
					if("1".equals(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("RECOM_LIST_ISSHOW"))==false){//只显示一次

						
						List<String> recomlist = new ArrayList<String>();
						//A1007 - 1 首页弹出框
						recomlist.add("A1007");
						MarketApi inte = MarketApi.getInstance(MainActivity.this);
						Map<String, List<AppInfo>> rm = inte.getAdvertiseList(MainActivity.this, recomlist);
						List<AppInfo> recomList = null;
						if (rm != null && rm.size() > 0) {
							recomList = rm.get("A1007");
						}
						if (recomList != null && recomList.size() > 0) {
							// An item is kept only if it is not installed (channel not in
							// SoftCache), has no cached download task for its version, and its
							// icon downloads successfully.
							for (int i = 0; i < recomList.size(); i++) {//检测是否安装， 是否下载，是否有图标在本地
								SoftCache cche = SoftCache.getInstance(MainActivity.this);
								if (SoftCache.containsSoftItem(recomList.get(i).getSoftItem().getChannel())) {//如果已经安装，剔除推荐列表
									continue;
								}
								DownloadTask2 task = cche.getCachedTask(recomList.get(i).getSoftItem().getVersion());

								if (task != null) {//如果正在下载，剔除推荐列表
									continue;
								}
								String pkg = recomList.get(i).getSoftItem().getVersion();
								String iconurl = recomList.get(i).getSoftItem().getDesc();//获取图片地址
								if(!iconurl.startsWith("http://") && !iconurl.startsWith("https://")){
									iconurl = "http://" + iconurl;
								}
								Bitmap b = ImageLoader.getInstance(MyApp.getInstance()).downloadBitmap(iconurl);
								if(b!=null){//如果图片不为空
									// Records the package as having a downloaded icon before the
									// item is accepted.
									markIconDownloaded(pkg);
									recommList.add(recomList.get(i));//符合弹出条件
								}
							}

							String iconPkgs = PreferenceHelper.getInstance(MyApp.getInstance()).getValue("RECOM_ICON_DOWNLOADED");
							String[] downloadedarr = iconPkgs.split(",");//获取已经下载图片的集合
							
							if (recommList.size() > 0) {
								MyApp.getInstance();
								MyApp.mainHandler.post(new Runnable() {//更新数据
									public void run() {
										// Built inside the posted runnable because dialogs and
										// views must be created on the main thread.
										final Dialog softListDialog = new Dialog(context, R.style.dialog);
										dialogView = View.inflate(context, R.layout.recom_list_layout, null);//加载布局
										mGridView = (GridView) dialogView.findViewById(R.id.recomlist_gridview);
										tv_one_download = (TextView) dialogView.findViewById(R.id.recom_oncedown);
										img_close = (ImageView) dialogView.findViewById(R.id.recom_close);
										img_close.setOnClickListener(new View.OnClickListener() {//点击退出
											@Override
											public void onClick(View v) {
												softListDialog.dismiss();
											}
										});
										// Shows at most 9 recommendations.
										if(recommList.size() > 9){
											recommList = recommList.subList(0, 9);
										}
										recommAdapter = new RecomListAdapter(context, recommList, tv_one_download);//数据加载
										mGridView.setAdapter(recommAdapter);
										recommAdapter.notifyDataSetChanged();
										String str = getResources().getString(R.string.recom_list_oncedown); 
										// The button text is a format string filled with the names
										// the adapter reports as selected.
										tv_one_download.setText(String.format(str, recommAdapter.getSelectedNames()));//设置button显示
										tv_one_download.setOnClickListener(new View.OnClickListener() {//点击一键下载

											@Override
											public void onClick(View v) {
												if (recommAdapter.hasChecked()) {//如果有选择的推荐列表，批量加入下载
													int num = recommAdapter.getSelectedCount();//获取选择的数量
													softListDialog.dismiss();//dialog消失
													AppUtils.showToast(context, "请到下载管理查看");	
													if(num > 0){
														// Computed at click time from the update list size
														// plus pending tasks; 0 hides the badge.
														int curT = MyApp.getInstance().installedItems.size() + MainActivity.this.countPendingTasks();
														MyApp.getInstance();
														MyApp.mainHandler.post(new Runnable() {
															public void run() {
																if(curT > 0){
																	updateCountView.setVisibility(View.VISIBLE);
																	updateCountView.setText("" +curT);
																}else{
																	updateCountView.setVisibility(View.GONE);
																}
															}
														});
													}
												} else {//如果选择列表为空，不加入下载任务
													AppUtils.showToast(context, "未选择应用");
												}
											}

										});
										// Touching outside the dialog dismisses it.
										softListDialog.setCanceledOnTouchOutside(true);
										softListDialog.setContentView(dialogView);
										softListDialog.show();

										PreferenceHelper.getInstance(MyApp.getInstance()).putValue("RECOM_LIST_ISSHOW", "1");//表示已经显示过
									}
								});
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/** 
	 * @Title: markIconDownloaded 
	 * @Description: 标识下载了icon的包名
	 */
	private synchronized void markIconDownloaded(String pkgName){
		String iconPkgs = PreferenceHelper.getInstance(MyApp.getInstance()).getValue("RECOM_ICON_DOWNLOADED");
		if(!iconPkgs.contains(pkgName+",")){
			iconPkgs = iconPkgs + pkgName+",";
			PreferenceHelper.getInstance(MyApp.getInstance()).putValue("RECOM_ICON_DOWNLOADED", iconPkgs);//表示是否下载
		}
	}

	protected void onDestroy() {
		// Releases the references taken in onResume and onCreate, stops the hint timer and drops
		// the shared hint list so the next instance refetches it.
		DownloadManager.getInstance(context).clearMainActivity();
		ActivityStack.getInstance(MyApp.getInstance()).unregister(activityTag);
		stopTimer();
		hintList = null;
		MyApp.debugEnabled = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tile_btn_retrun:
			// The back-arrow button opens or closes the side menu.
			mSlidingMenu.toggle();
			break;
		case R.id.tab_top_et:
		case R.id.search_btn://点击搜索时，把搜索框的hint传到下一个界面
			// Stops rotation so the hint stays put; onResume restarts it when the user returns.
			stopTimer();
			Intent search = new Intent(context, SearchActivity.class);
			String hintsPos = "";//获取推荐词条
			if (hintList != null && hintList.size() > 0) {
				// The task post-increments inIndex, so inIndex - 1 is the hint on screen; a
				// negative value (index just wrapped to 0, or -1 before the first tick) falls back
				// to the last item. Example: 5 hints, inIndex 0 gives position 4.
				int pos = inIndex - 1;
				if (pos < 0) {
					pos = hintList.size() - 1;
				}
				hintsPos = hintList.get(pos).getKeyword();//获取index对应的key值
				search.putExtra("keyword", hintsPos);
			}
			search.putExtra("markettype", marketType);
			startActivity(search);
			break;
		case R.id.tab_top_download:
			startActivity(new Intent(context, UpdateManageActivity.class));
			break;
		case R.id.menu_user://侧滑界面用户
			// Side menu entries below respond only while leftSlide is true.
			if(SlidingMenu.leftSlide == true){
				startActivity(new Intent(context, UserManagerActivity.class));
			}
			break;
		case R.id.menu_collect://二级页面
			if(SlidingMenu.leftSlide == true){
				info = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
				// Without a logged-in user the tap shows a toast and opens the login screen
				// instead.
				if (null == info || null == info.getUserId() || "".equals(info.getUserId())) {
					AppUtils.showToast(MainActivity.this, "请先进行登录");
					startActivity(new Intent(MainActivity.this,LoginActivity.class));
				} else {
					startActivity(new Intent(this,MyCollectActivity.class));
				}
			}
			break;
		case R.id.user_exchange:
			if(SlidingMenu.leftSlide == true){
				Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
				Bundle bundle = new Bundle();
				// Opens the login screen in account-switch mode.
				bundle.putString("login_type", "changelogin");
				loginIntent.putExtras(bundle);
				startActivity(loginIntent);
			}
			break;
		case R.id.menu_computer_conn:
			AppUtils.showToast(MainActivity.this, "敬请期待");
			break;
		case R.id.menu_checkupdate:
			if(SlidingMenu.leftSlide == true){
				boolean isNetworkOnline = NetworkUtil.isNetworkAvailable(this);//网络连接
				if(isNetworkOnline == false){//如果没有网络，则提示用户
					// Without a network, MarketApi handles the notice instead of opening the
					// update dialog.
					MarketApi.getInstance(MyApp.getInstance()).notifyUpdateOrNoNet();
				}else{//有网络
					startActivity(new Intent(this, VersionUpdateDialogActivity.class));
				}
			}
			break;
		case R.id.menu_set:
			if(SlidingMenu.leftSlide == true){
				startActivity(new Intent(this, SetActivity.class));
			}
			break;
		case R.id.menu_about://进入关于界面
			if(SlidingMenu.leftSlide == true){
				startActivity(new Intent(this, AboutProductActivity.class));
			}
			break;
		case R.id.my_message:
			if(SlidingMenu.leftSlide == true){
				info = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
				if (null == info || null == info.getUserId() || "".equals(info.getUserId())) {
					AppUtils.showToast(MainActivity.this, "请先进行登录");
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
				} else {
					startActivity(new Intent(this, MyMessageActivity.class));
				}
			}
			break;
		case R.id.rl_ad://广告
		case R.id.pkad_img://广告图片
		case R.id.pkad_close://关闭按钮
		case R.id.adshowgif://gif图
			// With no ad data any of these taps just hides the overlay with the shrink animation.
			if(adlist == null || (adlist != null && adlist.size() <= 0)){
				ad_lay1.setClickable(false);
				ad_lay1.startAnimation(scalelingAnim);
				ad_lay1.setVisibility(View.GONE);
			}else{
				if((v.getId() == R.id.adshowgif) || (v.getId() == R.id.pkad_img)){
					// Clickability is turned off on all four ad views so further taps during the
					// 500 ms shrink animation do nothing.
					ad_lay1.setClickable(false);
					ad_close.setClickable(false);
					ad_background.setClickable(false);
					gifView.setClickable(false);
					ad_lay1.startAnimation(scalelingAnim);
					ad_lay1.setVisibility(View.GONE);
					//进入广告对应的app
					AppUtils.openAd(context, adlist.get(0), 0, "A1");
					AppUtils.showToast(context, "请到个人中心查看活动");

					// Stores today's yyyyMMdd235959; loadAd hides this ad while the current time
					// string is not past it, so a closed ad stays hidden for the rest of that day.
					String sysTime = formatTimestamp(1);
					PreferenceHelper.getInstance(context).putValue("ISCLOSEAD_DATE", sysTime);
					//把广告id记录在本地
					String closecode = PreferenceHelper.getInstance(context).getValue("ISCLOSEAD");

					if(!(closecode.contains("," + adlist.get(0).getAdId() + ","))){//如果没有
						// Writes ",id," as the whole stored value when the id is not already
						// present.
						PreferenceHelper.getInstance(context).putValue("ISCLOSEAD", "," + adlist.get(0).getAdId() + ",");
					}
				}
				//关闭广告
				if((v.getId() == R.id.pkad_close) || (v.getId() == R.id.rl_ad)){//点击关闭按钮
					ad_lay1.setClickable(false);
					ad_close.setClickable(false);
					ad_background.setClickable(false);
					gifView.setClickable(false);
					AppUtils.showToast(context, "请到个人中心查看活动");

					String sysTime = formatTimestamp(1);
					PreferenceHelper.getInstance(context).putValue("ISCLOSEAD_DATE", sysTime);
					//把广告id记录在本地
					String closecode = PreferenceHelper.getInstance(context).getValue("ISCLOSEAD");

					if(!(closecode.contains("," + adlist.get(0).getAdId() + ","))){//如果没有
						PreferenceHelper.getInstance(context).putValue("ISCLOSEAD", "," + adlist.get(0).getAdId() + ",");
					}
					ad_lay1.startAnimation(scalelingAnim);
					ad_lay1.setVisibility(View.GONE);
				}
			}
			break;
		}
	}
	/**
	 * Each tick posts to the main thread, shows hintList[inIndex] and advances, wrapping to 0 at
	 * the end. Example with 3 hints: -1 is clamped to 0, then 0, 1, 2, 0 every searchInterval ms,
	 * the first immediately.
	 */
	public void startTimer() {
		timerHint = new Timer();
		taskHint = new TimerTask() {

			@Override
			public void run() {
				MyApp.getInstance();
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {

						if (hintList != null && hintList.size() > 0) {
							if (inIndex < 0) {
								inIndex = 0;
							}
							searchEt.setHint(hintList.get(inIndex++).getValue());//设置hint值
							if (inIndex >= hintList.size()) {
								inIndex = 0;
							}
						}
					}
				});
			}
		};
		timerHint.schedule(taskHint, 0, searchInterval);
		isStart = true;
	}

	/**
	 * Nulling timerHint lets the hint thread's null check start a fresh timer; isStart false lets
	 * onResume restart it.
	 */
	public void stopTimer() {
		if (timerHint != null) {
			timerHint.cancel();
			timerHint = null;
		}
		if (taskHint != null) {
			taskHint.cancel();
			taskHint = null;
		}
		isStart = false;
	}

	private ImageButton downLoadBtn;

	/**
	 * Window in ms within which a second back press exits.
	 */
	private long exitTime = 2000;

	private long oldTime = 0;

	private PersonInfo info;

	/**
	 * The first back press records its time and shows a toast; a second press within exitTime
	 * finishes every registered activity, reports the kill to analytics and kills the process.
	 * Example: presses 1500 ms apart exit, 2500 ms apart only toast again. Back-down events are
	 * consumed; all other keys go to the default handler.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			long newTime = System.currentTimeMillis();
			if ((newTime - oldTime) >= exitTime) {//如果间隔时间大于2000ms,不退出
				AppUtils.showToast(MainActivity.this, "再按一次退出");
				oldTime = newTime;
			} else {//否则退出
				// Cleared before exit so the next launch does not start with the dots forced on.
				MyApp.shuttingDown = false;
				ActivityStack.getInstance(MyApp.getInstance()).finishAll();
				MobclickAgent.onKillProcess(context);
				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/** 
	 * @Title: countPendingTasks 
	 * @Description: 统计app列表中的下载状态的任务数量
	 */  
	public int countPendingTasks(){
		// Reads the shared SoftCache task map; the badge code adds the result to the update count.
		// Example: 5 cached tasks, one in status "6" and one whose extra info starts with "0",
		// give 3.
		Map<String, DownloadTask2> map = SoftCache.getInstance(
				MyApp.getInstance()).getCachedTasks();
		
		int size = map.size();
		for (Map.Entry<String, DownloadTask2> entry : map
				.entrySet()) {
			DownloadTask2 task = entry
					.getValue();
			// Starts from the total number of cached tasks and subtracts each task with status "6"
			// or "8", or whose extra info starts with "0" (a silent pushed download).
			if ("6".equals(task.getStatus()) || "8".equals(task.getStatus()) || task.getExtraInfo().startsWith("0")) {//状态为6、8或附加信息以0开头的任务不计入
				size--;
				continue;
			}
		}
		return size;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics session started in onResume.
		MobclickAgent.onPause(this);
	}
	/** 
	 * @Title: loadAd 
	 * @Description: 获取广告数据接口，type为0或2时才加载
	 */  
	private boolean isAd = false;
	List<AppInfo> adlist = null;
	public void loadAd(final int type){
		// Any other type does nothing.
		if(type == 0 || type == 2){
			new Thread(new Runnable() {
				public void run() {
					isAd = true;
					try {
						// Waits 3 seconds before requesting the ad list.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					List<String> strlist = new ArrayList<String>();//A1001
					strlist.add("A1001");
					MarketApi inte = MarketApi.getInstance(context);
					final Map<String, List<AppInfo>> resultmap = inte.getAdvertiseList(context, strlist);
					MyApp.getInstance();
					MyApp.mainHandler.post(new Runnable() {
						public void run() {
							// Cleared first and set to true only when ads exist; onResume reads it
							// to keep the red dots visible.
							MyApp.shuttingDown = false;
							if (resultmap != null && resultmap.size() > 0) {
								adlist = resultmap.get("A1001");
								if (adlist != null && adlist.size() > 0) {
									//显示红点
									MainActivity parent = (MainActivity) getParent();
									hasnewmsgImg.setVisibility(View.VISIBLE);
									slidinghasnewmsg.setVisibility(View.VISIBLE);
									MyApp.shuttingDown = true;
									//如果包含该广告id，并且当前时间不大于记录的时间，则不显示广告
									String closecode = PreferenceHelper.getInstance(context).getValue("ISCLOSEAD");
									String sysStr = PreferenceHelper.getInstance(context).getValue("ISCLOSEAD_DATE");
									String sysTime = formatTimestamp(2);
									// Both strings are 14 zero-padded digits, so string order
									// matches time order. Closed earlier on the same day: stored
									// end-of-day is greater, so the ad stays hidden; on a later
									// day the current time is greater and it shows again.
									if((closecode.contains("," + adlist.get(0).getAdId() + ",")) && (sysTime.compareTo(sysStr) <= 0)){
										ad_lay1.setVisibility(View.GONE);
									}else{//否则，显示广告
										String strPath = adlist.get(0).getImageUrl();//获取图片地址
										if(!strPath.startsWith("http://") && !strPath.startsWith("https://")){
											strPath = "http://" + strPath;
										}
										final String newPath = strPath;
										// The image is downloaded on another thread and the result
										// posted back, since network access must stay off the main
										// thread.
										new Thread(new Runnable() {
											@Override
											public void run() {
												Bitmap b = ImageLoader.getInstance(context).downloadBitmap(newPath);
												MyApp.getInstance();
												MyApp.mainHandler.post(new Runnable() {
													@Override
													public void run() {
														if(b != null){
															// Creates the animations before use; the close paths
															// in onClick start scalelingAnim.
															initAdAnim();
															ad_background.setImageBitmap(b);
															gifView.setGifImageType(GifView.GifImageType.COVER);
															gifView.setGifImage(R.drawable.act_gif_activity);
															ad_lay1.startAnimation(showAnim);//动画展示
															ad_lay1.setVisibility(View.VISIBLE);
														}else{
															ad_lay1.setVisibility(View.GONE);
														}
														isAd = false;
													}
												});
											}
										}).start();
									}
								}else{//如果当前没有广告，则隐藏广告
									ad_lay1.setVisibility(View.GONE);
								}
							}else{
								ad_lay1.setVisibility(View.GONE);
							}
						}
					});
				}
			}).start();
		}
	}
	public void initAdAnim() {
		// Shrink-out: scales width to 5% and height to 0 around a pivot near the top-left corner
		// (3% across, 0 down) over 500 ms; the show animation slides the overlay down from one
		// own-height above its place.
		scalelingAnim = new ScaleAnimation(1.0f, 0.05f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.03f, Animation.RELATIVE_TO_SELF, 0.0f);
		scalelingAnim.setDuration(500);
		showAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showAnim.setDuration(500);
	}
	/** 
	 * @Title: formatTimestamp 
	 * @Description: 获取当前系统时间，comtimeFlag  1返回当天最大时间(235959) 2返回当前时间
	 */
	public String formatTimestamp(int comtimeFlag) {
		String paratime = "";
		Calendar c = Calendar.getInstance();
		int hour = 0;
		int minute = 0;
		int secend = 0;
		int year = c.get(Calendar.YEAR);
		// Calendar months count from 0, so 1 is added; month and day are zero-padded, e.g. March 7
		// becomes "0307".
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DATE);
		switch(comtimeFlag){
		case 1://返回最大时间
			// Flag 1 gives yyyyMMdd followed by the fixed end-of-day "235959".
			paratime = paratime + year
			+ ((month < 10) ? ("0" + month) : month)
			+ ((day < 10) ? ("0" + day) : day)
			+"235959";
			break;
		case 2://比较当前时间
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			secend = c.get(Calendar.SECOND);
			// Flag 2 gives the current yyyyMMddHHmmss with every field zero-padded; any other flag
			// returns an empty string.
			paratime = paratime + year
			+ ((month < 10) ? ("0" + month) : month)
			+ ((day < 10) ? ("0" + day) : day)
			+((hour < 10) ? ("0"+hour):(hour))
			+((minute < 10) ? ("0"+minute):(minute))
			+((secend < 10) ? ("0"+secend):(secend));
			break;
		}
		return paratime;
	}

	protected void showQuickInstallDialog() {
		final Dialog dialog = new Dialog(context, R.style.my_dialog);
		// Reuses the uninstall-tip layout, replacing its texts and hiding the second line.
		View view = LayoutInflater.from(context).inflate(R.layout.uninstalltip_layout, null);
		dialog.setContentView(view);
		TextView tv11 = (TextView) view.findViewById(R.id.tv1);
		tv11.setText("是否开启秒装功能？快速安装省时更省心！");
		tv11.setTextSize(16);
		view.findViewById(R.id.tv2).setVisibility(View.GONE);
		TextView tv_sure = (TextView) view.findViewById(R.id.okbtn);
		tv_sure.setText("现在开启");
		TextView tv_cancel = (TextView) view.findViewById(R.id.cancel_btn);
		tv_cancel.setText("下次再说");
		tv_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Stores "1" in the autoInstall preference when enabling succeeds and "0" with a
				// toast when it fails.
				if (InstallHelper.getInstance().enableQuickInstall()) {
					PreferenceHelper.getInstance(context).putValue(AppConfig.autoInstall, "1");
				} else {
					AppUtils.showToast(context, "开启失败");	
					PreferenceHelper.getInstance(context).putValue(AppConfig.autoInstall, "0");
				}
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	/** 
	 * @Title: scheduleInstallPrompt 
	 * @Description: 隔5秒弹出提示
	 */  
	public void scheduleInstallPrompt(){
		// Waits 5 seconds off the main thread, then decides on the main thread whether to prompt.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MyApp.getInstance();
				MyApp.mainHandler.post(new Runnable() {
					public void run() {
						// On the first entry only the flag is cleared, so the prompt can appear
						// from the next launch on.
						if(PreferenceHelper.getInstance(MyApp.getInstance()).isFirstEnterSecondary()){//如果是第一次进入，则不显示秒装提示
							PreferenceHelper.getInstance(MyApp.getInstance()).setFirstEnterSecondary(false);
						}else{
							String containslist = PreferenceHelper.getInstance(MainActivity.this.context).getValue(AppConfig.showMazTip);
							if (InstallHelper.getInstance().isQuickInstallSupported() && !"1".equals(containslist)) {
								// Marked as shown before checking autoInstall, so the question is
								// asked at most once even when quick install is already on.
								PreferenceHelper.getInstance(MainActivity.this.context).putValue(AppConfig.showMazTip, "1");
								// The dialog appears only when quick install is supported and not
								// already enabled.
								if (!"1".equals(PreferenceHelper.getInstance(MainActivity.this.context).getValue(AppConfig.autoInstall))) {
									showQuickInstallDialog();
								}
							}
						}
					}
				});
			}
		}).start();
	}
	
}
