/*
 * Shows the detail page for one app item passed in the launching intent. It first fills the header
 * from the passed SoftItem. A worker thread then fetches the full detail, a short comment list and
 * the favorite state, and posts back to MyApp.mainHandler to build the badges, gifts, activity
 * text, strategies, introduction, recommendations and tag rows. Download progress is kept as
 * string state codes: checkDownloadState derives one from SoftCache and the cached DownloadTask2,
 * and updateDownloadState maps it to button labels and to the downloadState int that decides what
 * the favorite and share buttons do. Fields such as detail, comments, gifts and isFavorite are
 * written on worker threads and read in the runnables posted to the main handler.
 */
package com.evletix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.evletix.R;
import com.evletix.adapter.CommentAdapter;
import com.evletix.adapter.GiftListAdapter;
import com.evletix.adapter.SoftAdapter2;
import com.evletix.adapter.SoftImageAdapter;
import com.evletix.adapter.StrategyAdapter;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadClickListener;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.DetailItem;
import com.evletix.model.GiftItem;
import com.evletix.model.ItemCache;
import com.evletix.model.PersonInfo;
import com.evletix.model.ResultBundle;
import com.evletix.model.SoftItem;
import com.evletix.model.StrategyItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.FileManager;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.wxapi.ShareDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One onClick serves the section toggles, the report-dialog labels, the favorite and share buttons
 * and the comment links, dispatching on view id. The two download views get a separate
 * DownloadClickListener.
 */
public class SoftInfoActivity extends BaseSoftActivity implements View.OnClickListener {

	/**
	 * Used as the key for ActivityStack registration, as a log prefix, and as the last argument to
	 * each list adapter built here.
	 */
	String tag = "SoftInfoActivity";

	List<LinearLayout> layoutCache = new ArrayList<LinearLayout>();

	List<TextView> textCache2 = new ArrayList<TextView>();
	List<TextView> textCache1 = new ArrayList<TextView>();
	List<TextView> textCache3 = new ArrayList<TextView>();
	// 仅仅显示一个礼包详情
	List<GiftItem> selectedGifts = new ArrayList<GiftItem>();
	// 显示待拉取的礼包
	List<GiftItem> gifts;
	/**
	 * Receives only the first strategy in bindDetailData. The strategy toggle swaps this one-item
	 * list into the adapter for the collapsed view.
	 */
	List<StrategyItem> strategyItems = new ArrayList<StrategyItem>();
	// 标签行
	List<LinearLayout> tagRows = new ArrayList<LinearLayout>();

	/** 详情数据 **/
	ResultBundle detail;
	/** 详情图片 **/
	List<String> imageUrls;
	List<DetailItem> unusedTagList;
	/** 评论 **/
	List<ItemCache> comments;
	/**
	 * Rebuilt each time loadImages finds screenshot URLs, so a second call replaces the adapter
	 * rather than updating it.
	 */
	SoftImageAdapter galleryAdapter;

	public static final String SHARE_PACKAGE = "com.umeng.share";

	// 获取用户对象
	private PersonInfo currentUser;
	private IWXAPI wxApi;
	/** top **/
	TextView titleText;
	ImageView iconImage;//大图标
	TextView installCountText,sizeText;//下载量,文件大小
	TextView nameText;//软件名称
	Button downloadButton;
	RatingBar ratingBar;
	/** loading **/
	RelativeLayout loadingLayout;
	TextView loadingText;
	/** noNet **/
	RelativeLayout failLayout;//网络失败错误布局
	TextView failButton;
	TextView noUpdateTipText;
	ImageView noNetImage;
	ScrollView successLayout;// 详情主布局

	/** attribute模块 **/
	LinearLayout attributeLayout;
	TextView attributeText;
	ImageView attributeToggleIcon;
	ImageView officialIcon;//官方标识图
	
	LinearLayout attributeDetailLayout;
	TextView attributeDetailText;

	/** base中间 模块 **/
	TextView versionText,feeText,updateTimeText,developerText;//版本号，资费，最近更新，开发商
	/** 评论模块 **/
	LinearLayout commentLayout;
	TextView commentCountText;
	TextView commentLookAllText;
	ListView commentListView;//评论listview
	Button commentAfterInstallButton;//安装后评论
	CommentAdapter commentAdapter;
	
	/**举报**/
	CheckBox pushCheckBox1,pushCheckBox2,pushCheckBox3,pushCheckBox4,pushCheckBox5,pushCheckBox6;
	TextView pushLabel1,pushLabel2,pushLabel3,pushLabel4,pushLabel5,pushLabel6;
	Button cancelButton ,sureButton;
	View pushDialogView;
	ListView unusedListView;
	/**
	 * A comma-terminated list of the checked report reasons in box order, rebuilt on each confirm.
	 * For example, checking boxes 2 and 5 gives "2,5,". showReportDialog resets it to empty every
	 * time the dialog opens.
	 */
	String reportReason = "";
	/**
	 * Comes from the "share" extra. When it is "1", bindDetailInfo runs a second time after the
	 * detail arrives, before the detail sections are bound.
	 */
	private String shareFlag = "";
	
	LinearLayout reportLayout;

	/** gift模块 **/
	LinearLayout giftLayout;
	TextView  giftTitleText;
	ImageView giftFlagIcon,giftToggleIcon;
	ListView giftListView;
	GiftListAdapter giftAdapter;
	
	/**图片展示*/
	private Gallery imageGallery;
	LinearLayout adLayout;
	
	/** 相关活动模块*/
	LinearLayout activitiesLayout;
	TextView activityTitleText;
	ImageView activityFlagIcon,activityToggleIcon;
	
	ImageView unassignedIcon;
	TextView unassignedText;
	LinearLayout unusedLayout;
	/** 相关活动明细 **/
	LinearLayout activityDetailLayout;
	TextView activityMemoText;
	
	/**攻略模块*/
	LinearLayout strategyLayout;
	ImageView strategyToggleIcon;
	ListView strategyListView;
	StrategyAdapter strategyAdapter;
	
	/**聊以单款**/
	LinearLayout talkLayout;
	TextView talkLookAllText,talkText1,talkText2,talkText3;

	/** 应用介绍模块 **/
	LinearLayout introduceLayout;
	ImageView introduceToggleIcon;
	LinearLayout appInstructionLayout;
	TextView appInstructionText;

	/** 标签区域 **/
	LinearLayout tagsContainerLayout;
	/** 标签 **/
	LinearLayout tagsLayout;

	/** 推荐 **/
	LinearLayout recommendLayout;

	/** 底部3个按键 **/
	ImageButton favoriteButton,shareButton;
	ProgressBar downloadProgress ;
	TextView progressButtonText;


	// 下载管理器
	SoftCache downloadManager;
	DownloadTask2 downloadInfo;
	Intent launchIntent;
	private SoftItem softItem;
	/**
	 * Taken from getVersion of the incoming item. It is the key sent with a report, and it is
	 * compared against the key in onDownloadStateChanged.
	 */
	private String softIdStr;
	private String sequenceId;
	private String position;
	/**
	 * Read from the incoming item's getUserId before softItem is replaced in onCreate, and passed
	 * as the last argument of reportSoft.
	 */
	String softKey;
	int unusedCount;
	
	/**
	 * Expand or collapse flags for the foldable sections. Each flag is flipped only in the
	 * matching onClick branch.
	 */
	boolean activityExpanded =false ;
	boolean introduceExpanded =false;
	boolean unusedFlag = false;
	boolean attributeExpanded =false;
	boolean giftExpanded =false;
	boolean strategyExpanded =false;
	
	/**
	 * Read from the "autodown" extra. When true and a cached task exists, initWaitDialog restarts
	 * that task and starts the download at once.
	 */
	public boolean autoDownload = false;
	boolean isFavorite = false;
	/**
	 * Set when the large icon URL equals either of the two MarketApi channel codes. It forces the
	 * read label in the installed state and in the default state of updateDownloadState.
	 */
	boolean isReadable = false;
	
	/**
	 * Set when the loaded detail has gifts. onResume uses it to reload gifts only for items that
	 * have them.
	 */
	public boolean showGifts = false;
	/**
	 * Set by onNewIntent just before this instance finishes, so its onDestroy leaves the tag
	 * registration to the replacement instance.
	 */
	public boolean isRestarting = false;
	
	private ActivityStack notifier;
	private Dialog unusedDialog = null;
	private View unusedView = null;
	
	public static boolean sNeedRefresh = false;
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity registers under its tag here, and onDestroy unregisters unless isRestarting
		// is set.
		notifier = ActivityStack.getInstance(this);
		// 注册本Activity对象到通知类中；
		this.notifier.register(tag, this);

		this.context = this;

		setContentView(R.layout.soft_info_fragment);

		this.downloadManager = SoftCache.getInstance(this.context);

		// Clearing the flag keeps the first onResume from reloading gifts, favorites and comments
		// that initFragment is about to fetch anyway.
		MyApp.getInstance().networkReady = false;
		launchIntent = this.getIntent();

		// The item's id and extras are read before softItem is swapped below, so softIdStr and
		// softKey reflect the object the caller passed in.
		softItem = (SoftItem)launchIntent.getParcelableExtra("softItem") ;
		softIdStr = softItem.getVersion();
		position = launchIntent.getStringExtra("position");
		shareFlag = launchIntent.getStringExtra("share");
		sequenceId = launchIntent.getStringExtra("sequenceId");
		autoDownload = launchIntent.getBooleanExtra("autodown", false);
        
        // softKey must be read before the next line replaces softItem with the result of
        // SoftItem.obtain keyed on the item name. Everything after this works on that obtained
        // instance.
        softKey = softItem.getUserId();
        softItem = SoftItem.obtain(softItem.getName());
		// A saved item from a recreated activity takes precedence over the one just obtained.
		if(savedInstanceState != null)
		{
			softItem = (SoftItem)savedInstanceState.getParcelable("softItem");
		}
		// bindViews has to come first: initFragment and initWaitDialog both touch the views it
		// looks up, and bindViews itself reads softItem for the title and the download listener.
		bindViews();
		initFragment();

		initWaitDialog();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is re-obtained by name before saving, so the saved parcel is what
		// SoftItem.obtain returns at this moment, not the current field.
		softItem = SoftItem.obtain(softItem.getName());
		outState.putParcelable("softItem",  softItem);
		super.onSaveInstanceState(outState);
	}
	

	/**
	 * Sets the read label for the two channel codes and checks for a cached download, restarting
	 * it when autoDownload is set. If SoftCache holds the item's channel, it sets the update or
	 * open label. The item's score is set to "9" or "6", matching the update and installed codes
	 * in updateDownloadState.
	 */
	public void initWaitDialog() {
		if (softItem.getIconUrlLarge() != null) {
			String iconUrl = softItem.getIconUrlLarge();
			// The instance returned here is discarded. The channel constants compared next are
			// static fields.
			MarketApi.getInstance(context);
			if (MarketApi.CHANNEL_CODE_21.equals(iconUrl)) {
				isReadable = true;
				downloadButton.setText("阅读");
				progressButtonText.setText("阅读");
			} else {
				MarketApi.getInstance(context);
				if (MarketApi.CHANNEL_CODE_11.equals(iconUrl)) {
					isReadable = true;
					downloadButton.setText("阅读");
					progressButtonText.setText("阅读");
				}
			}

		}
		// Kept in a field so toggleFavorite and share can pause, restart or cancel the same task.
		// Both re-fetch it by getVersion when it is still null.
		downloadInfo = downloadManager.getCachedTask(softItem.getVersion());
		if (downloadInfo != null) {
			checkDownloadState();
			// Auto download first restarts the cached task and then asks DownloadManager to start
			// the item with the same sequenceId and "1".
			if (autoDownload) {
				DownloadManager.getInstance(context).restartDownload(
						downloadInfo, sequenceId);
				DownloadManager.getInstance(context).startDownload(softItem,
						sequenceId, "1");
			}
		}
		if (SoftCache.getInstance(context).containsSoftItem(
				softItem.getChannel())) {
			// The channel is looked up as a package in the installed list. If it is found, the
			// item is treated as updatable ("9"); otherwise it is treated as installed ("6").
			if (AppUtils.findSoftItemByPackage(
					softItem.getChannel(), MyApp.getInstance().installedItems) != null) {
				downloadButton.setText("更新");
				progressButtonText.setText("更新");
				softItem.setScore("9");
			} else {
				downloadButton.setText("打开");
				progressButtonText.setText("打开");
				softItem.setScore("6");
			}
			// Resetting downloadState to 0 makes the favorite and share buttons act as favorite
			// and share again, so their normal icons are restored here.
			downloadState = 0;
			favoriteButton
					.setImageResource(isFavorite ? R.drawable.shoucang_t
							: R.drawable.shoucang_f);
			shareButton.setImageResource(R.drawable.sharebtn);
			downloadProgress.setProgress(100);
		}
		if (softItem == null) {
			FileManager.writeLog(tag, "softitem is null");
			this.finish();
		}
	}

	@Override
	public void initFragment() {
		// Sections start hidden and are shown only by bindDetailInfo or bindDetailData when their
		// data is present. The comment area stays visible throughout.
		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		successLayout.setVisibility(View.VISIBLE);
		
		attributeLayout.setVisibility(View.GONE);
		tagsContainerLayout.setVisibility(View.GONE);
		adLayout.setVisibility(View.GONE);// 广告模块先不显示
		
		commentLayout.setVisibility(View.VISIBLE);
		introduceLayout.setVisibility(View.GONE);//隐藏应用介绍
		activitiesLayout.setVisibility(View.GONE);
		strategyLayout.setVisibility(View.GONE);
		talkLayout.setVisibility(View.GONE);
		giftLayout.setVisibility(View.GONE);

		// The header is filled at once from the passed item, so the page shows something while the
		// worker thread runs.
		bindDetailInfo();
 
		// The worker runs the detail fetch, fetchComments and checkFavorite in that order.
		// checkFavorite starts its own thread, so favorite state may arrive after this thread
		// posts. An exception in getSoftDetail leaves detail unchanged, which on first load means
		// null.
		new Thread() {
			public void run() {
				try {
					detail = MarketApi.getInstance(context).getSoftDetail(
							context, softItem, position, sequenceId,
							softItem.getVersion(), "1", "", shareFlag);
				} catch (Exception e) {
					e.printStackTrace();
				}
				comments = fetchComments();
				checkFavorite();
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						// With no detail, the loading text shows the failure message. Offline
						// gives the no-network toast; online gives the load-failed toast unless
						// the item's getMd5 value is "1".
						if (detail == null) {
							loadingText.setText("图片加载失败");
							if(!NetworkUtil.isNetworkAvailable(context))
							{
								AppUtils.showToast(context, "暂无网络");
							}else{
								if (softItem.getMd5() == null
										|| !"1".equals(softItem.getMd5())) {
									AppUtils.showToast(context, "详情加载失败");
								}
							}

							
						} else {
							MarketApi.getInstance(context);
							if ("1".equals(shareFlag)) {
								bindDetailInfo();
							}
							bindDetailData();
						}
						// With no comments the list is hidden and loadComments is skipped, so the
						// count text keeps the value bindDetailInfo set.
						if ((comments == null) || (comments.size() == 0)) {
							commentListView.setVisibility(View.GONE);
							return;
						}
						loadComments();
					}

				});
				
			}
		}.start();

	}
	
	/**
	 * 加载礼包信息
	 */
	public void loadGifts() {

		// Each gift in the detail is fetched again by name. A failed fetch still adds a null
		// entry, so the list keeps one slot per detail gift. The fallback to detail.getGifts()
		// therefore applies only when the detail has no gifts.
		new Thread() {
			public void run() {
				gifts = new ArrayList<GiftItem>();
				for (int i = 0 ;i < detail.getGifts().size(); i++) {
					GiftItem giftItem= null;
					
					try {
						MarketApi.getInstance(context);
						giftItem = MarketApi.getGiftDetail(
								context, detail.getGifts().get(i).getName(),softItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
					 
					gifts.add(giftItem);

				}
				if (gifts == null || gifts.size() == 0) {
					gifts = detail.getGifts();
				}
				// The adapter is created once and reused on reloads from onResume. selectedGifts
				// is reset to the first entry so the collapsed view always shows the newest first
				// gift.
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (giftAdapter == null) {
							giftAdapter = new GiftListAdapter(context,
									gifts, giftListView, softItem, tag);
							giftListView.setAdapter(giftAdapter);
						} else {
							giftAdapter.setGifts(gifts);
							giftAdapter.notifyDataSetChanged();
						}
						selectedGifts.clear();
						selectedGifts.add(gifts.get(0));
						// The list height is recomputed from every row, because the adapter
						// content just changed.
						setListViewHeight(giftListView);
					}

				});

			}
		}.start();

	}
	
	/**
	 * 加载图片
	 */
	public void loadImages() {
		
		// splitCsv returns null for a null or empty string, so an empty screenshot field takes the
		// else branch and shows the failure text.
		imageUrls = this.splitCsv(softItem.getScreenshots());
		if (imageUrls != null && imageUrls.size() > 0){
			galleryAdapter = new SoftImageAdapter(context);
			galleryAdapter.setUrls(imageUrls);
			galleryAdapter.setGallery(imageGallery);
			imageGallery.setAdapter(galleryAdapter);
			
			// The gallery starts with position 600 selected rather than 0.
			imageGallery.setSelection(600);
			imageGallery.setSoundEffectsEnabled(false);
			loadingText.setVisibility(View.GONE);
			imageGallery.setVisibility(View.VISIBLE);
		}else{
			imageGallery.setVisibility(View.GONE);
			loadingText.setText("图片加载失败");
			loadingText.setVisibility(View.VISIBLE);
		} 
	}

	
	
	/**
	 * 详情主页首页内容显示
	 */
	private void bindDetailInfo(){
		// 显示图片
		if (softItem.getDesc() != null && !"".equals(softItem.getDesc())) {
			
			// The view's tag is set to the same string the image is loaded for, so the tag records
			// which key the view currently shows.
			ImageLoader.getInstance(context).displayImageAsync(softItem.getDesc(),iconImage);
			this.iconImage.setTag(softItem.getDesc());
		} else {
			// Without an icon URL, a drawable already held by the item is used; otherwise the
			// cached image is looked up by channel.
			if (softItem.getIconDrawable() != null) {
				iconImage.setImageDrawable(softItem.getIconDrawable());
			} else{
				ImageLoader.getInstance(context).showCachedImage(softItem.getChannel(), iconImage);
			}
			iconImage.setTag(softItem.getChannel());
		}
		
		// The official badge is shown only when getNote is non-null, and its image is loaded from
		// that value.
		if (softItem.getNote() != null) {
			officialIcon.setVisibility(View.VISIBLE);
			ImageLoader.getInstance(context).displayImage(
					softItem.getNote(), officialIcon);
		}else{
			officialIcon.setVisibility(View.GONE);
		}
		// 显示名称
		if (softItem.getAppName() != null) {
			nameText.setText(softItem.getAppName());
		}
		// 下载量数据
		if (softItem.getPrice() != null) {
			installCountText.setText(String.format(
					getString(R.string.downloadtext), softItem.getPrice()));
		}
		if (softItem.getSize() != null) {
			sizeText.setText(softItem.getSize());
		}

		// Version, update time and developer fall back to an empty value or a default developer
		// text, so the labels never keep stale text from the layout.
		if (softItem.getUpdateInfo() != null) {
			versionText.setText(String.format(
					getString(R.string.versiontext), softItem.getUpdateInfo()));
		} else {
			versionText.setText(String.format(getString(R.string.versiontext),
					""));
		}

		if (softItem.getCategoryId() != null) {
			updateTimeText.setText(String.format(
					getString(R.string.updatetiemtext), softItem.getCategoryId()));
		} else {
			updateTimeText.setText(String.format(
					getString(R.string.updatetiemtext), ""));
		}

		if (softItem.getPreviewUrl() != null
				&& !"".equals(softItem.getPreviewUrl())) {
			developerText.setText(String.format(
					getString(R.string.authortext), softItem.getPreviewUrl()));
		} else {
			developerText.setText(String.format(getString(R.string.authortext),
					"开放平台"));
		}
		
		// 收费费用数据
		if (softItem.getSignature() != null) {
			feeText.setText(String.format(getString(R.string.feetext),
					softItem.getSignature().equals("0") ? "免费"
							: softItem.getSignature()));
		} else {
			feeText.setText(String.format(getString(R.string.feetext), "免费"));
		}
		
		if (softItem.getCommentCount() != null) {
			commentCountText.setText(String.format(
					context.getString(R.string.comment_number),
					softItem.getCommentCount()));
		} else {
			// With no comment count, the format string receives the integer 0.
			commentCountText.setText(String.format(
					context.getString(R.string.comment_number), 0));
		}
		
		// When screenshots are not yet known, a loading message is shown. bindDetailData calls
		// loadImages again once the detail is in.
		if (softItem.getScreenshots() != null) {
			loadImages();
		} else {
			imageGallery.setVisibility(View.GONE);
			loadingText.setText("正在加载图片...");
			loadingText.setVisibility(View.VISIBLE);
		}
		
		// The keywords fill the introduction first, clamped to two lines. A non-empty detail
		// description replaces them later in bindDetailData.
		if (softItem.getKeywords() != null
				&& !"".equals(softItem.getKeywords())) {
			appInstructionText.setLines(2);
			String softtext = softItem.getKeywords();
			appInstructionText.setText(softtext);
			introduceLayout.setVisibility(View.VISIBLE);// 显示应用介绍
		}
		
		// 记录标签行可用宽度
		commentLayout.post(new Runnable() {
			@Override
			public void run() {
				tagRowMaxWidth = commentLayout.getWidth();
			}
		});
		
	}
	
	/**
	 *  如果有详情数据则显示
	 */
	private void bindDetailData(){
		
		// The value is parsed as an integer and halved for the rating bar, so "7" gives 3.5 stars.
		// Null, empty and "0" leave the rating unchanged.
		if (softItem.getInstallUrl() != null
				&& !"".equals(softItem.getInstallUrl())
				&& !"0".equals(softItem.getInstallUrl())) {
			ratingBar.setRating(Integer.parseInt(softItem.getInstallUrl()) / 2f);
		}
		
		loadImages();
		
		//属性（徽章部分）
		if (detail.getKeywords()!= null &&  detail.getKeywords().size() > 0) {
			attributeLayout.setVisibility(View.VISIBLE);
			for (int i = 0 ;i < detail.getKeywords().size(); i++) {
				String saffix = null ;
				String array[] = detail.getKeywords().get(i).split(",");
				if (array[1].equals("0")) {
					saffix = "<img src=\"2130837675\"/>";
					// currentColor is a shared field, set fresh on each pass just before it is
					// written into the font tags below.
					currentColor= orangeColor;
				} else {
					saffix = "<img src=\"2130837674\"/>";
					currentColor = greenColor;
				}
				// The getter turns the img src into a drawable resource id and scales its bounds
				// by 1.2. A 40 by 40 drawable is drawn at 48 by 48.
				Html.ImageGetter imgGetter = new Html.ImageGetter() {  
            		@Override  
            		public Drawable getDrawable(String source)  
            		{  
            			int id = Integer.parseInt(source); 
            			Drawable d = getResources().getDrawable(id);  
            			d.setBounds(0, 0, (int) (d.getIntrinsicWidth()*1.2), (int) (d.getIntrinsicHeight()*1.2));  
            			return d;  
            		}  
            	};  
            	// Badges and detail lines are appended. Nothing here clears attributeText or
            	// attributeDetailText first.
            	attributeText.append(" ");
				attributeText.append(Html.fromHtml(saffix,imgGetter,null));
				attributeText.append(" ");
				attributeText.append(Html.fromHtml("<font color="+currentColor+">  "+ array[0]+"</font> "));
				
				attributeText.append("   ");
				//新增文字说明部分
				attributeDetailText.append(Html.fromHtml("<font color="+currentColor+"> "+ array[2]+"</font> "));
				// Newlines go only between entries, so the detail text has no trailing blank line.
				if (i!= detail.getKeywords().size()-1) {
					attributeDetailText.append("\n");
				}
			}
		} 
		
		//礼包
		if(detail.getGifts() != null && detail.getGifts().size() > 0)
		{
			// The gift icon starts in the up state and showGifts is set so onResume can reload
			// gifts. loadGifts fills the list on its own thread.
			giftLayout.setVisibility(View.VISIBLE);
			giftToggleIcon.setImageResource(R.drawable.popselector_up);
			showGifts = true;
			loadGifts();
		}
		
		//相关活动
		if (detail.getUrl() != null
				&& !"".equals(detail.getUrl())) {
			// The activity flag icon is shown only when the item's getDownloadCount is "1". The
			// same value selects the prize download label in updateDownloadState.
			if ("1".equals(softItem.getDownloadCount())) {
				activityFlagIcon.setVisibility(View.VISIBLE);
			}
			if (detail.getUrl() != null
					&& !"".equals(detail.getUrl())) {
				activityMemoText.setLines(2);
				String activitytext = detail.getUrl();
				activityMemoText.setText(activitytext);
			}
			activitiesLayout.setVisibility(View.VISIBLE);
		}
		
		if(detail.getStrategies() != null && detail.getStrategies().size() > 0)
		{
			// The adapter gets the full strategy list, and the first entry is saved in
			// strategyItems for the collapsed view.
			strategyLayout.setVisibility(View.VISIBLE);
			strategyToggleIcon.setImageResource(R.drawable.popselector_up);
			strategyAdapter = new StrategyAdapter(this, detail.getStrategies(), strategyListView, softItem, tag);
			strategyListView.setAdapter(strategyAdapter);
			strategyItems.add(detail.getStrategies().get(0));
			setListViewHeight(strategyListView);
		}
		
		// A non-empty detail description overrides the keyword text bindDetailInfo may have placed
		// in the introduction.
		if (detail.getDesc() != null && !"".equals(detail.getDesc())) {
			appInstructionText.setLines(2);
			String softtext = detail.getDesc();
			appInstructionText.setText(softtext);
			introduceLayout.setVisibility(View.VISIBLE);// 显示应用介绍
		}
		
		//判断是否显示推荐区域
		if(detail.getSofts() != null && detail.getSofts().size() != 0){
			adLayout.setVisibility(View.VISIBLE);
			showRecommend();
		}else{
			adLayout.setVisibility(View.GONE);
		}
		
		if (detail.getRemark() != null && !"".equals(detail.getRemark())) {
			tagsContainerLayout.setVisibility(View.VISIBLE);
			loadTags();
		}
		
	}
	
	// 按字母、数字和非ASCII字符之外的字符拆分标签（中文逗号和顿号也作为分隔符）
	private List<String> splitTags(String src) {
		// Characters kept in a token are codes 48 to 59 (digits plus colon and semicolon), A to Z,
		// a to z, and anything above 128 except the full-width comma and the ideographic comma.
		// Every other character ends the token, even an empty one, so "RPG, 动作" yields "RPG", ""
		// and "动作". loadTags skips the empty entries.
		List<String> libs = new ArrayList<String>();

		char[] srcarr = src.toCharArray();
		char c;
		String temp = "";
		for (int i = 0; i < srcarr.length; i++) {
			c = srcarr[i];
			if ((c > 47 && c < 60) || (c > 64 && c < 91) || (c > 96 && c < 123)
					|| (c > 128 && c != 65292 && c != 12289)) {
				temp += String.valueOf(srcarr[i]);
			} else {
				libs.add(temp);
				temp = "";
			}
		}
		// A final token is added only when it is non-empty, so a trailing separator adds nothing
		// extra.
		if (!"".equals(temp)) {
			libs.add(temp);
		}
		return libs;
	}

	/**
	 * Returns null for null or empty input rather than an empty list, and callers test for null.
	 * String.split drops trailing empty fields, so "a.jpg,b.jpg," gives two URLs.
	 */
	private List<String> splitCsv(String src) {
		List<String> libs = null;
		if (src == null || src.length() <= 0) {
			return null;
		}
		libs = new ArrayList<String>();
		
		String s[] = src.split(",");
		if(s != null)
		{
			for(int i = 0; i < s.length; i++)
			{
				libs.add(s[i]);
			}
		}

		return libs;
	}

	/**
	 * Zero until the post in bindDetailInfo reads the comment area's width. Zero makes loadTags
	 * compute a fallback width.
	 */
	int tagRowMaxWidth = 0;

	/**
	 * 加载标签
	 */
	@SuppressWarnings("deprecation")
	public void loadTags() {
		// Lays tags out greedily into horizontal rows. Each tag is measured unconstrained and goes
		// on the current row if the running width plus its width is under the limit. Otherwise a
		// new row starts. The running width adds 20 per tag for spacing.
		List<String> temp = new ArrayList<String>();
		int temptotalwidth = 0;
		int cnt = 0;
		temp = this.splitTags(detail.getRemark());
		
		if (temp.size() <= 0) {
			tagsContainerLayout.setVisibility(View.GONE);
			return;
		}

		// Row 0 is created up front and cnt indexes the current last row, which assumes tagRows
		// was empty when this started.
		tagRows.add(new LinearLayout(context));
		tagRows.get((tagRows.size() - 1)).setOrientation(LinearLayout.HORIZONTAL);
		cnt = 0;
		
		for (int i = 0; i < temp.size(); i++) {
			
			// Empty and single-space tokens produced by consecutive separators are skipped, so
			// they create no blank chips.
			if ("".equals(temp.get(i)) || " ".equals(temp.get(i))) {
				continue;
			}

			TextView category = new TextView(context);
			category.setText("  " +temp.get(i) + "  ");
			category.setTextSize(15f);
			category.setTextColor(context.getResources().getColor(R.color.green)) ;
			category.setGravity(Gravity.CENTER);
			category.setBackgroundResource(R.drawable.black_transparent_background);

			LinearLayout.LayoutParams layoutparams = new  LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutparams.setMargins(0, 0, 10, 13);

			category.setLayoutParams(layoutparams);
			category.setOnClickListener(new CategoryClickListener(temp.get(i)));
			category.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int tempwidth = category.getMeasuredWidth();

			WindowManager wm = this.getWindowManager();
			if (tagRowMaxWidth <= 0) {
				// Integer math applies: a 1080 px display gives 1080 / 13 = 83, times 11 = 913 px.
				tagRowMaxWidth = wm.getDefaultDisplay().getWidth() / 13 * 11;
			}

			// With a limit of 600 and tag widths 250, 250 and 120, the running width goes 270 and
			// then 540. 540 + 120 is not under 600, so the third tag opens row 1 with a running
			// width of 140.
			if (temptotalwidth + tempwidth < tagRowMaxWidth) {
				temptotalwidth += tempwidth + 20;
				tagRows.get(cnt).addView(category);
			} else {
				cnt++;
				tagRows.add(new LinearLayout(context));
				tagRows.get(cnt)
						.setOrientation(LinearLayout.HORIZONTAL);
				temptotalwidth = 0 + tempwidth + 20;
				tagRows.get(cnt).addView(category);
			}

		}
		// Only rows 0 to cnt are added, which are exactly the rows this call created.
		for (int i = 0; i <= cnt; i++) {
			tagsLayout.addView(tagRows.get(i));
		}
	}

	/**
	 * Builds one tappable tile per non-null recommended item. Null entries are skipped, but their
	 * index still counts, so later tiles keep their position in the source list.
	 */
	private void showRecommend() {
		if(detail.getSofts() == null || detail.getSofts().size() ==0){
			return;
		}
		// Clears the shared tagRows list, which bindDetailData relies on before it calls loadTags.
		tagRows.clear();
		int cnt = 0;
		View layout = null;
		
		recommendLayout.removeAllViews();
		
		for (int i = 0; i < detail.getSofts().size(); i++) {
			//避免接口返回的列表为空取值出错
			if(detail.getSofts().get(i) != null ){
				layout = LayoutInflater.from(this).inflate(R.layout.detail_rec_item, null);
				ImageView image = (ImageView) layout.findViewById(R.id.new_soft_icon);
				TextView textView = (TextView) layout.findViewById(R.id.softname);
				//赋值
				if(detail.getSofts().get(i).getDesc() != null){
					image.setTag(detail.getSofts().get(i).getDesc());
					ImageLoader.getInstance(context).displayImageAsync(detail.getSofts().get(i).getDesc(),image);
				}
				if(detail.getSofts().get(i).getAppName() != null){
					textView.setText(detail.getSofts().get(i).getAppName());
				}
				//添加至推荐列表
				final int index = i ;
				// A tap finishes this page and opens a new detail page for the tapped item. The
				// sequenceId is "80800" plus the index, so index 2 sends "808002", and the
				// position is "808".
				layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent intent =new Intent(context,SoftInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("softItem", detail.getSofts().get(index) );
						bundle.putString("sequenceId", "80800" + index );
						bundle.putString("position", "808" );
						intent.putExtras(bundle);
						SoftInfoActivity.this.finish() ;
						context.startActivity(intent);
					}
				});
				recommendLayout.addView(layout, cnt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));				
			}
			
			// cnt tracks the child count so the next tile is inserted after the last one added.
			cnt = recommendLayout.getChildCount();
		}
	}

	
	public void bindViews() {

		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		successLayout = (ScrollView) findViewById(R.id.successlay);
		
		failButton =(TextView) findViewById(R.id.new_fail_btn);
		noNetImage = (ImageView)findViewById(R.id.nonet_img);
		noUpdateTipText = (TextView)findViewById(R.id.noupdatetip);

		titleText = (TextView)findViewById(R.id.title_search_titleTv);
		// The title is set from softItem, so this method needs softItem assigned before it runs.
		titleText.setText(softItem.getAppName());
		iconImage = (ImageView) findViewById(R.id.soft_info_base_icon);
		officialIcon = (ImageView)findViewById(R.id.ic_offical);
		
		installCountText = (TextView) findViewById(R.id.soft_info_base_installcount);
		sizeText = (TextView) findViewById(R.id.soft_info_base_size);
		nameText = (TextView) findViewById(R.id.soft_info_name);
		downloadButton = (Button) findViewById(R.id.soft_info_base_tv_download);
		ratingBar = (RatingBar) findViewById(R.id.comment_star);

		// 属性部分
		attributeLayout = (LinearLayout)findViewById(R.id.ll_attribute);
		attributeText = (TextView) findViewById(R.id.tv_attribute);
		attributeToggleIcon = (ImageView)findViewById(R.id.soft_info_selector_attribute);
		attributeDetailLayout = (LinearLayout)findViewById(R.id.soft_info_detail_attribute);
		attributeDetailText = (TextView)findViewById(R.id.soft_info_detail_attribute_text);
		
		attributeToggleIcon.setOnClickListener(this);
		
		loadingText = (TextView) findViewById(R.id.loading_tv);
		imageGallery  = (Gallery)findViewById(R.id.soft_detail_img_ll);
		
		versionText = (TextView) findViewById(R.id.soft_info_version);
		feeText = (TextView) findViewById(R.id.soft_info_fee);
		updateTimeText = (TextView)findViewById(R.id.soft_info_updatetime);
		developerText = (TextView)findViewById(R.id.soft_info_developer);
		
		//举报层
		reportLayout = (LinearLayout)findViewById(R.id.soft_info_jubao);
		reportLayout.setOnClickListener(this);
		
		// 显示游戏礼包
		giftLayout = (LinearLayout) findViewById(R.id.soft_info_gift);
		giftFlagIcon = (ImageView)findViewById(R.id.soft_info_giftflagimg);
		giftTitleText= (TextView)findViewById(R.id.soft_info_gifttitle);
		giftToggleIcon = (ImageView)findViewById(R.id.soft_info_selector3);
		giftToggleIcon.setOnClickListener(this);
		giftListView = (ListView) findViewById(R.id.gift_list);
		
		//活动区域
		activitiesLayout = (LinearLayout)findViewById(R.id.soft_info_activities);
		activityFlagIcon=(ImageView)findViewById(R.id.soft_info_activityflagimg);
		activityTitleText = (TextView)findViewById(R.id.soft_info_activitytitle);
		activityToggleIcon = (ImageView)findViewById(R.id.soft_info_selector1);
		activityToggleIcon.setOnClickListener(this);
		
		activityDetailLayout = (LinearLayout)findViewById(R.id.soft_info_activitydetail);
		activityMemoText = (TextView)findViewById(R.id.soft_info_actmemo);

		// 攻略部分
		strategyLayout = (LinearLayout)findViewById(R.id.ll_strategy);
		strategyToggleIcon = (ImageView)findViewById(R.id.soft_info_selector4);
		strategyToggleIcon.setOnClickListener(this);
		strategyListView = (ListView)findViewById(R.id.strategy_list);
		
		//聊已单款
		talkLayout = (LinearLayout)findViewById(R.id.ll_talk);
		talkLookAllText = (TextView)findViewById(R.id.tv_talk_look_all);
		talkText1 = (TextView)findViewById(R.id.tv_talk_context01);
		talkText2 = (TextView)findViewById(R.id.tv_talk_context02);
		talkText3 = (TextView)findViewById(R.id.tv_talk_context03);
		talkLookAllText.setOnClickListener(this);
		
		introduceLayout = (LinearLayout)findViewById(R.id.ll_introduce);
		introduceToggleIcon = (ImageView)findViewById(R.id.soft_info_selector2);
		introduceToggleIcon.setOnClickListener(this);
		
		appInstructionLayout = (LinearLayout) findViewById(R.id.soft_info_appinstr);
		appInstructionText = (TextView) findViewById(R.id.soft_info_appinstrtext);
		
		tagsContainerLayout = (LinearLayout) findViewById(R.id.ll_tags);
		tagsLayout = (LinearLayout)findViewById(R.id.soft_info_tags);
		
		adLayout = (LinearLayout)findViewById(R.id.ll_soft_ad);
		recommendLayout = (LinearLayout) findViewById(R.id.detailrecll);
		
		//评论部分的布局
		commentLayout = (LinearLayout)findViewById(R.id.ll_comment);
		commentCountText = (TextView)findViewById(R.id.tv_comment_number);
		commentLookAllText = (TextView)findViewById(R.id.tv_comment_look_all);
		commentListView = (ListView)findViewById(R.id.comment_list);
		commentAfterInstallButton= (Button)findViewById(R.id.tv_comment_after_install);
		commentLookAllText.setOnClickListener(this);
		commentAfterInstallButton.setOnClickListener(this);

		favoriteButton = (ImageButton) findViewById(R.id.shoucang); // 收藏
		shareButton = (ImageButton)findViewById(R.id.share_btn);
		downloadProgress = (ProgressBar)findViewById(R.id.new_download_progress);
		progressButtonText = (TextView)findViewById(R.id.new_pog_btn);
		// This listener is replaced a few lines below by downloadClickListener, so taps on the
		// progress text go to the download listener and not to onClick.
		progressButtonText.setOnClickListener(this);
		progressButtonText.setTag(softItem);
		favoriteButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		// The same listener drives both download views. updateDownloadState rebuilds it on every
		// state change so it sees the item's updated score.
		downloadClickListener = new DownloadClickListener(context,
				softItem, "", "2");

		progressButtonText.setOnClickListener(downloadClickListener);
		downloadButton.setOnClickListener(downloadClickListener);
        
		// The comment button offers the after-install prompt unless SoftCache's item map already
		// holds the channel. In that case it offers the own-comment text. State "6" in
		// updateDownloadState switches it the same way.
		if (!SoftCache.getInstance(MyApp.getInstance()).getSoftItems().containsKey(softItem.getChannel())) {
			commentAfterInstallButton.setText("");
			commentAfterInstallButton.append(" ");
			String latinCa = "<u><i>"	+ getString(R.string.after_install_comment) + "</i></u>";
			commentAfterInstallButton.append(Html.fromHtml(latinCa));
		} else {
			commentAfterInstallButton.setText("");
			commentAfterInstallButton.append(" ");
			String latinCa = "<u><i>" + getString(R.string.i_comment)+ "</i></u>";
			commentAfterInstallButton.append(Html.fromHtml(latinCa));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.soft_info_selector_attribute://属性
			// The toggle works only after the detail has loaded with keywords. It flips the
			// chevron and shows or hides the badge detail lines.
			if (detail != null
					&& (detail.getKeywords() != null && !""
							.equals(detail.getKeywords()))) {
				if (attributeExpanded) {
					attributeToggleIcon.setImageResource(R.drawable.pop_selector);
					attributeDetailLayout.setVisibility(View.GONE);
					attributeExpanded = false;
				} else {
					attributeToggleIcon.setImageResource(R.drawable.popselector_up);
					attributeDetailLayout.setVisibility(View.VISIBLE);
					attributeExpanded = true;
				}
			}
			break;
		case R.id.soft_info_jubao:
			showReportDialog();
			break;
		case R.id.soft_info_selector1://活动信息
			// The activity toggle uses the up icon when collapsing back to two lines and the down
			// icon when expanding to full text. This is the reverse of the introduction and
			// attribute toggles.
			if (detail != null
					&& (detail.getUrl() != null && !"".equals(detail.getUrl()))) {
				if (activityExpanded) {
					activityToggleIcon
							.setImageResource(R.drawable.popselector_up);
					activityMemoText.setLines(2);
					appInstructionText.setEllipsize(TextUtils.TruncateAt.END);
					String activitytext = detail.getUrl();
					activityMemoText.setText(activitytext);
					activityExpanded = false;
				} else {
					activityToggleIcon
							.setImageResource(R.drawable.pop_selector);
					activityMemoText.setSingleLine(false);
					appInstructionText.setEllipsize(null);
					String softtext = detail.getUrl();
					activityMemoText.setText(softtext);
					activityExpanded = true;
				}
			}
			break;
		case R.id.soft_info_selector2:
			// Collapsing restores two lines with an end ellipsis, and expanding removes the
			// ellipsis and the single-line limit. Both branches reset the text from the detail
			// description.
			if (detail != null && detail.getDesc() != null && !"".equals(detail.getDesc())) {
				if (introduceExpanded) {
					introduceToggleIcon.setImageResource(R.drawable.pop_selector);
					appInstructionText.setLines(2);
					appInstructionText.setEllipsize(TextUtils.TruncateAt.END);
					String softtext = detail.getDesc();
					appInstructionText.setText(softtext);
					introduceExpanded = false;
				} else {
					this.introduceToggleIcon.setImageResource(R.drawable.popselector_up);
					appInstructionText.setEllipsize(null);
					appInstructionText.setSingleLine(false);
					String softtext = detail.getDesc();
					appInstructionText.setText(softtext);
					introduceExpanded = true;
				}
			}
			break;
		case R.id.soft_info_selector3://礼包
			// The gift list starts with the full list after loadGifts. A tap with giftExpanded
			// false swaps in the one-item selectedGifts and sets the flag. The next tap restores
			// the full list. The height is recomputed each time.
			if (detail != null && giftAdapter != null && detail.getGifts() != null && detail.getGifts().size() > 0) {
				if (giftExpanded) {
					giftToggleIcon.setImageResource(R.drawable.popselector_up);
					giftAdapter.setGifts(gifts);
					setListViewHeight(giftListView);
					giftExpanded = false;
				} else {
					giftToggleIcon.setImageResource(R.drawable.pop_selector);
					giftAdapter.setGifts(selectedGifts);
					setListViewHeight(giftListView);
					giftExpanded = true;
				}
			}
			break;
		case R.id.share_btn:
			share();
			break;
		case R.id.shoucang:// 收藏
			this.toggleFavorite();
			break;
		case R.id.tv_comment_look_all://查看所有评论
			// Opens the full comment list for this item with position "3".
			Intent i = new Intent(context,SoftCommentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("softItem", softItem);
			bundle.putString("position", "3");
			i.putExtras(bundle);
			this.startActivity(i);
			break;
        case R.id.tv_comment_after_install://安装后评论
        	// Commenting needs the channel to be present in SoftCache and a stored user with a
        	// non-empty id. Otherwise the user is sent to login or told to install first.
        	if(SoftCache.getInstance(MyApp.getInstance()).getSoftItems().containsKey(softItem.getChannel())){
				currentUser = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
				if(null != currentUser && (null != currentUser.getUserId() && !"".equals(currentUser.getUserId()))){
					i = new Intent(context,MyCommentActivity.class);
					bundle = new Bundle();
					bundle.putParcelable("softItem", softItem);
					i.putExtras(bundle);
					this.startActivity(i);
				}else{
					AppUtils.showToast(this,"请先进行登录");
					i = new Intent(context,LoginActivity.class);
	    	        this.startActivity(i);
				}
			}else{
				AppUtils.showToast(context,"请先安装该应用后评论");
			}
            break;
        //查看所有攻略
		case R.id.soft_info_selector4:
			// Same pattern as the gift toggle: the first tap shows only the saved first strategy,
			// and the next restores the full detail list.
			if (detail != null && detail.getStrategies() != null && detail.getStrategies().size() > 0) {
				if (strategyExpanded) {
					strategyToggleIcon.setImageResource(R.drawable.popselector_up);
					strategyAdapter.setStrategies(detail.getStrategies());
					setListViewHeight(strategyListView);
					strategyExpanded = false;
				} else {
					strategyToggleIcon.setImageResource(R.drawable.pop_selector);
					strategyAdapter.setStrategies(strategyItems);
					setListViewHeight(strategyListView);
					strategyExpanded = true;
				}
			}
			break;
        // These labels live in the report dialog. showReportDialog routes their clicks here, and
        // each one flips its matching checkbox so the whole row is tappable.
        case R.id.comm_tv1:
        	pushCheckBox1.setChecked(pushCheckBox1.isChecked()?false:true);
        	break;
        case R.id.comm_tv2:
        	pushCheckBox2.setChecked(pushCheckBox2.isChecked()?false:true);
        	break;
        case R.id.comm_tv3:
        	pushCheckBox3.setChecked(pushCheckBox3.isChecked()?false:true);
        	break;
        case R.id.comm_tv4:
        	pushCheckBox4.setChecked(pushCheckBox4.isChecked()?false:true);
        	break;
        case R.id.comm_tv5:
        	pushCheckBox5.setChecked(pushCheckBox5.isChecked()?false:true);
        	break;
        case R.id.comm_tv6:
        	pushCheckBox6.setChecked(pushCheckBox6.isChecked()?false:true);
        	break;
		default:
			break;
		}
	}

	/**
	 * 显示评论列表
	 */
	public void loadComments() {
		// Without a count, the plain comment heading is shown instead of the formatted count.
		if (softItem.getCommentCount() != null) {
			commentCountText.setText(String.format(
					context.getString(R.string.comment_number),
					softItem.getCommentCount()));
		} else {
			commentCountText.setText(context.getString(R.string.commenttext));
		}
		// A new adapter is created on each call. loadCommentsAsync reuses an existing one instead.
		commentAdapter = new CommentAdapter(context, comments, commentListView, softItem, tag);
		commentListView.setAdapter(commentAdapter);
		setListViewHeight(commentListView);
	}

	public List<ItemCache> fetchComments() {
		List<ItemCache> tempComments;
		// Passes 0 and 3 to getComments. Any exception is logged and an empty list is returned, so
		// callers only have to handle null or empty.
		try {
			MarketApi.getInstance(context);
			tempComments = MarketApi.getComments(context,
					softItem, 0, 3);
			
		} catch (Exception e) {
			FileManager.logException(tag + "_getListData_151 line", e);
			tempComments = new ArrayList<ItemCache>();
		}
		return tempComments;
	}

	/**
	 * Shows a bottom dialog listing the item's related items, with a close icon that cancels it.
	 */
	public void showOpenAppDialog(SoftItem item) {
		final Dialog dialog = new Dialog(this, R.style.my_dialog);
		View sureLayout = LayoutInflater.from(this).inflate(
				R.layout.ebook_opentip, null);
		dialog.setContentView(sureLayout);
		
		ImageView i = (ImageView)sureLayout.findViewById(R.id.close_iv);
		i.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   if (dialog != null) {
				   dialog.cancel();
				}
			}
		});
		
		
		ListView list = (ListView) sureLayout
		           .findViewById(R.id.openapp_lv);
		SoftAdapter2 adapter = new SoftAdapter2(item.getRelatedItems(), this, dialog);
		list.setAdapter(adapter);

        
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The height is 43 dp plus 80 dp per related item, converted to pixels. At density 2 with
		// three items that is 2 × 283 = 566 px. The layout is applied after show, which is when
		// the dialog window is set up.
		int height =  (int) (dm.density*(43+80*item.getRelatedItems().size()));
		dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, height);
	}

	/**
	 * 重设高度
	 * 
	 * @param listView
	 */
	public void setListViewHeight(ListView listView) {
		// Sizes the list to show every row at once. Each row is built and measured with
		// unspecified specs, the heights are summed, and a divider height is added per gap. Three
		// 100 px rows with 2 px dividers give 304 px.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		/* 获取listView的布局参数 */
		android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
		/*
		 * listView.getDividerHeight()获取子项间分隔符占用的高度
		 * params.height最后得到整个ListView完整显示需要的高度
		 */
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		/* 给listView设置布局参数 */
		listView.setLayoutParams(params);
	}
  
	/**
	 * Colors written into the badge font tags. bindDetailData picks one per badge through
	 * currentColor.
	 */
	String greenColor = "#44962b"; //绿色
	String orangeColor = "#ff5a00";//橙色
	String currentColor ;
	
	public void showReportDialog() {
		
		// The reason string is reset on every open, so reasons from a previous report are not sent
		// again.
		reportReason = "";
		
		final Dialog dialog = new Dialog(context,R.style.dialog);

		pushDialogView = LayoutInflater.from(context).inflate(
				R.layout.more_receive_push, null);
		//勾选框
		pushCheckBox1 =(CheckBox) pushDialogView.findViewById(R.id.comm_cb1);
		pushCheckBox2 =(CheckBox) pushDialogView.findViewById(R.id.comm_cb2);
		pushCheckBox3 =(CheckBox) pushDialogView.findViewById(R.id.comm_cb3);
		pushCheckBox4 =(CheckBox) pushDialogView.findViewById(R.id.comm_cb4);
		pushCheckBox5 =(CheckBox) pushDialogView.findViewById(R.id.comm_cb5);
		pushCheckBox6 =(CheckBox) pushDialogView.findViewById(R.id.comm_cb6);
		
		pushLabel1 = (TextView) pushDialogView.findViewById(R.id.comm_tv1);
		pushLabel1.setOnClickListener(this);
		pushLabel2 = (TextView) pushDialogView.findViewById(R.id.comm_tv2);
		pushLabel2.setOnClickListener(this);
		pushLabel3 = (TextView) pushDialogView.findViewById(R.id.comm_tv3);
		pushLabel3.setOnClickListener(this);
		pushLabel4 = (TextView) pushDialogView.findViewById(R.id.comm_tv4);
		pushLabel4.setOnClickListener(this);
		pushLabel5 = (TextView) pushDialogView.findViewById(R.id.comm_tv5);
		pushLabel5.setOnClickListener(this);
		pushLabel6 = (TextView) pushDialogView.findViewById(R.id.comm_tv6);
		pushLabel6.setOnClickListener(this);
		
			
		cancelButton = (Button) pushDialogView
				.findViewById(R.id.btn_cancel);
		sureButton = (Button) pushDialogView.findViewById(R.id.btn_sure);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(pushDialogView);	
		
		dialog.show();
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reasons are appended in box order, each followed by a comma. With nothing
				// checked, a toast is shown and the dialog stays open.
				if (pushCheckBox1.isChecked()) {
					reportReason = reportReason + "1,";
				}
				if (pushCheckBox2.isChecked()) {
					reportReason = reportReason + "2,";
				}
				if (pushCheckBox3.isChecked()) {
					reportReason = reportReason + "3,";
				}
				if (pushCheckBox4.isChecked()) {
					reportReason = reportReason + "4,";
				}
				if (pushCheckBox5.isChecked()) {
					reportReason = reportReason + "5,";
				}
				if (pushCheckBox6.isChecked()) {
					reportReason = reportReason + "6,";
				}
				if ("".equals(reportReason)) {
					AppUtils.showToast(context, "请勾选举报项");
					return;
				}
				//举报操作
				dialog.dismiss();
				// The report runs on the app executor with softIdStr, the reason string and
				// softKey.
				MyApp.getInstance().executor.execute(new Runnable() {
					public void run() {
						try {
							Map<String, String> result = null;
							result = MarketApi.getInstance(context).reportSoft(
									context, softIdStr, reportReason,softKey);
							// The server result's "ret" value is checked by its last character.
							// The "desc" text, when present, replaces the default toast.
							if (result.get("ret").endsWith("1")) {
								AppUtils.showToast(
										context,
										(result.get("desc") == null) ? "已举报" : result.get("desc"));
							} else {
								AppUtils.showToast(
										context,
										(result.get("desc") == null) ? "操作失败" : result.get("desc"));
							}
						} catch (Exception e) {
							// On an exception, the toast text depends on whether the network is
							// available. The message is also written to the log file.
							if(!NetworkUtil.isNetworkAvailable(context))
							{
								AppUtils.showToast(context, "网络连接失败");
							}else{
								AppUtils.showToast(context,"操作异常");
							}
							e.printStackTrace();
							FileManager.writeLog(tag + "_jubao_503", e.getMessage());
						}
					}
				});
			}
          
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				return;
			}
		});
	}
	
	public void checkDownloadState() {

		// assignStatus runs first, and getSource is then read as the starting state code.
		downloadManager.assignStatus(softItem);

		String downloadState = softItem.getSource();
		DownloadTask2 task = null ;
		// For the updatable code "9", a cached task's status wins unless that status is "6". For
		// any other code, any cached task's status wins.
		if ("9".equals(downloadState)) {
			task = downloadManager.getCachedTask(softItem.getVersion());
			if(task != null)
			{
				if (!"6".equals(task.getStatus()))
				{
					downloadState = task.getStatus();
				}
			}
		} else {
			task = downloadManager.getCachedTask(softItem.getVersion());
			if(task != null)
			downloadState = task.getStatus();
		}
		
		/**
		 * 判断程序重启时,任务状态有误
		 * */
		if (("3".equals(downloadState) || "2"
				.equals(downloadState))&&!DownloadManager.getInstance(context).isDownloading(softItem.getVersion())) {
			task.setStatus("1");
			softItem.setScore("1");
			downloadState = "1";
			
			task.setErrorCode(0);
			DownloadManager.getInstance(context).onDownloadFailed(task, "",false);
		}

		// Installing ("10") is shown as ready to install ("5") unless SoftCache reports the id as
		// an extra id.
		if ("10".equals(downloadState)
				&& !SoftCache.getInstance(context).isExtraId(softItem.getVersion())) {
			softItem.setScore("5");
			downloadState = "5";
		}

		// The second argument is the task's errorCode, which updateDownloadState uses as a
		// percentage. Without a task, it passes 100.
		this.updateDownloadState(downloadState,task == null?100:task.getErrorCode());
	}
	
	DownloadClickListener downloadClickListener = null;
	
	/**
	 * 收藏按钮的状态：0 收藏，1 可暂停，2 可继续
	 */
	private int downloadState = 0;
	
	/**
	 * Runs on the main handler. It records the state as the item's score, rebuilds the download
	 * listener, and maps the code to labels, progress and the downloadState mode. For modes 1 and
	 * 2, the favorite and share buttons show play or pause icons and act as pause or resume and
	 * cancel controls.
	 */
	public void updateDownloadState(final String state ,final int errorCode) {
		
		MyApp.getInstance();
		MyApp.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Logger.logDebug("sigb","通知了:"+state);
				softItem.setScore(state);
				
				downloadClickListener = new DownloadClickListener(context,
						softItem, "", "2");
				progressButtonText.setOnClickListener(downloadClickListener);
				downloadButton.setOnClickListener(downloadClickListener);

				// Waiting keeps mode 1 but hides both buttons, so pause and cancel are not offered
				// until downloading starts.
				if ("2".equals(state)) {
					/**
					 * 等待状态,按钮可以切换为暂停状态
					 * */
					downloadState = 1;
					favoriteButton.setVisibility(View.INVISIBLE);
					shareButton.setVisibility(View.INVISIBLE);
					favoriteButton.setImageResource(R.drawable.fm_pause_normal);
					shareButton.setImageResource(R.drawable.fm_pause_down);
					downloadProgress.setProgress(errorCode);
					downloadProgress.setSecondaryProgress(0);
					progressButtonText.setText("等待");
					downloadButton.setText("等待");
				}else if ("3".equals(state)) {
					/**
					 * 下载状态,按钮可以切换为暂停状态
					 * */
					downloadState = 1;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(R.drawable.fm_pause_normal);
					shareButton.setImageResource(R.drawable.fm_pause_down);
					// While downloading, errorCode is the percentage, so 42 shows primary progress
					// 42 and the text "42%".
					downloadProgress.setProgress(errorCode);
					downloadProgress.setSecondaryProgress(0);
					progressButtonText.setText(errorCode+ "%");
					downloadButton.setText("暂停");
				} else if ("4".equals(state)) {
					/***
					 * 暂停状态，切换按钮可以继续下载
					 */
					downloadState = 2;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(R.drawable.fm_play_normal);
					shareButton.setImageResource(R.drawable.fm_pause_down);
					// Paused and retry show the last percentage as secondary progress with primary
					// 0. A pause at 42 keeps a faint bar at 42.
					downloadProgress.setProgress(0);
					downloadProgress.setSecondaryProgress(errorCode);
					progressButtonText.setText("继续");
					downloadButton.setText("继续");
				} else if ("1".equals(state)) {
					/**
					 * 失败状态，切换按钮可以继续下载
					 */
					downloadState = 2;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(R.drawable.fm_play_normal);
					shareButton.setImageResource(R.drawable.fm_pause_down);
					downloadProgress.setProgress(0);
					downloadProgress.setSecondaryProgress(errorCode);
					progressButtonText.setText("重试");
					downloadButton.setText("重试");
				} else if ("5".equals(state)) {
					/**
					 * 待安装状态
					 */
					downloadState = 0;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(isFavorite ? R.drawable.shoucang_t
							: R.drawable.shoucang_f);
					shareButton.setImageResource(R.drawable.sharebtn);
					downloadProgress.setProgress(100);
					downloadProgress.setSecondaryProgress(0);
					progressButtonText.setText("安装");
					downloadButton.setText("安装");
				} else if ("9".equals(state)) {
					/**
					 * 可更新状态
					 */
					downloadState = 0;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(isFavorite ? R.drawable.shoucang_t
					 : R.drawable.shoucang_f);
					 shareButton.setImageResource(R.drawable.sharebtn);
					downloadProgress.setProgress(100);
					downloadProgress.setSecondaryProgress(0);
					progressButtonText.setText("更新");
					downloadButton.setText("更新");
				} else if ("10".equals(state)) {
					/**
					 * 安装中状态
					 */
					downloadState = 0;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(isFavorite ? R.drawable.shoucang_t
							: R.drawable.shoucang_f);
					shareButton.setImageResource(R.drawable.sharebtn);
					downloadProgress.setProgress(100);
					downloadProgress.setSecondaryProgress(0);
					progressButtonText.setText("安装中");
					downloadButton.setText("安装中");
				} else if ("6".equals(state)) {
					/**
					 * 已安装状态
					 */
					downloadState = 0;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(isFavorite ? R.drawable.shoucang_t
							: R.drawable.shoucang_f);
					shareButton.setImageResource(R.drawable.sharebtn);//分享
					// The installed state also switches the comment button to the own-comment
					// text, matching the check in bindViews.
					commentAfterInstallButton.setText("");
					commentAfterInstallButton.append(" ");
					String latinCa = "<u><i>" + context.getString(R.string.i_comment) + "</i></u>";
					commentAfterInstallButton.append(Html.fromHtml(latinCa));
					downloadProgress.setProgress(100);
					downloadProgress.setSecondaryProgress(0);
					progressButtonText.setText("打开");
					downloadButton.setText("打开");
					if (isReadable) {
						progressButtonText.setText("阅读");
						downloadButton.setText("阅读");
					}
				} else if ("7".equals(state)) {
					/**
					 * 失败状态
					 */
					downloadState = 2;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(R.drawable.fm_play_normal);
					shareButton.setImageResource(R.drawable.fm_pause_down);
					downloadProgress.setProgress(0);
					downloadProgress.setSecondaryProgress(0);
					progressButtonText.setText("失败");
					downloadButton.setText("失败");
				} else {
					/**
					 * 正常状态
					 */
					downloadState = 0;
					favoriteButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
					favoriteButton.setImageResource(isFavorite ? R.drawable.shoucang_t
							: R.drawable.shoucang_f);
					shareButton.setImageResource(R.drawable.sharebtn);
					downloadProgress.setProgress(100);
					downloadProgress.setSecondaryProgress(0);
					// With a non-empty file path, the default state shows the update label.
					// Otherwise a getDownloadCount of "1" selects the prize download label.
					// isReadable overrides both.
					if (softItem.getFilePath() != null
							&& !"".equals(softItem.getFilePath())) {
						progressButtonText.setText("更新");
						downloadButton.setText("更新");
					} else {
						if ("1".equals(softItem.getDownloadCount())) {
							progressButtonText.setText("有奖下载");
							downloadButton.setText("有奖下载");
						} else {
							progressButtonText.setText("下载");
							downloadButton.setText("下载");
						}

					}
					if (isReadable) 
					{
						progressButtonText.setText("阅读");
						downloadButton.setText("阅读");
					}

				}
			}

		});

	}
	
	public void toggleFavorite() {
		// The favorite button has three roles chosen by downloadState: 0 toggles the favorite, 1
		// pauses and 2 resumes. Pausing and resuming set downloadState to -2, which matches no
		// case, so taps are ignored until the next updateDownloadState sets a real mode.
		switch (downloadState) {
		case 0:
			// The button is disabled while the request runs so a second tap cannot send a
			// duplicate add or delete.
			favoriteButton.setClickable(false);
			new Thread() {
				public void run() {
					String reponseStr = "";
					List<SoftItem> list = new ArrayList<SoftItem>();
					list.add(softItem);
					try {
						 currentUser = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
						// 收藏的业务逻辑
						if(null != currentUser && (null != currentUser.getUserId()  && !"".equals(currentUser.getUserId()))){
							if (!isFavorite) {
								MarketApi.getInstance(SoftInfoActivity.this);
								reponseStr = MarketApi.addFavorite(SoftInfoActivity.this, softItem );
							} else {
								MarketApi.getInstance(SoftInfoActivity.this);
								reponseStr = MarketApi.deleteFavorites(SoftInfoActivity.this, list);
							}
							// A response starting with "1" counts as success, and the text after
							// its first two characters is the message. "1:ok" flips isFavorite and
							// toasts "ok"; "1:" toasts the default success text. A response
							// shorter than two characters throws in substring and ends in the
							// catch, which shows the failure toast.
							if (reponseStr.startsWith("1")) {
								if (!isFavorite) {
									// Only adding a favorite reports task "4".
									AppUtils.uploadTaskAsync(context, "4", "1", "" ,"");
								}
								isFavorite = !isFavorite;
								reponseStr = reponseStr.substring(2);
												
								MyApp.getInstance() ;
								MyApp.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										favoriteButton.setImageResource(isFavorite ? R.drawable.shoucang_t
												: R.drawable.shoucang_f);
									}
								});
								
								AppUtils.showToast(SoftInfoActivity.this,
										(reponseStr.equals("")) ? "操作成功" : reponseStr);
							} else {
								if (reponseStr.substring(2) != null) {
									reponseStr = reponseStr.substring(2);
									AppUtils.showToast(SoftInfoActivity.this,
											(reponseStr.equals("")) ? "操作失败"
													: reponseStr);
								}
							}
						}else{
							//收藏列表必须先进行登录
							favoriteButton.setClickable(true);
							AppUtils.showToast(SoftInfoActivity.this,"请先进行登录");
							Intent i = new Intent(context,LoginActivity.class);
			    	        SoftInfoActivity.this.startActivity(i);
						}
						
					} catch (Exception e) {
						AppUtils.showToast(SoftInfoActivity.this, "操作失败");
						e.printStackTrace();
						FileManager.writeLog(tag + "_161", e.getMessage());
					}
					favoriteButton.setClickable(true);
				}
			}.start();
			break;
		case 1:

			// Both buttons hide until the resulting state change arrives through
			// onDownloadStateChanged.
			downloadState = -2;
			favoriteButton.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			favoriteButton.setImageResource(R.drawable.fm_play_normal);
			DownloadManager.getInstance(context).pauseDownload(softItem.getVersion());

			break;
		case 2:

			downloadState = -2;
			favoriteButton.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			favoriteButton.setImageResource(R.drawable.fm_pause_normal);
			// The cached task is fetched by getVersion only if initWaitDialog did not already find
			// one.
			if (downloadInfo == null) {
				downloadInfo = downloadManager.getCachedTask(softItem.getVersion());
			}
			DownloadManager.getInstance(context).restartDownload(downloadInfo, sequenceId);

			break;
		default:
			break;
		}
	}
	AlertDialog deleteDialog = null;

	public void share() {
		
		// In mode 0, the button shares. In the download modes, it becomes a cancel action behind a
		// confirmation.
		if (downloadState == 0) {
			Logger.logDebug("--分享--");
			new ShareDialog(softItem);
		} else {
			deleteDialog = new AlertDialog.Builder(context).setMessage(
					MyApp.getInstance().getResources()
							.getString(R.string.delete_download_app))
					.setPositiveButton(
							MyApp.getInstance().getResources()
									.getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton)

								{
									dialog.dismiss();
									MyApp.getInstance();
									// On confirm, the download is cancelled through
									// DownloadManager with true, and the score is reset to "0".
									MyApp.mainHandler.post(new Runnable() {

										@Override
										public void run() {
											if (downloadInfo == null) {
												downloadInfo = downloadManager.getCachedTask(softItem.getVersion());
											}
											DownloadManager.getInstance(context).cancelDownload(downloadInfo,true);
											softItem.setScore("0");
											
										}

									});
								}

							})
					.setNegativeButton(
							MyApp.getInstance().getResources()
									.getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton)

								{
								}
							}).create();
			deleteDialog.show();

		}
	}

	public void onDownloadStateChanged(String state, String softKey,int errorCode) {
		// The && binds tighter than ||, so the update applies when the key equals softIdStr or
		// when it equals the item's channel. The parameter shadows the softKey field.
		if (softKey != null && softIdStr != null && softKey.equals(softIdStr) || softItem != null && softItem.getChannel() != null &&softItem.getChannel().equals(softKey)) {
			// Reaching ready-to-install closes any open cancel dialog, so the user cannot cancel a
			// finished download.
			if ("5".equals(state)) {
				if (deleteDialog != null) {
					deleteDialog.dismiss();
				}				
			} 
			this.updateDownloadState(state , errorCode);
		}
	}

	public void checkFavorite() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Scans the server favorite list for an entry whose getVersion matches and copies
				// this item's getSource into its score. A match sets isFavorite true. No match
				// leaves it unchanged, and only an exception resets it to false.
				try {
					String score = softItem.getSource();
					List<SoftItem> items = MarketApi.getInstance(context).getFavoriteList(context);
					for (SoftItem item : items) {
						if (String.valueOf(item.getVersion()).equals(softItem.getVersion())) {
							item.setScore(score);
							isFavorite = true;
						}
					}
				} catch (Exception e) {
					isFavorite = false;
				}
				MyApp.getInstance();
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// The icon is updated only in mode 0, so a favorite reply cannot overwrite
						// the pause or play icons during a download.
						if (downloadState == 0) {
							favoriteButton.setImageResource(isFavorite ? R.drawable.shoucang_t
									: R.drawable.shoucang_f);
						}

					}

				});

			}

		}).start();

	}

	/**
	 * 重新加载评论
	 */
	public void loadCommentsAsync() {
		// Unlike loadComments, this reuses an existing adapter and makes the list visible again
		// when comments return. The comment area is shown in both cases.
		new Thread() {
			public void run() {
				comments = fetchComments();
				MyApp.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if ((comments == null) || (comments.size() == 0)) {
							commentListView.setVisibility(View.GONE);
						} else {
							commentListView.setVisibility(View.VISIBLE);
							if (softItem.getCommentCount() != null) {
								commentCountText.setText(String.format(
										context.getString(R.string.comment_number),
										softItem.getCommentCount()));
							} else {
								commentCountText
										.setText(context
												.getString(R.string.commenttext));
							}
							if (commentAdapter == null) {
								commentAdapter = new CommentAdapter(
										context, comments, commentListView,
										softItem, tag);
								commentAdapter.setComments(comments);
								commentListView.setAdapter(commentAdapter);
							}else {
								commentAdapter.setComments(comments);
								commentAdapter.notifyDataSetChanged();
							}
							setListViewHeight(commentListView);
						}
						commentLayout.setVisibility(View.VISIBLE);
					}

				});
				
				
			}
		}.start();

	}

	/**
	 * 分享回调成功
	 */
	public void reportShareSuccess() {
		// Reports task "6" on the app executor. onResume triggers it when DownloadManager's active
		// flag is set and then clears the flag.
		Logger.logDebug("test","share success");
		MyApp.getInstance().executor.execute(new Runnable() {
			public void run() {
				try {
					AppUtils.uploadTaskAsync(context, "6", "1", "" ,"");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	@Override
	public void onDestroy() {
		if (!this.isRestarting) {
			this.notifier.unregister(tag);// 取消注册activity对象;
		}
		this.isRestarting = false;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Clears the activity that onResume set on DownloadManager.
		DownloadManager.getInstance(context).clearSoftInfoActivity();
		super.onPause();
	}
	

	@Override
	public void onResume() {
		
		// Registers this page with DownloadManager for the foreground period, and clears the
		// active flag once the share report is sent.
		DownloadManager.getInstance(context).setSoftInfoActivity(this);
		
		if (DownloadManager.getInstance(context).getActiveFlag()) {
			reportShareSuccess();
			DownloadManager.getInstance(context).setActiveFlag(false);
		}
		
		if (softItem == null) {
			FileManager.writeLog(tag, "softitem is null");
			this.finish();
		}
		// Download state is rechecked on every resume, so labels catch up with changes made while
		// the page was in the background.
		checkDownloadState();
		// networkReady is cleared in onCreate and after each reload here, so gifts, favorite state
		// and comments reload only once per time it is set.
		if (MyApp.getInstance().networkReady) {
			if (showGifts) 
			{
				loadGifts();
			}
			checkFavorite();
			loadCommentsAsync();
			MyApp.getInstance().networkReady = false;
		}
		super.onResume();

	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// isRestarting keeps this instance's onDestroy from unregistering the tag. The page is
		// replaced by a fresh instance carrying the item, sequenceId, share flag and position; no
		// other extras are forwarded.
		this.isRestarting = true;
		softItem = (SoftItem) intent.getParcelableExtra("softItem");
		softIdStr = softItem.getVersion();
		position = intent.getStringExtra("position");
		shareFlag = intent.getStringExtra("share");
		sequenceId = intent.getStringExtra("sequenceId");
		this.finish();
		MyApp.getInstance().networkReady = false;
		Intent newIntent = new Intent(this, SoftInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("softItem", softItem);
		bundle.putString("sequenceId", sequenceId);
		bundle.putString("share", shareFlag);
		bundle.putString("position", position);
		newIntent.putExtras(bundle);
		this.startActivity(newIntent);
	}

	/**
	 * Opens the category list for one tag, passing the tag text as both the category name and the
	 * title with the list type "SOFTINFO".
	 */
	private class CategoryClickListener implements View.OnClickListener {

		String category;

		public CategoryClickListener(String category) {
			super();
			this.category = category;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, AdSoftListActivity.class);
			Bundle b = new Bundle();
			b.putString("listtype", "SOFTINFO");
			b.putString("cateName", category);
			b.putString("titleName", category);
			intent.putExtras(b);
			SoftInfoActivity.this.startActivity(intent);
		}

	}
}
