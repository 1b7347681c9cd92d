/*
 * Talks to the app store's HTTP back end. Each request method starts from buildDeviceParams, adds
 * its own fields and posts them through requestFromNetwork under an action name. Static helpers
 * such as parseSoftItem, parseItem and parseAdItem then turn the JSON reply into model objects.
 * requestFromNetwork swaps the stored base host for a fixed user, union or download address,
 * picked by path segment, and returns null when offline or on ApiException. fetchOrCache and
 * fetchWithCache keep the last reply in PreferenceHelper under a key built from the action and
 * paging arguments. fetchWithCache also refreshes in the background and pushes new module or find
 * data to the screen registered through the set/clear pairs. checkVersion stores server settings
 * and update metadata in preferences, and the update methods read those keys back to start or
 * resume a ranged APK download whose progress goes to the registered VersionUpdateDialogActivity.
 */
package com.evletix.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.maa.android.agent.instrumentation.Instrumented;
import com.evletix.activity.RecreationActivity;
import com.evletix.activity.VersionUpdateDialogActivity;
import com.evletix.application.MyApp;
import com.evletix.fragment.FirstListFragment;
import com.evletix.fragment.SecondListFragment;
import com.evletix.fragment.ThirdListFragment;
import com.evletix.http.ApiException;
import com.evletix.http.HttpProtocol;
import com.evletix.http.HttpRequest;
import com.evletix.http.JsonWrapper;
import com.evletix.model.AppInfo;
import com.evletix.model.AppItem;
import com.evletix.model.ItemGroup;
import com.evletix.model.SoftItem;
import com.evletix.model.TextCache;
import com.evletix.R;
import com.evletix.activity.SortDetailActivity;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.download.UserAccountStore;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.ImageLoader;
import com.evletix.manager.SoftCache;
import com.evletix.model.AppInfo2;
import com.evletix.model.ConfigInfo;
import com.evletix.model.GiftItem;
import com.evletix.model.IdCache;
import com.evletix.model.ItemCache;
import com.evletix.model.ItemEntry;
import com.evletix.model.PersonInfo;
import com.evletix.model.ResultBundle;
import com.evletix.model.ServerAddress;
import com.evletix.model.SoftDetail;
import com.evletix.model.SoftGroup;
import com.evletix.model.SoftList;
import com.evletix.model.SoftRecord;
import com.evletix.model.StrategyItem;
import com.evletix.model.Tag;
import com.evletix.model.Toggle;
import com.evletix.model.UserInfo;
import com.mato.sdk.instrumentation.HttpInstrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Market server API: constants, shared fields and listener setters, and the helpers that
// fetch, cache and parse market server responses.
// Market server requests: module pages, find lists, PK lists and PK votes,
// together with the parsers that turn their responses into models.
/**
 * Client for the store's download, user and union endpoints. Each call builds the common
 * parameters with buildDeviceParams, adds its own fields and posts them under an action name to a
 * URL taken from getStoreUrl.
 */
@Instrumented
public class MarketApi {
	/**
	 * Absolute paths inside the app's private data directory; checkVersion deletes the startup
	 * file through a literal path with the same text as STARTUP_FILE_PATH, so both must change
	 * together.
	 */
	public static final String APP_FILES_DIR = "/data/data/com.evletix/files/";
	public static final String APP_CACHE_DIR = "/data/data/com.evletix/cache";
	public static final String APP_DATABASES_DIR = "/data/data/com.evletix/databases";
	public static final String STARTUP_FILE_PATH = APP_FILES_DIR + "startup";
	public static final String STORE_SERVER_URL = "http://appstore.market.example:8080/";
	public static final String HTTP_SCHEME = "http://";
	public static final int SOFT_LIST_TYPE = 26;
	public static final int DEFAULT_RETRY_COUNT = 3;

	public static final String APP_INFO_URL = "http://g1.market.example:1088/appStore/info/app.jsp?";
	public static final String PK_SHARE_URL = "http://g1.market.example:1088/markettask/pkshare/index.html?";
	public static final String PK_SHARE_URL_V2 = "http://g1.market.example:1088/markettask/pkshare/index2.html?";

	public static final String UNION_SERVER_URL = "http://union.market.example/";
	/**
	 * requestFromNetwork replaces any URL containing the marketThreeUnion path with exactly this
	 * address, whatever host getStoreUrl returned.
	 */
	public static final String UNION_MARKET_URL = "http://203.0.113.70:9073/marketThreeUnion/market";
	/**
	 * requestFromNetwork builds user-service URLs as this prefix plus the last path segment of the
	 * requested URL, e.g. "user", "task" or "find".
	 */
	public static final String USER_SERVER_URL = "http://203.0.113.70:9074/marketThreeUser/";
	/**
	 * Checked in parseFindList to decide whether per-entry parse failures print their stack
	 * traces.
	 */
	public static final boolean loggingEnabled = true;
    /**
     * 1 << 4 is 16 and 1 << 5 is 32, so the two flags occupy separate bits and can be combined
     * with |.
     */
    public static final int FLAG_BIT_16 = 1 << 4;
    public static final int FLAG_BIT_32 = 1 << 5;
	public static final String APK_FILE_NAME = "marketstore.apk";
	public static final String SOFT_TYPE_APP = "2";
	public static final String SOFT_TYPE_GAME = "1";
	public static final String EMPTY_VALUE = "";
	public static final String STATUS_NONE = "0";
	public static final String STATUS_ACTIVE = "1";
	public static final String STATUS_DONE = "2";

	public static final String STATUS_FAILED = "3";
	public static final int SORT_DEFAULT = 0;
	public static final int SORT_BY_DOWNLOADS = 1;
	public static final int SORT_BY_RATING = 2;
	public static final int SORT_BY_DATE = 3;
	public static final String TASK_SIGN_INFO_ACTION = "taskSignInfo";
	public static final String DAILY_SIGN_INFO_ACTION = "dailySignInfo";
	public static final String USER_SIGN_ACTION = "userSign";
	public static final String USER_TASK_SIGN_STATUS_ACTION = "userTaskSignStatus";
	public static final String USER_TASK_SIGN_ACTION = "userTaskSign";
	public static final String AGREEMENT_COUNT_ACTION = "agreementCount";
	public static final String PK_INFO_LIST_ACTION = "pkInfoList";
	public static final String PK_WIN_LIST_ACTION = "pkWinList";
	public static final String PK_VOTE_ACTION = "pkVote";
	public static final String PK_FEEDBACK_ACTION = "pkFeedBack";
	/**
	 * Every URL containing the marketThreeDownload path, including the count path, is sent to this
	 * one address by requestFromNetwork.
	 */
	public static final String DOWNLOAD_SEARCH_URL = "http://203.0.113.70:9072/marketThreeDownload/search";
	/**
	 * Path suffixes appended to getStoreUrl; requestFromNetwork only looks at the marketThreeUser,
	 * marketThreeUnion or marketThreeDownload segment in them to choose the real host.
	 */
	public static final String USER_COUNT_PATH = "marketThreeUser/count";
	public static final String USER_PLUGIN_PATH = "marketThreeUser/plugin";
	public static final String USER_EXCHANGE_PATH = "marketThreeUser/exchange";
	public static final String USER_INFO_PATH = "marketThreeUser/user";
	public static final String USER_TASK_PATH = "marketThreeUser/task";
	public static final String USER_EXCHANGE_ALT_PATH = "marketThreeUser/exchange";
	public static final String USER_PK_PATH = "marketThreeUser/pk";
	public static final String USER_FIND_PATH = "marketThreeUser/find";

	public static final String UNION_MARKET_PATH = "marketThreeUnion/market";
	public static final String UNION_MARKET_PATH_2 = "marketThreeUnion/market";
	public static final String UNION_MARKET_PATH_3 = "marketThreeUnion/market";
	public static final String UNION_MARKET_PATH_4 = "marketThreeUnion/market";
	public static final String UNION_MARKET_PATH_5 = "marketThreeUnion/market";
	public static final String DOWNLOAD_COUNT_PATH = "marketThreeDownload/count";
	public static final String DOWNLOAD_SEARCH_PATH = "marketThreeDownload/search";
	public static final String SIGN_RPC_URL = "http://plugin.market.example:8080/sign/marketjsonrpc";
	public static final String CHECK_UPDATE_ACTION = "checkUpdate";
	public static final String FLAG_OFF = "0";
	public static final String FLAG_ON = "1";
	public static final String FLAG_YES = "1";
	public static final String FLAG_NO = "2";
	/**
	 * Distinct powers of two (1, 2, 4, 8), so several view modes fit in one int bit mask.
	 */
	public static final int VIEW_MODE_LIST = 1;
	public static final int VIEW_MODE_GRID = 2;
	public static final int VIEW_MODE_DETAIL = 4;
	public static final int VIEW_MODE_COMPACT = 8;
	public static final boolean LOG_ENABLED = true;
	/**
	 * Shared instance created lazily by getInstance and kept for the life of the process.
	 */
	private static MarketApi instance;
	/**
	 * Server action names sent as the action argument of requestFromNetwork.
	 */
	private static final String QUERY_DOWN_ACTION = "queryDown";
	private static final String BIG_SEARCH_ACTION = "bigSearch";
	private static final String SMALL_SEARCH_ACTION = "smallSearch";
	private static final String SEARCH_KEY_ACTION = "searchKey";
	private static final String SOFT_DETAIL_ACTION = "softDetail";
	private static final String REPORT_SOFT_ACTION = "reportSoft";
	private static final String SOFT_DETAIL_REC_LIST_ACTION = "softDetailRecList";
	private static final String COMMENT_LIST_ACTION = "commentList";
	private static final String ADD_COMMENT_ACTION = "addComment";
	private static final String SEARCH_BOX_RECOMMEND_ACTION = "searchBoxRecommend";
	private static final String DOWN_REPORT_ACTION = "downReport";
	private static final String VERSION_CHECK_ACTION = "versionCheck";
	private static final String PAGE_VIEW_LIST_ACTION = "pageViewList";
	private static final String PAGE_MODULE_DATA_ACTION = "pageModuleData";
	private static final String MODULE_PAGE_DATA_ACTION = "modulePageData";
	private static final String HOME_PAGE_LIST_ACTION = "homePageList";
	private static final String PAGE_TEMPLET_DATA_ACTION = "pageTempletData";
	private static final String INSTALL_MUST_LIST_ACTION = "installMastList";
	private static final String SPECIAL_LIST_ACTION = "specialList";
	private static final String SPECIAL_APP_LIST_ACTION = "specialAppList";
	private static final String AD_APP_LIST_ACTION = "adAppList";
	private static final String USER_REGISTER_ACTION = "userRegister";
	private static final String USER_LOGIN_ACTION = "userLogin";
	private static final String USER_INFO_ACTION = "userInfo";
	public static final String UPFLOW_ACTION = "upflow";
	public static final String FIND_LIST_ACTION = "findList";
	public static final String NEW_LIST_ACTION = "newList";
	public static final String ACTIVITY_LIST_ACTION = "activityList";
	public static final String STRATEGY_LIST_ACTION = "strategyList";
	public static final String PICTURE_LIST_ACTION = "pictureList";
	public static final String FIND_WALLPAPER_LIST_ACTION = "findwallPaperList";
	public static final String EXTRA_WORD_ACTION = "extraword";
	public static final String FIND_WALLPAPER_CATE_ACTION = "findwallPaperCate";
	public static final String INDEX_PAGE_ACTION = "indexpage";
	public static final boolean offlineMode = false;
	private static final String MODIFY_PWD_ACTION = "modifyPwd";
	private static final String MODIFY_INFO_ACTION = "modifyInfo";
	private static final String PASSWORD_SAFE_ACTION = "passwardSafe";
	private static final String RESET_USER_PWD_ACTION = "resetUserPwd";
	private static final String GOLD_FLOW_ACTION = "goldFlow";
	private static final String TASK_LIST_ACTION = "taskList";
	private static final String TASK_DOWN_LIST_ACTION = "taskDownList";
	private static final String TASK_REPORT_ACTION = "taskreport";
	private static final String EXCHANGE_LIST_ACTION = "exchangelist";
	private static final String MALL_EXCHANGE_ACTION = "mallexchange";
	private static final String PERSON_MSG_LIST_ACTION = "personMsgList";
	private static final String USER_MESSAGE_CONTENT_ACTION = "userMessageContent";
	public static final boolean TEST_MODE = false;
	public static final String SIGN_SALT_SUFFIX = "(gb04161112)";
	public static final String CHANNEL_CODE_21 = "21";
	public static final String CHANNEL_CODE_11 = "11";
	public static final String CHANNEL_CODE_10 = "10";
	public static final String marketCode = "801";
	public static final String REQUEST_TYPE_802 = "802";
	public static final String REQUEST_TYPE_803 = "803";
	public static final String REQUEST_TYPE_804 = "804";
	public static final String CHECK_TYPE_UPDATE = "1";
	public static final String PLATFORM_TYPE = "849";
	public static final int RETRY_DELAY_SECONDS = 6;
	public static final int TIMEOUT_SECONDS = 30;
	public static final String FILES_ROOT_PATH = "/data/data/com.evletix/files/";
	public static final String WALLPAPER_DIR2 = "/data/data/com.evletix/wallpaper/";
	public static final String INTERNAL_FILES_DIR = "/data/data/com.evletix/files/";
	public static final String DATA_FILES_DIR = "/data/data/com.evletix/files/";
	/**
	 * Evaluated once when the class loads, so every directory derived from it below is fixed from
	 * then on, even if storage is remounted elsewhere.
	 */
	public static final String EXTERNAL_STORAGE_ROOT = Environment.getExternalStorageDirectory().getPath();
	public static final String APP_ROOT_DIR = EXTERNAL_STORAGE_ROOT + "/market/";
	public static final String IMAGE_CACHE_DIR = APP_ROOT_DIR + "images/";
	public static final String WALLPAPER_DIR = EXTERNAL_STORAGE_ROOT + "/wallpaper/";
	public static final String DOWNLOAD_DIR = APP_ROOT_DIR + "download/";
	public static final String SYSTEM_DIR = APP_ROOT_DIR + "system/";
	public static final String USER_INFO_DIR = APP_ROOT_DIR + "userinfo/";
	public static int MODE_FIRST = 1;
	public static int MODE_SECOND = 2;
	public static int MODE_THIRD = 3;
	public static String GIFTS_URL = "http://www.market.example/appStore/info/mygifts.jsp";
	public static int LOAD_STATE_IDLE = 0;
	public static List<String> PENDING_URLS = new ArrayList();
	public static int LOAD_STATE_RUNNING;
	public static int FAIL_COUNT;
	// 屏幕宽度的四分之一（SearchResultFragment、SortAppFragment 写入）
	public static int QUARTER_WIDTH;
	public static int loadCount;
	public static int PAGE_SIZE = 40;
	public static final String APP_UPDATE_DIR = APP_ROOT_DIR + "appupdate/";
	// 为 true 时中止更新包的下载
	public static boolean UPDATE_IN_PROGRESS = false;
    /**
     * Main-thread handler captured from MyApp.mainHandler in the constructor; dispatchResult posts
     * all listener calls through it.
     */
    Handler uiHandler;
    /**
     * Screens that want background cache refreshes; dispatchResult serves only the first non-null
     * one, in the order first, second, third fragment, then recreationActivity.
     */
    FirstListFragment firstListFragment;
    SecondListFragment secondListFragment;
    ThirdListFragment thirdListFragment;
    RecreationActivity recreationActivity;
    /**
     * Receives download progress through updateDialogProgress; while it is null, progress messages
     * are dropped.
     */
    public VersionUpdateDialogActivity updateDialog;
	/**
	 * Action names fixed in the constructor; unlike the static constants they exist only on an
	 * instance.
	 */
	private final String advertiseListAction;
	public final String actionStatisticsAction;
	public final String categoryListAction;
	public final String wallPaperCateListAction;
	public final String wallPaperListAction;
	public final String showMyFavoriteAction;
	public final String categoryAppListAction;
	public final String getGiftAction;
	public final String addCommentTalkAction;
	public final String webAction;
	public final String deleteMessageAction;
	Context appContext;

	/**
	 * Fixes the instance action names and keeps the context; uiHandler takes whatever
	 * MyApp.mainHandler holds at this moment, so later replacements of that handler are not seen.
	 */
	public MarketApi(Context paramContext) {
		advertiseListAction = "advertiseList";
		actionStatisticsAction = "actionStatistics";
		categoryListAction = "categoryList";
		wallPaperCateListAction = "wallPaperCateList";
		wallPaperListAction = "wallPaperList";
		showMyFavoriteAction = "showMyFavorite";
		categoryAppListAction = "categoryAppList";
		getGiftAction = "getGift";
		addCommentTalkAction = "addCommentTalk";
		webAction = "web";
		deleteMessageAction = "deleteMessage";
		this.appContext = paramContext;
		uiHandler = MyApp.mainHandler;
	}

	/**
	 * The context argument is ignored and the application object is used instead, so the shared
	 * instance never keeps an activity alive; synchronized stops two threads from creating two
	 * instances.
	 */
	public static synchronized MarketApi getInstance(Context paramContext)
	{
		if (instance == null) {
			instance = new MarketApi(MyApp.getInstance());
		}
		return instance;
	}

	/** 带本地缓存的列表获取
	 * @param cacheKey 缓存key
	 * @param params 请求参数表
	 * @throws Exception 
	 */
	public String fetchWithCache(final Context context, final String url, final String action,
			StringBuilder cacheKey, final JSONObject params) throws Exception {
		// Cache-first read. With a cached value it returns that value at once and, if online,
		// refreshes in the background; without one it waits for the network and caches the reply
		// on a separate thread.
		final String data;
		final PreferenceHelper prefer = PreferenceHelper.getInstance(context);
		final String cacheKeyString = cacheKey.toString();
		String cacheStr = prefer.getValue(cacheKeyString);
		// TextUtils.isEmpty is already true for both null and "", so either case counts as no
		// cache.
		if (TextUtils.isEmpty(cacheStr) || cacheStr == null) {
			// 没有缓存
			try {
				// Offline or after an ApiException this yields null, which is returned without
				// caching; the catch below only sees exceptions that escape requestFromNetwork.
				data = requestFromNetwork(context, url, action, params);
				if (data != null && data.length() != 0) {
					// The preferences write runs on its own thread so the caller does not wait for
					// it; a failure there is only logged and the caller still gets the data.
					new Thread() {
						@Override
						public void run() {
							try {
								prefer.putValue(cacheKeyString, data);
							} catch (Exception e) {
								Logger.logError("网络数据设置缓存时异常:" + e);
							}
						};
					}.start();
				}
			} catch (Exception e) {
				Logger.logError("网络数据有误");
				// Any failure is rethrown as a new Exception with a fixed message, so the original
				// cause is not passed on.
				throw new Exception("网络数据有误");
			}
			return data;
		} else {
			// 有缓存
			data = cacheStr;
			// 如果有数据，判断连接是否可用，后台重新读取网络数据并更新缓存
			if (NetworkUtil.isNetworkConnected(MyApp.getInstance())) {

				// Background refresh: the caller already has the cached text, and fresh data
				// reaches the screen later through dispatchResult.
				new Thread() {
					@Override
					public void run() {
						try {
							String newData = requestFromNetwork(context, url, action,
									params);
							// Replies of 10 characters or fewer are not stored; for example "{}"
							// has length 2 and leaves the old cache in place.
							if (newData != null && newData.length() > 10) {
								String ov = prefer.getValue(cacheKeyString);
								// Only a reply that differs from the stored text triggers a cache
								// write and a UI update, so an unchanged page is not redrawn.
								if (!ov.equals(newData)) {
									prefer.putValue(cacheKeyString, newData);
									// 更新数据

									dispatchResult(context, newData);

								}
							}
						} catch (Exception e) {
							Logger.logError("更新缓存时请求网络数据有误:" + e);
						}
					};
				}.start();

			}
		}
		// In the cached branch this is the old text; callers must expect a second delivery through
		// their registered listener if the server data changed.
		return data;
	}

	/**
	 * Parses fresh data on the calling background thread and posts only the UI call to uiHandler.
	 * Module pages go through parseModuleList and the find page through parseFindList. Empty or
	 * null results are not posted, and each Runnable checks the field again because the screen may
	 * clear itself between post and run.
	 */
	public void dispatchResult(final Context context, String data) throws Exception
	{
		if (firstListFragment != null) {
			final Map ret = parseModuleList(data,
					context);
			if (ret != null && ret.size() > 0)
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (firstListFragment != null)
							firstListFragment.showTabs(ret);
					}
				});
		} else if (secondListFragment != null) {
			final Map ret = parseModuleList(data,
					context);
			if (ret != null && ret.size() > 0)
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (secondListFragment != null)
							secondListFragment.updateList(ret);
					}
				});
		} else if (thirdListFragment != null) {
			final Map ret = parseModuleList(data,
					context);
			if (ret != null && ret.size() > 0)
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (thirdListFragment != null)
							thirdListFragment.bindCategories(ret);
					}
				});
		} else if (recreationActivity != null) {
			// The find page gets a list instead of a map because its reply has a different shape,
			// parsed by parseFindList.
			final List ret = parseFindList(data,
					context);
			if (ret != null && ret.size() > 0)
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (recreationActivity != null)
							recreationActivity.notifyMy(ret);
					}
				});
		}

	}
    /**
     * Register/clear pairs: a screen registers itself so fetchWithCache's background refresh can
     * reach it, and clears the field when it goes away so dispatchResult stops sending to it. The
     * fields are plain, so the last registration wins.
     */
    public void setFirstListFragment(FirstListFragment paramFirstListFragment)
    {
        firstListFragment = paramFirstListFragment;
    }

    public void clearFirstListFragment(){
        firstListFragment = null;
    }

    public void setSecondListFragment(SecondListFragment paramSecondListFragment)
    {
        secondListFragment = paramSecondListFragment;
    }

    public void clearSecondListFragment(){
        secondListFragment = null;
    }

    public void setThirdListFragment(ThirdListFragment paramThirdListFragment)
    {
        thirdListFragment = paramThirdListFragment;
    }

    public void clearThirdListFragment(){
        thirdListFragment = null;
    }

    /**
     * Receives find-list refreshes through notifyMy, but only while none of the three list
     * fragments is registered, because dispatchResult checks those first.
     */
    public void setRecreationActivity(RecreationActivity paramRecreationActivity)
    {
        recreationActivity = paramRecreationActivity;
    }

	public void clearRecreationActivity(){
		recreationActivity = null;
	}

	/** 带本地缓存的列表获取：联网时请求网络并更新缓存，请求失败或无网络时读取缓存
	 * @param cacheKey 缓存key
	 * @param params 请求参数表
	 * @throws Exception
	 */
	public static String fetchOrCache(Context context, final String url, final String action,
			StringBuilder cacheKey, final JSONObject params) throws Exception {
		// Network-first read. Online, a non-null reply replaces the cached value and is returned;
		// a null reply, or being offline, returns whatever is cached under the key. Unlike
		// fetchWithCache it writes the cache on the calling thread and never notifies listeners.
		final String data;
		final PreferenceHelper prefer = PreferenceHelper.getInstance(context);
		final String cacheKeyString = cacheKey.toString();

		if (NetworkUtil.isNetworkConnected(MyApp.getInstance())) {
			// 网络连接正常

			String newData = requestFromNetwork(context, url, action, params);
			// A null reply leaves the old cache untouched instead of overwriting it with nothing.
			if (newData == null) {
				data = prefer.getValue(cacheKeyString);
			} else {
				// Any non-null reply is cached, including an error body or the text "null", so a
				// later offline read returns that same text.
				prefer.putValue(cacheKeyString, newData);
				data = newData;
			}

		} else {
			// 无网络，读取缓存

			data = prefer.getValue(cacheKeyString);

		}
		return data;
	}

	/** 从网络上获取
	 */
	public static String requestFromNetwork(Context context, String url,
			String action, JSONObject params) {
		// Stays null unless a request is actually made and returns; callers must handle a null
		// result.
		String data = null;
		try {
			// Offline, no request is made at all and null is returned.
			if (NetworkUtil.isNetworkConnected(MyApp.getInstance())) {
				// Keeps only the text after the last '/', e.g. "…/marketThreeUser/user" gives
				// "user". User URLs become USER_SERVER_URL plus that segment, while union and
				// download URLs are replaced whole by UNION_MARKET_URL and DOWNLOAD_SEARCH_URL, so
				// the host from getStoreUrl is dropped for all three families.
				String path = url.substring(url.lastIndexOf('/') + 1);
				if (url.contains("/marketThreeUser/")) {
					url = USER_SERVER_URL + path;
				} else if (url.contains("/marketThreeUnion/")) {
					url = UNION_MARKET_URL;
				} else if (url.contains("/marketThreeDownload/")) {
					url = DOWNLOAD_SEARCH_URL;
				}
				Logger.logDebug("datamode", "url " + url);
				// Built with protocol VERSION_2, and both connect and read timeouts are 2000 ms,
				// so a slow server returns null here instead of blocking the caller for long.
				HttpRequest request = HttpRequest.create(url,
						HttpProtocol.ProtocolVersion.VERSION_2);
				// 连接超时
				request.setConnectTimeout(2000);
				// 接收数据超时
				request.setReadTimeout(2000);
				request.setCharset("UTF-8");
				request.setCacheEnabled(false);
				// The raw reply text is returned unparsed; each caller wraps it in JsonWrapper
				// itself.
				data = request.post(action, params);
			}
		} catch (ApiException e) {
			// Only ApiException is caught; it is printed and the method falls through to return
			// null.
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * @Description: 获取广告列表
	 */
	public static Map<String, List<AppInfo>> parseAdList(Context context,
			String json, List<String> moduleNames) {
		// 定义一个hashmap 存放数据
		Map<String, List<AppInfo>> map = new HashMap<String, List<AppInfo>>();
		// On an error reply the empty map is returned, never null.
		JsonWrapper wrapper = new JsonWrapper(json);
		if (wrapper.isError())
			return map;
		JsonWrapper moduleWrapper = new JsonWrapper(wrapper.get("pslist")
				.toString());

		if (moduleWrapper.isArray()) {
			// The outer loop runs at most once: it is entered only when the array is non-empty,
			// and the break at its end leaves it, so it acts as an if.
			for (JSONArray array = moduleWrapper.getJsonArray(),
					i = array; i.length() > 0; i = array) {
				// 遍历每一步并且添加数据
				for (int j = 0; j < i.length(); j++) {
					try {
						JSONObject jsonObject = i.getJSONObject(j);
						// Only positions the caller asked for are kept; with moduleNames ["A1"],
						// an entry whose position is "B2" is skipped.
						if (moduleNames.contains(jsonObject
								.getString("position"))) {
							List<AppInfo> apps = new ArrayList<AppInfo>();
							JSONArray array2 = jsonObject
									.getJSONArray("adlist");
							for (int k = 0; k < array2.length(); k++) {
								AppInfo app = parseAdItem(array2
										.getJSONObject(k));
								apps.add(app);
							}
							// Keyed by position, so a second entry with the same position replaces
							// the first one's list.
							map.put(jsonObject.getString("position"), apps);
						}
					} catch (Exception ex) {
						// A failure inside one position entry drops only that entry; the other
						// positions are still returned.
						ex.printStackTrace();
					}
				}
				break;
			}
		}
		return map;
	}

	/**
	 * Each element of the "category" array becomes an ItemGroup through parseCategory; an element
	 * that throws is printed and skipped.
	 */
	public List<ItemGroup> parseCategoryList(Context context,
			String json, String type) {
		List<ItemGroup> categoryList;
		categoryList = new ArrayList<ItemGroup>();
		JsonWrapper wrapper = new JsonWrapper(json);
		if (wrapper.isError())
			return categoryList;
		JsonWrapper catlistWrapper = new JsonWrapper(wrapper.get("category")
				.toString());
		if (catlistWrapper.isArray()) {
			JSONArray catlistArray = catlistWrapper.getJsonArray();
			for (int i = 0; i < catlistArray.length(); i++) {
				try {
					categoryList
							.add(parseCategory(catlistArray.getJSONObject(i)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return categoryList;
	}

	public HashMap<String, String> parseResult(Context context, String json)
			throws JSONException {

		// Copies ret, key and desc when present; the (String) casts make a numeric value throw
		// ClassCastException, which callers such as requestGift catch.
		HashMap<String, String> map = new HashMap<String, String>();
		JsonWrapper wrapper = new JsonWrapper(json);
		if (wrapper.isError())
			return map;
		JSONObject jo = wrapper.getJsonObject();
		if (!jo.isNull("ret")) {
			map.put("ret", (String) jo.get("ret"));
		}
		if (!jo.isNull("key")) {
			map.put("key", (String) jo.get("key"));
		}
		if (!jo.isNull("desc")) {
			map.put("desc", (String) jo.get("desc"));
		}
		return map;
	}

	public static List<List<TextCache>> parseModuleDataList(
			Context context, String json) throws JSONException {
		// Each group in "moduledatalist" carries groupname, groupid and groupmore plus a softlist.
		// Every soft entry becomes a TextCache through parseItemEntry, tagged with its group's
		// fields, and each non-empty group is added as its own inner list.
		List<List<TextCache>> categoryList = new ArrayList<List<TextCache>>();
		JsonWrapper wrapper = new JsonWrapper(json);
		if (wrapper.isError())
			return categoryList;
		JsonWrapper catlistWrapper = new JsonWrapper(wrapper
				.get("moduledatalist").toString());
		if (catlistWrapper.isArray()) {
			JSONArray catlistArray = catlistWrapper.getJsonArray();
			for (int i = 0; i < catlistArray.length(); i++) {
				JSONObject jo = catlistArray.getJSONObject(i);
				String groupname = null;
				if (!jo.isNull("groupname")) {
					groupname = jo.get("groupname").toString();
				}
				String groupid = null;
				if (!jo.isNull("groupid")) {
					groupid = jo.get("groupid").toString();
				}
				String groupmore = null;
				if (!jo.isNull("groupmore")) {
					groupmore = jo.get("groupmore").toString();
				}
				// A group without softlist ends parsing and returns only the groups collected
				// before it; later groups are not read.
				if (jo.isNull("softlist"))
					return categoryList;
				JsonWrapper subCatlistWrapper = new JsonWrapper(jo.get(
						"softlist").toString());
				if (subCatlistWrapper.isArray()) {
					List<TextCache> itemEntries = new ArrayList<TextCache>();
					JSONArray subCatlistArray = subCatlistWrapper
							.getJsonArray();
					for (int j = 0; j < subCatlistArray.length(); j++) {
						try {
							TextCache entry = parseItemEntry(
									subCatlistArray.getJSONObject(j), groupid,
									groupname, groupmore);
							// parseItemEntry gives null for entries without productid, so those
							// entries are left out of the group.
							if (entry != null)
								itemEntries.add(entry);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// Groups whose entries all failed or lacked productid are not added, so the
					// outer list never holds an empty inner list.
					if (itemEntries != null && itemEntries.size() > 0)
						categoryList.add(itemEntries);
				}
			}
		}

		return categoryList;
	}



	public List<SoftItem> fetchPluginList(Context context,
										  int pageIndex, int pageSize) throws Exception {
		List<SoftItem> slist = new ArrayList<SoftItem>();
		// USER_PLUGIN_PATH contains the marketThreeUser segment, so requestFromNetwork sends this
		// to USER_SERVER_URL plus "plugin".
		final String url = getStoreUrl(context) + USER_PLUGIN_PATH;
		try {
			JSONObject params = buildDeviceParams(context);

			params.put("pageindex", String.valueOf(pageIndex));
			params.put("pagesize", String.valueOf(pageSize));
			// The cache key includes paging, e.g. page 1 of size 20 is stored under
			// "pluginList&pageIndex=1&pageSize=20", so each page is cached separately.
			String dataStr = fetchOrCache(context, url,
					"pluginList", new StringBuilder(
							"pluginList"
									+ "&pageIndex=" + pageIndex
									+ "&pageSize=" + pageSize), params);
			if (dataStr != null || !"null".equals(dataStr))
            {
                Logger.logDebug("datamode", "plugin dataStr " + dataStr);
                JsonWrapper wrapper = new JsonWrapper(dataStr);
                if (wrapper.isError())
                    return slist;
                JsonWrapper catlistWrapper = new JsonWrapper(wrapper.get("allPlugin").toString());
                if (catlistWrapper.isArray()) {
                    JSONArray catlistArray = catlistWrapper.getJsonArray();
                    for (int i = 0; i < catlistArray.length(); i++) {
                        // A bad element makes getJSONObject throw JSONException, which fails the
                        // whole call with the fixed JSON message.
                        slist.add(parseSoftItem(catlistArray.getJSONObject(i)));
                    }
                }
            }
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			// JSONException becomes a fixed message; any other exception is wrapped so its cause
			// is kept.
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
		return slist;
	}

	public List<AppItem> fetchSpecialList(Context context,
										  int pageIndex, int pageSize) throws Exception {

		List<AppItem> retList = new ArrayList<AppItem>();
		final String url = getStoreUrl(context) + UNION_MARKET_PATH;
		try {
			JSONObject params = buildDeviceParams(context);

			params.put("pageindex", String.valueOf(pageIndex));
			params.put("pagesize", String.valueOf(pageSize));
			// Paged like fetchPluginList: each pageIndex/pageSize pair has its own cache entry
			// under the specialList prefix.
			String dateStr = fetchOrCache(context, url,
					SPECIAL_LIST_ACTION, new StringBuilder(
							SPECIAL_LIST_ACTION
									+ "&pageIndex=" + pageIndex
									+ "&pageSize=" + pageSize), params);

			retList = parseSpecialList(context, dateStr);
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
		return retList;
	}


    /**
     * @Description: 专题节目
     */
    public static List<AppItem> parseSpecialList(Context context, String json) {

        // Each element of "special" becomes an AppItem through parseItem; an element that throws
        // JSONException is printed and skipped.
        List<AppItem> retList = new ArrayList<AppItem>();
        JsonWrapper wrapper = new JsonWrapper(json);
        if (wrapper.isError())
            return retList;
        JsonWrapper catlistWrapper = new JsonWrapper(wrapper.get("special")
                .toString());

        if (catlistWrapper.isArray()) {
            JSONArray catlistArray = catlistWrapper.getJsonArray();

            for (int i = 0; i < catlistArray.length(); i++) {
                try {
                    AppItem specialListItem = parseItem(catlistArray
                            .getJSONObject(i));
                    retList.add(specialListItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return retList;
    }

    public static int stateValue = 0;

    private static AppItem parseItem(JSONObject obj) throws JSONException {
        // Maps one entry of several response shapes onto AppItem, and later keys overwrite earlier
        // ones on the same field. Title comes from "extraname", then "title", then "wpname";
        // description from "extradesc", "memo", then "content"; link from "link", "wpdownurl",
        // then "extraid"; id from "sid", then "id". An entry with both "extraname" and "title"
        // therefore ends up with the title.
        AppItem item = new AppItem();

        if (!obj.isNull("sid")) {
            item.setId((String) obj.get("sid"));
        }
        if (!obj.isNull("extraname")) {
            item.setTitle((String) obj.get("extraname"));
        }
        if (!obj.isNull("extradesc")) {
            item.setDescription((String) obj.get("extradesc"));
        }
        if (!obj.isNull("iconurl")) {
            item.setIconUrl((String) obj.get("iconurl"));
        }
        if (!obj.isNull("time")) {
            item.setTime((String) obj.get("time"));
        }
        if (!obj.isNull("new")) {
            item.setNewFlag((String) obj.get("new"));
        }
        if (!obj.isNull("displaytype")) {
            item.setDisplayType((String) obj.get("displaytype"));
        }
        if (!obj.isNull("sign")) {
            item.setSign((String) obj.get("sign"));
        }
        if (!obj.isNull("title")) {
            item.setTitle((String) obj.get("title"));
        }
        if (!obj.isNull("url")) {
            item.setUrl((String) obj.get("url"));
        }
        if (!obj.isNull("memo")) {
            item.setDescription((String) obj.get("memo"));
        }
        if (!obj.isNull("link")) {
            item.setLink((String) obj.get("link"));
        }
        if (!obj.isNull("icon")) {
            item.setIconUrl((String) obj.get("icon"));
        }
        if (!obj.isNull("author")) {
            item.setAuthor((String) obj.get("author"));
        }
        if (!obj.isNull("name")) {
            item.setName((String) obj.get("name"));
        }
        if (!obj.isNull("wpname")) {
            item.setTitle((String) obj.get("wpname"));
        }
        if (!obj.isNull("wptype")) {
            item.setDisplayType((String) obj.get("wptype"));
        }
        if (!obj.isNull("wpsmallIconUrl")) {
            item.setSmallIconUrl((String) obj.get("wpsmallIconUrl"));
        }
        if (!obj.isNull("wpbiglIconUrl")) {
            item.setBigIconUrl((String) obj.get("wpbiglIconUrl"));
        }
        if (!obj.isNull("wpimgurl")) {
            item.setImageUrl((String) obj.get("wpimgurl"));
        }
        if (!obj.isNull("wpdownurl")) {
            item.setLink((String) obj.get("wpdownurl"));
        }
        if (!obj.isNull("id")) {
            item.setId((String) obj.get("id"));
        }
        if (!obj.isNull("extraid")) {
            item.setLink((String) obj.get("extraid"));
        }
        if (!obj.isNull("content")) {
            item.setDescription((String) obj.get("content"));
        }
        if (!obj.isNull("isown")) {
            item.setIsOwn((String) obj.get("isown"));
        }

        // 解析软件列表
        if (!obj.isNull("softlist")) {
            // A nested softlist is parsed item by item; items that fail are silently dropped, and
            // the list is set only when at least one item parsed.
            JsonWrapper jsonWrapper = new JsonWrapper(obj.get("softlist").toString());
            if (jsonWrapper.isArray()) {
                List<SoftItem> ss = new ArrayList<SoftItem>();
                JSONArray array = jsonWrapper.getArray();
                for (int m = 0; m < array.length(); m++) {
                    try {
                        ss.add(parseSoftItem(array.getJSONObject(m)));
                    } catch (JSONException e) {
                    }
                }
                if (ss != null && ss.size() != 0) {
                    item.setSoftList(ss);
                }
            }
        }

        // 解析单个软件
        SoftItem softItem = parseSoftItem(obj);
        if (softItem != null) {
            item.setSoftItem(softItem);
        }
        return item;
    }

    public static String getStoreUrl(Context ctx) {
        // Base URL for every request, read from default SharedPreferences under "ZmStoreUrl" with
        // a built-in fallback. For the three known path families only the path part matters, since
        // requestFromNetwork replaces the host.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ZmStoreUrl", "http://market.example/");

    }

    public static String readFile(String filename) throws IOException {
        // Reads the whole file in 1024-char chunks and returns it as one string.
        StringBuffer buf = new StringBuffer(1000);
        // FileReader decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new FileReader(filename));

        final char[] chars = new char[1024];
        int numRead = 0;
        while ((numRead = br.read(chars)) != -1) {
            String readData = String.valueOf(chars, 0, numRead);
            buf.append(readData);
        }

        br.close();

        return buf.toString();
    }

    public static JSONObject buildDeviceParams(Context ctx) throws JSONException {

        // Common parameters sent with every request: OS and app version, SIM and device
        // identifiers, screen size and density, MAC, market id from resources, stored DEVICEID,
        // network type, MyApp.channelId as "sign", and the user id, or "" when nobody is logged
        // in.
        JSONObject obj = new JSONObject();
        try {
            // -----------------------------01-deviceinfo------------------------------
            DeviceInfo.peekInstance();
            DeviceInfo deviceInfo = DeviceInfo.getInstance(ctx);
            PersonInfo personinfo = PersonInfo.getInstance(ctx);

            obj.put("systemver", deviceInfo.getOsVersion());
            obj.put("appstorever", deviceInfo.getVersionName());
            obj.put("iccid", deviceInfo.getSimSerialNumber());
            obj.put("model", deviceInfo.getModel());
            obj.put("imsi", deviceInfo.getSubscriberId());
            obj.put("imei", deviceInfo.getDeviceId());
            obj.put("scrw", deviceInfo.getScreenWidth());
            obj.put("scrh", deviceInfo.getScreenHeight());
            obj.put("scrdensity", deviceInfo.getDensity());
            obj.put("scrdensitydpi", deviceInfo.getDensityDpi());
            obj.put("mac", deviceInfo.getMacAddress());
            obj.put("marketid", ctx.getString(R.string.marketid));
            // DEVICEID is written by checkVersion from the server reply, so requests made before
            // the first successful version check send whatever PreferenceHelper returns for an
            // unset key.
            obj.put("deviceid", PreferenceHelper.getInstance(ctx).getValue("DEVICEID"));
            // -----------------------------02-网络数据-----------------------------------
            obj.put("nettype", NetworkUtil.getNetType());

            // checkVersion may replace MyApp.channelId with the server's "sign" value, so later
            // requests send the server-assigned value.
            obj.put("sign", MyApp.channelId);
            // A missing PersonInfo, a null user id and an empty one are all sent the same way, as
            // "".
            if (personinfo == null || personinfo.getUserId() == null || "".equals(personinfo.getUserId())) {
                obj.put("userid", "");
            } else {
                obj.put("userid", personinfo.getUserId());
            }
            return obj;
        } catch (JSONException e) {
            // Rethrown as a new JSONException with a generic message, so callers only see that
            // building the parameters failed.
            throw new JSONException("json input error");
        }

    }

    public static AppInfo2 checkVersion(Context ctx, String type) throws Exception {
        AppInfo2 appinfo = null;
        // Posted as action "versionCheck"; the union path sends it to UNION_MARKET_URL.
        String url = getStoreUrl(ctx) + "marketThreeUnion/market";
        PersonInfo person = PersonInfo.getInstance(ctx);
        try {
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("type", type);
            dataJson.put("channel_id", ctx.getResources().getString(R.string.channel_id));
            // Account and password are sent only for a logged-in user; the password is the stored
            // value, which loginUser saves as an MD5 hash.
            if (person == null || person.getUserId() == null || "".equals(person.getUserId())) {
                dataJson.put("account", "");
                dataJson.put("password", "");
            } else {
                dataJson.put("account", person.getAccount());
                dataJson.put("password", person.getPassword());
            }
            dataJson.put("rnum", AppUtils.getDeviceNumber(ctx));
            // The request goes out before the log copy is made, so masking the log cannot change
            // what is sent.
            String dataStr = requestFromNetwork(ctx, url, "versionCheck", dataJson);

            // 日志中不输出密码
            JSONObject logJson = new JSONObject(dataJson.toString());
            // The password is masked only in a copy for the log; dataJson itself is unchanged.
            logJson.put("password", "***");
            Logger.logDebug("datamode", "versionCheck params:" + logJson);
            Logger.logDebug("datamode", "versionCheck:" + dataStr);

            JsonWrapper json = new JsonWrapper(dataStr);

            // Each top-level field present in the reply is saved for later use; absent fields
            // leave the previously stored values in place.
            if (!json.isFailed()) {
                JSONObject obj = json.getObject();
                // DEVICEID is kept only when non-empty; buildDeviceParams reads it back for every
                // later request.
                if (!obj.isNull("deviceid") && !"".equals(obj.getString("deviceid"))) {
                    PreferenceHelper.getInstance(ctx).putValue("DEVICEID", obj.getString("deviceid"));
                }
                if (!obj.isNull("cdnsdkused")) {
                    PreferenceHelper.getInstance(ctx).putValue("cdnsdkused", obj.getString("cdnsdkused"));
                }
                if (!obj.isNull("titleone")) {
                    PreferenceHelper.getInstance(ctx).putValue("TITLE_ONE", obj.getString("titleone"));
                }
                if (!obj.isNull("titletwo")) {
                    PreferenceHelper.getInstance(ctx).putValue("TITLE_TWO", obj.getString("titletwo"));
                }
                if (!obj.isNull("titlethird")) {
                    PreferenceHelper.getInstance(ctx).putValue("TITLE_THREE", obj.getString("titlethird"));
                }
                if (!obj.isNull("titlefour")) {
                    PreferenceHelper.getInstance(ctx).putValue("TITLE_FOUR", obj.getString("titlefour"));
                }
                if (!obj.isNull("shareurl")) {
                    PreferenceHelper.getInstance(ctx).putValue("SHAREURL", obj.getString("shareurl"));
                }

                if (!obj.isNull("pkshare2")) {
                    PreferenceHelper.getInstance(ctx).putValue("SHAREURL_PK2", obj.getString("pkshare2"));
                }
                if (!obj.isNull("pkshare3")) {
                    PreferenceHelper.getInstance(ctx).putValue("SHAREURL_PK3", obj.getString("pkshare3"));
                }
                if (!obj.isNull("gifturl")) {
                    PreferenceHelper.getInstance(ctx).putValue("gifturl", obj.getString("gifturl"));
                }
                // Replaces the channel value that buildDeviceParams sends as "sign" from now on.
                if (!obj.isNull("sign")) {
                    MyApp.channelId = obj.getString("sign");
                }
                // The user block is merged into the stored PersonInfo by parseUserInfo, then the
                // account store is saved.
                if (!obj.isNull("userinfo")) {
                    MarketApi.parseUserInfo(ctx, obj.getJSONObject("userinfo"));
                    UserAccountStore.saveUserAccount(ctx);
                }
                // Only the new-message flag is updated on the loaded user; the other stored fields
                // are kept.
                if (!obj.isNull("hasnewmsg")) {
                    String hasNew = obj.getString("hasnewmsg");
                    PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(MyApp.getInstance());
                    PersonInfo loadUser = preferenceHelper.loadUser(MyApp.getInstance());
                    loadUser.setHasNewMsg(hasNew);
                    preferenceHelper.saveUser(loadUser);
                    UserAccountStore.saveUserAccount(ctx);
                }
                // AppInfo2 fields carry the update data: title holds "update", icon "tip",
                // screenshot "productid", author "version", url "apkurl", size "memo" and date
                // "softupdatetime". The same values go to the update* preference keys that
                // notifyUpdate, checkUpdateAndNotify and downloadUpdate read. Without an "update"
                // block the method returns null.
                if (!obj.isNull("update")) {
                    JSONObject jUpdate = obj.getJSONObject("update");

                    appinfo = new AppInfo2();
                    if (!jUpdate.isNull("update")) {
                        appinfo.setTitle(nullToEmpty(jUpdate.getString("update")));
                        PreferenceHelper.getInstance(ctx).putValue("updatestatus", nullToEmpty(jUpdate.getString("update")));
                    }
                    if (!jUpdate.isNull("tip")) {
                        appinfo.setIcon(nullToEmpty(jUpdate.getString("tip")));
                        PreferenceHelper.getInstance(ctx).putValue("updatetip", nullToEmpty(jUpdate.getString("tip")));
                    }
                    if (!jUpdate.isNull("productid")) {
                        appinfo.setScreenshot(nullToEmpty(jUpdate.getString("productid")));
                        PreferenceHelper.getInstance(ctx).putValue("updatesoftID",
                                nullToEmpty(jUpdate.getString("productid")));
                    }
                    if (!jUpdate.isNull("version")) {
                        appinfo.setAuthor(nullToEmpty(jUpdate.getString("version")));
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updatenewversion",
                                nullToEmpty(jUpdate.getString("version")));
                    }
                    // versionid is stored only in preferences; checkUpdateAndNotify later parses
                    // it as an int and compares it with the installed version code.
                    if (!jUpdate.isNull("versionid")) {
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updatenewversioncode",
                                nullToEmpty(jUpdate.getString("versionid")));
                    }
                    if (!jUpdate.isNull("apkurl")) {
                        appinfo.setUrl(nullToEmpty(jUpdate.getString("apkurl")));
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updateapkurl",
                                nullToEmpty(jUpdate.getString("apkurl")));
                    }
                    if (!jUpdate.isNull("memo")) {
                        appinfo.setSize(nullToEmpty(jUpdate.getString("memo")));
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updatememo",
                                nullToEmpty(jUpdate.getString("memo")));
                    }
                    if (!jUpdate.isNull("softupdatetime")) {
                        appinfo.setDate(nullToEmpty(jUpdate.getString("softupdatetime")));
                    }
                    if (!jUpdate.isNull("startupurl")) {
                        String url0 = nullToEmpty(jUpdate.getString("startupurl"));
                        String http = "http://";

                        if (url0.startsWith(http)) {

                        } else {
                            if (http.length() <= url0.length()) {
                                url0 = url0.substring(http.length());
                            }
                        }

                        // The startup image is downloaded only when the URL differs from the value
                        // stored under startupUrl, so an unchanged URL costs no new download.
                        if (url0.equals(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("startupUrl"))) {

                        } else {
                            ImageLoader.getInstance(ctx).downloadStartupImage(url0);
                        }
                    } else {
                        // With no startupurl in the update block, any cached startup image is
                        // deleted.
                        File startup = new File("/data/data/com.evletix/files/startup");
                        if (startup.exists()) {
                            startup.delete();
                        }
                    }
                }

                // wifidown, noimg and saveapk replace AppConfig defaults unless empty or "null" in
                // any letter case. Host and port must both be present to change the store URL, and
                // pkstatus is saved as ISSHOWPK.
                if (!obj.isNull("sysconf")) {
                    JSONObject sysObj = obj.getJSONObject("sysconf");

                    if (!sysObj.isNull("wifidown")) {
                        String wifiVal = sysObj.getString("wifidown");
                        if (wifiVal != null && !"".equals(wifiVal) && !"NULL".equals(wifiVal.toUpperCase())) {
                            AppConfig.defaultFlagM = wifiVal;
                        }
                    }
                    if (!sysObj.isNull("noimg")) {
                        String noImg = sysObj.getString("noimg");
                        if (noImg != null && !"".equals(noImg) && !"NULL".equals(noImg.toUpperCase())) {
                            AppConfig.defaultFlagL = noImg;
                        }
                    }
                    if (!sysObj.isNull("saveapk")) {
                        String saveapk = sysObj.getString("saveapk");
                        if (saveapk != null && !"".equals(saveapk) && !"NULL".equals(saveapk.toUpperCase())) {
                            AppConfig.defaultFlagN = saveapk;
                        }
                    }
                    if (!sysObj.isNull("company")) {
                        PreferenceHelper.getInstance(ctx).setAppCompany(sysObj.getString("company"));
                    }
                    if (!sysObj.isNull("host") && !sysObj.isNull("port")) {
                        PreferenceHelper.getInstance(ctx).setStoreUrl(sysObj.getString("host"), sysObj.getString("port"));
                    }

                    if (!sysObj.isNull("pkstatus")) {
                        PreferenceHelper.getInstance(ctx).putValue("ISSHOWPK", sysObj.getString("pkstatus"));
                    }
                }

            }

            return appinfo;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError("JSON输入参数有误");
            // JSON and other failures are each rethrown with a fixed message, so callers cannot
            // tell which step failed.
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("网络数据有误");
            throw new Exception("网络数据有误");

        }

    }

    public static String getDeviceKey(Context ctx) {
        DeviceInfo peekInstance = DeviceInfo.peekInstance();

        if (peekInstance == null) {
            peekInstance = DeviceInfo.getInstance(ctx);
        }
        // MD5 hex of "ZM+" plus market id, subscriber id and device id; DeviceInfo.getInstance is
        // used only when no instance exists yet.
        return md5("ZM+" + ctx.getString(R.string.marketid) + peekInstance.getSubscriberId() + peekInstance.getDeviceId());

    }

    public static String md5(String plainText) {

        // Returned as "" when MD5 is unavailable, or when the input is null, empty or "null" in
        // any letter case.
        String plaintext = "";

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return plaintext;
        }
        if (plainText != null && !"".equals(plainText) && !"NULL".equals(plainText.toUpperCase())) {
            // Only the low 8 bits of each char are hashed; for ASCII text this equals hashing its
            // UTF-8 bytes, so the result is the usual MD5.
            char[] plainchar = plainText.toCharArray();
            byte[] plainB = new byte[plainchar.length];
            for (int i = 0; i < plainchar.length; i++) {
                plainB[i] = (byte) plainchar[i];
            }
            byte[] digest = md.digest(plainB);

            StringBuffer buf = new StringBuffer();

            for (int offset = 0; offset < digest.length; offset++) {
                int i;
                i = digest[offset];
                // Converts the signed byte to 0..255 and pads to two hex digits, e.g. byte -1
                // gives "ff" and byte 10 gives "0a", so the 16-byte digest becomes 32 characters.
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

            plaintext = buf.toString();
        }

        return plaintext;

    }

    public static Toggle recoverPassword(Context ctx, String user, String question, String answer, String type)
            throws Exception {
        // The passwardSafe action both sets a security question (type "0") and checks one; ret "0"
        // means failure.
        String url = getStoreUrl(ctx) + "marketThreeUser/user";
        Toggle tog = new Toggle();
        try {
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("account", user);
            dataJson.put("question", question);
            dataJson.put("answer", answer);
            dataJson.put("type", type);
            String dataStr = requestFromNetwork(ctx, url, "passwardSafe", dataJson);
            // 日志中不输出密保答案
            JSONObject logJson = new JSONObject(dataJson.toString());
            // The answer is masked only in the logged copy; the real answer is still sent.
            logJson.put("answer", "***");
            Logger.logDebug("datamode", "params:" + logJson.toString());
            Logger.logDebug("datamode", "dataStr:" + dataStr);
            JsonWrapper json = new JsonWrapper(dataStr);
            if (!json.isFailed()) {

                String ret = json.getObject().getString("ret");
                tog.setDesc(json.getObject().getString("desc"));
                if ("0".equals(ret)) {
                    tog.setSuccess(false);
                } else {
                    tog.setSuccess(true);
                    // Setting questions (type "0") stores the question and answer locally and
                    // marks security as set; any other type returns the server session in the
                    // Toggle for use by resetPassword.
                    if ("0".equals(type)) {
                        PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
                        PersonInfo info = ph.loadUser(ctx);
                        info.setQuestion(question);
                        info.setAnswer(answer);
                        info.setHasSecurity("1"); // 表示曾经设置过密保
                        ph.saveUser(info);
                        UserAccountStore.saveUserAccount(ctx);
                    } else {
                        tog.setSession(json.getObject().getString("session"));
                    }
                }

            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            // Non-JSON failures are logged and swallowed, so the caller gets a Toggle holding only
            // what was set before the failure.
            Logger.logError("网络数据有误也有可能是");
        }
        return tog;
    }

    /** 查询下载地址 */
    public static void queryDownload(Context ctx, DownloadTask2 task, String percent) {
        // Asks the download server for a session for this task. The sessionID, or "" when ret is
        // "0" or none is returned, is stored with task.setTempPath, and reportDownload later sends
        // it as sessionid.
        String url = getStoreUrl(ctx) + "marketThreeDownload/search";
        String sessionId = "";
        try {
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("productid", task.getId());
            dataJson.put("markettype", task.getSummary());
            dataJson.put("downurl", task.getDownloadUrl());
            dataJson.put("listdown", percent);
            String dataStr = MarketApi.requestFromNetwork(ctx, url, "queryDown", dataJson);
            JsonWrapper json = new JsonWrapper(dataStr);
            if (!json.isFailed()) {
                String ret = json.getObject().getString("ret");
                if ((!"0".equals(ret)) && (!json.getObject().isNull("sessionID"))) {
                    sessionId = json.getObject().get("sessionID").toString();
                }
                // Written only for a non-failed reply; on any failure the task keeps its previous
                // temp path and nothing is thrown.
                task.setTempPath(sessionId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static Toggle loginUser(Context ctx, String user, String password) throws Exception {
        String url = getStoreUrl(ctx) + "marketThreeUser/user";
        Toggle tog = new Toggle();
        // The password is hashed before sending, and the hash, not the plain text, is what gets
        // stored locally.
        String mdResult = md5(password);
        try {
            // 请求参数
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("account", user);
            dataJson.put("pwd", mdResult);
            // 请求接口
            String dataStr = requestFromNetwork(ctx, url, "userLogin", dataJson);
            // 日志中不输出密码
            JSONObject logJson = new JSONObject(dataJson.toString());
            logJson.put("pwd", "***");
            Logger.logDebug("datamode", "requestLogin:" + logJson.toString());
            Logger.logDebug("datamode", "requestLogin:" + dataStr);
            JsonWrapper json = new JsonWrapper(dataStr);
            if (!json.isFailed()) {
                JSONObject obj = json.getObject();
                String ret = obj.getString("ret");
                tog.setDesc(obj.getString("desc"));
                // ret "0" is failure; any other value counts as success.
                if ("0".equals(ret)) {
                    tog.setSuccess(false);
                } else {
                    tog.setSuccess(true);
                    // parseUserInfo saves the server's fields first; the user is then loaded again
                    // so the second save adds account and hash without losing them.
                    MarketApi.parseUserInfo(ctx, obj);
                    PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
                    PersonInfo info = ph.loadUser(ctx);
                    info.setAccount(user);
                    info.setPassword(mdResult);
                    ph.saveUser(info);
                    UserAccountStore.saveUserAccount(ctx);
                }

            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            // Non-JSON failures such as a null reply are swallowed, returning a Toggle with
            // success never set.
            Logger.logError("网络数据有误也有可能是");
        }
        return tog;
    }

    public static Toggle registerUser(Context ctx, String user, String password) throws Exception {
        String url = getStoreUrl(ctx) + "marketThreeUser/user";
        Toggle tog = new Toggle();
        // -----------------------------注册信息---------------------------------------------------------------------------
        String mdResult = md5(password);
        // Same flow as loginUser, and in addition hasSecurity is set to "0" so the
        // security-question screen knows none has been set yet.
        try {
            // 请求参数
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("account", user);
            dataJson.put("pwd", mdResult);
            // 请求接口
            String dataStr = requestFromNetwork(ctx, url, "userRegister", dataJson);
            Logger.logDebug("datamode", "注册返回:" + dataStr);
            JsonWrapper json = new JsonWrapper(dataStr);
            if (!json.isFailed()) {
                JSONObject obj = json.getObject();
                String ret = obj.getString("ret");
                tog.setDesc(obj.getString("desc"));
                Logger.logDebug("最终结果为:" + ret);
                if ("0".equals(ret)) {
                    tog.setSuccess(false);
                } else {
                    tog.setSuccess(true);
                    MarketApi.parseUserInfo(ctx, obj);
                    PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
                    PersonInfo info = ph.loadUser(ctx);
                    info.setAccount(user);
                    info.setPassword(mdResult);
                    info.setHasSecurity("0"); // 注册成功-表示密保未曾设置过
                    ph.saveUser(info);
                    UserAccountStore.saveUserAccount(ctx);
                }

            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误也有可能是");
        }
        return tog;

    }

    /** 修改个人信息 headIcon 头像url userphone 电话号 */
    public static Toggle modifyUserInfo(Context ctx, final String sessionId, final String headIcon,
            final String userName, final String nick, final String sex, final String birthday,
            final String userphone, final String consigneeaddress, final String consigneename,
            final String consigneephone) throws Exception {

        // On success the values sent are also copied into the stored PersonInfo, so screens can
        // show them without fetching the profile again; nothing local changes when ret is "0".
        String url = getStoreUrl(ctx) + "marketThreeUser/user";
        Toggle tog = new Toggle();
        try {
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("headicon", headIcon);
            dataJson.put("nick", nick);
            dataJson.put("sex", sex);
            dataJson.put("birth", birthday);
            dataJson.put("userphone", userphone);
            dataJson.put("consigneeaddress", consigneeaddress);
            dataJson.put("consigneename", consigneename);
            dataJson.put("consigneephone", consigneephone);

            String dataStr = requestFromNetwork(ctx, url, "modifyInfo", dataJson);
            Logger.logDebug("datamode", "dataStr:" + dataJson);
            JsonWrapper json = new JsonWrapper(dataStr);
            if (!json.isFailed()) {
                JSONObject obj = json.getObject();
                String ret = obj.getString("ret");
                tog.setDesc(obj.getString("desc"));
                if ("0".equals(ret)) {
                    tog.setSuccess(false);
                } else {
                    tog.setSuccess(true);
                    PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
                    PersonInfo info = ph.loadUser(ctx);
                    info.setNick(nick);
                    info.setHeadIcon(headIcon);
                    info.setSex(sex);
                    info.setBirth(birthday);
                    info.setUserPhone(userphone);
                    info.setConsigneeName(consigneename);
                    info.setConsigneeAddress(consigneeaddress);
                    info.setConsigneePhone(consigneephone);
                    ph.saveUser(info);
                    UserAccountStore.saveUserAccount(ctx);

                }

            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误也有可能是");
        }
        return tog;
    }

	public static final boolean ENABLED = true;
	public static final boolean DEBUG = false;

	/**
	 * 修改密码接口
	 * @param account 用户账号
	 * @param oldpwd 原密码
	 * @param newpwd 新密码
	 * @return 密码修改返回对象
	 * @throws Exception
	 */
	public static Toggle changePassword(Context context, String account, String oldpwd, String newpwd) throws Exception {
		final String url = getStoreUrl(context) + "marketThreeUser/user";
		Toggle t = new Toggle();
		// The new password is hashed with md5 before sending, as in loginUser.
		String newpwdMd5 = md5(newpwd);
		try {
			JSONObject json = buildDeviceParams(context);
			json.put("account", account);
			json.put("oldpwd", oldpwd);
			json.put("newpwd", newpwdMd5);
			String result = requestFromNetwork(context, url, "modifyPwd", json);
			Logger.logDebug("修改密码的结果:" + result);
			JsonWrapper wrapper = new JsonWrapper(result);
			if (!wrapper.isFailed()) {
				// This result uses setValue and setChecked, not the setDesc and setSuccess used by
				// loginUser, so callers read different Toggle fields here.
				json = wrapper.getData();
				String ret = json.getString("ret");
				t.setValue(json.getString("desc"));
				if ("0".equals(ret)) {
					t.setChecked(false);
				} else {
					t.setChecked(true);
					PreferenceHelper pHelper = PreferenceHelper.getInstance(context);
					PersonInfo userInfo = pHelper.loadUser(context);
					// setBirthday is the slot parseUserInfo fills from "userpwd", so the new hash
					// is stored in the same field the server value would use.
					userInfo.setBirthday(newpwdMd5);
					pHelper.saveUser(userInfo);
					UserAccountStore.saveUserAccount(context);
				}
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logError("网络数据有误也有可能是");
		}
		return t;
	}

	/**
	 * 重置密码
	 * @param useraccount 用户账号
	 * @param session 会话密钥
	 * @param password 密码(重置后的密码)
	 * @return 重置密码返回对象
	 */
	public static Toggle resetPassword(Context context, String useraccount,String session, String password) throws Exception {
		final String url = getStoreUrl(context) + "marketThreeUser/user";
		Toggle t = new Toggle();
		String newpwdMd5 = md5(password);
		try {
			JSONObject json = buildDeviceParams(context);
			json.put("useraccount", useraccount);
			// Expects the session returned by recoverPassword when a security answer was checked.
			json.put("session", session);
			json.put("password", newpwdMd5);
			String result = requestFromNetwork(context, url, "resetUserPwd", json);
			Logger.logDebug("datamode", "修改密码的结果:" + result);
			JsonWrapper wrapper = new JsonWrapper(result);
			if (!wrapper.isFailed()) {
				json = wrapper.getData();
				String ret = json.getString("ret");
				t.setValue(json.getString("desc"));
				if ("0".equals(ret)) {
					t.setChecked(false);
				} else {
					t.setChecked(true);
					PersonInfo userInfo = PersonInfo.getInstance(context);
					// The local copy is updated only when the reset account matches the stored
					// user name, so resetting another account leaves the logged-in user untouched.
					if (useraccount.equals(userInfo.getUserName())) {
						userInfo.setBirthday(newpwdMd5);
						PreferenceHelper pHelper = PreferenceHelper.getInstance(context);
						pHelper.saveUser(userInfo);
						UserAccountStore.saveUserAccount(context);
					}
				}
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logError("网络数据有误也有可能是");
		}
		return t;
	}

	/**
	 * 解析返回的用户个人信息
	 * @param object
	 * @return 用户个人信息实体类
	 * @throws JSONException
	 */
	private static PersonInfo parseUserInfo(Context mContext, JSONObject object) throws JSONException {
		PreferenceHelper pHelper = PreferenceHelper.getInstance(mContext);
		// Merges reply fields into the stored PersonInfo and saves it; keys absent from the reply
		// keep their old values. Setter names do not follow the keys, e.g. "gold" goes to setFlag,
		// the same slot getGoldFlows fills from goldtotal.
		PersonInfo userInfo = pHelper.loadUser(mContext);
		if(!object.isNull("userid")){
			userInfo.setUserId(nullToEmpty((String) object.get("userid")));
		}
		if(!object.isNull("account")){
			userInfo.setUserName(nullToEmpty((String) object.get("account")));
		}
		// Later keys win on a shared setter: "useraccount" over "account", "nick" over "username",
		// "userIconpath" over "headicon", "pwdquestion" over "question".
		if(!object.isNull("useraccount")){ //账号
			userInfo.setUserName(nullToEmpty((String) object.get("useraccount")));
		}
		if(!object.isNull("userpwd")){
			userInfo.setBirthday(nullToEmpty((String) object.get("userpwd")));
		}
		if(!object.isNull("username")){
			userInfo.setEmail(nullToEmpty((String) object.get("username")));
		}
		if(!object.isNull("nick")){  //名字
			userInfo.setEmail(nullToEmpty((String) object.get("nick")));
		}
		if(!object.isNull("headicon")){
			userInfo.setAvatar(nullToEmpty((String) object.get("headicon")));
		}
		if(!object.isNull("userIconpath")){
			userInfo.setAvatar(nullToEmpty((String) object.get("userIconpath")));
		}
		if(!object.isNull("gold")){
			userInfo.setFlag(nullToEmpty((String) object.get("gold")));
		}
		if(!object.isNull("exp")){
			userInfo.setStatus(nullToEmpty((String) object.get("exp")));
		}
		if(!object.isNull("hasnewmsg")){
			userInfo.setAddress(nullToEmpty((String) object.get("hasnewmsg")));
		}
		if(!object.isNull("birth")){
			userInfo.setProvince(nullToEmpty((String) object.get("birth")));
		}
		if(!object.isNull("sex")){
			userInfo.setLevel(nullToEmpty((String) object.get("sex")));
		}
		if(!object.isNull("address")){
			userInfo.setScore(nullToEmpty((String) object.get("address")));
		}
		if(!object.isNull("userphone")){
			userInfo.setSessionKey(nullToEmpty((String) object.get("userphone")));
		}
		if(!object.isNull("question")){
			userInfo.setSchool(nullToEmpty((String) object.get("question")));
		}
		if(!object.isNull("pwdquestion")){
			userInfo.setSchool(nullToEmpty((String) object.get("pwdquestion")));
		}
		if(!object.isNull("haspwdsave")){
			userInfo.setSign(nullToEmpty((String) object.get("haspwdsave")));
		}
		if(!object.isNull("consigneeaddress")){
			userInfo.setRemark(nullToEmpty((String) object.get("consigneeaddress")));
		}
		if(!object.isNull("consigneename")){
			userInfo.setIdCard(nullToEmpty((String) object.get("consigneename")));
		}
		if(!object.isNull("consigneephone")){
			userInfo.setTitle(nullToEmpty((String) object.get("consigneephone")));
		}
		pHelper.saveUser(userInfo);
		return userInfo;
	}

	/**
	 * 解析消息
	 * @param object
	 * @return
	 * @throws JSONException
	 */
	private static IdCache parseMessage(JSONObject object) throws JSONException {
		IdCache idCache = new IdCache();
		//消息ID
		if (!object.isNull("msgid")) {
			idCache.setName((String) object.get("msgid"));
		}
		//消息接收时间
		if (!object.isNull("time")) {
			idCache.setUrl((String) object.get("time"));
		}
		//消息标题
		if (!object.isNull("title")) {
			idCache.setTag((String) object.get("title"));
		}
		//消息正文
		if (!object.isNull("msgdesc")) {
			idCache.setNote((String) object.get("msgdesc"));
		}
		//阅读标识
		if (!object.isNull("read")) {
			idCache.setRemark((String) object.get("read"));
		}
		//消息类型
		if (!object.isNull("msgtype")) {
			// msgtype is read with getString, so a numeric value is accepted here, while the
			// fields above are cast and must be strings.
			idCache.setColor(object.getString("msgtype"));
		}
		return idCache;
	}

	/**
	 * 获取消息
	 * @param pageIndex
	 * @param pageSize
	 * @throws Exception
	 */
	public static List<IdCache> getMessageList(Context context, int pageIndex, int pageSize) throws Exception{
		// Every failure becomes one of two fixed messages; since parseMessage exceptions are not
		// caught per item, one bad message fails the whole page.
		List<IdCache> cacheList = new ArrayList<IdCache>();
		final String url = getStoreUrl(context) + "marketThreeUser/user";
		try {
			JSONObject json = buildDeviceParams(context);
			json.put("pageindex", String.valueOf(pageIndex));
			json.put("pagesize", String.valueOf(pageSize));
			String result = requestFromNetwork(context, url, "personMsgList", json);
			JsonWrapper wrapper = new JsonWrapper(result);
			if (!wrapper.isFailed()) {
				// The list lives under "messagelist" in the reply.
				String msgList = wrapper.get("messagelist").toString();
				JsonWrapper msgWrapper = new JsonWrapper(msgList);
				if (msgWrapper.hasArray()) {
					JSONArray jsonArray = msgWrapper.getArray();
					int i = 0;
					while (i < jsonArray.length()) {
						cacheList.add(parseMessage(jsonArray.getJSONObject(i)));
						i++;
					}
				}
			}
		} catch (JSONException e) {
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}
		return cacheList;
	}

	/**
	 * 获取消息详情
	 * @param messageId
	 * @throws Exception
	 */
	public static IdCache getMessageDetail(Context context, String messageId) throws Exception{
		IdCache cache = null;
		final String url = getStoreUrl(context) + "marketThreeUser/user";
		try {
			JSONObject json = buildDeviceParams(context);
			json.put("messageid", messageId);
			String result = requestFromNetwork(context, url, "userMessageContent", json);
			Logger.logDebug("datamode", "getMsgDetail:" + result);
			JsonWrapper wrapper = new JsonWrapper(result);
			// Only messageid and content are filled; a failed reply returns null instead of an
			// empty IdCache.
			if (!wrapper.isFailed()) {
				JSONObject jsonObject = wrapper.getData();
				cache = new IdCache();
				if(!jsonObject.isNull("messageid")){
					cache.setName((String) jsonObject.get("messageid"));
				}
				if(!jsonObject.isNull("content")){
					cache.setNote((String) jsonObject.get("content"));
				}
			}
		} catch (JSONException e) {
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}

		return cache;
	}

	/**
	 * 获取用户信息
	 * @param context
	 * @throws Exception
	 * @return 刷新用户后是否获取用户信息
	 */
	public static boolean refreshUserInfo(Context context) throws Exception{
		final String url = getStoreUrl(context) + "marketThreeUser/user";
		boolean isOK = false;
		try {
			JSONObject json = buildDeviceParams(context);
			// type "1" asks for the user info reply; its fields are merged into local storage by
			// parseUserInfo.
			json.put("type", "1");
			String result = requestFromNetwork(context, url, "userInfo", json);
			Logger.logDebug("datamode", "重新刷新用户信息的请求返回:" + result);
			JsonWrapper wrapper = new JsonWrapper(result);
			if (!wrapper.isFailed()) {
				// Set only after a non-failed reply, so false means the server reply was missing
				// or failed.
				isOK = true;
				json = wrapper.getData();
				parseUserInfo(context, json);
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logError("网络数据有误也有可能是");
		}
		return isOK;
	}

	/**
	 * 获取广告
	 * @param context
	 * @param PageList 广告位列表
	 * @return
	 */
		public Map<String, List<AppInfo>> getAdvertiseList(Context context, List<String> PageList){
			Map<String, List<AppInfo>> adMap=null;
			final String url = getStoreUrl(context) + "marketThreeUnion/market";
			try {
				StringBuilder msg = new StringBuilder("advertiseList&");
				// The key uses List.toString, e.g. ["A1", "B2"] gives "advertiseList&pslist=[A1,
				// B2]", so the same positions in another order are cached separately.
				msg.append("pslist=" + PageList);
				JSONObject json = buildDeviceParams(context);
				JSONArray arrs = new JSONArray();
				// Each requested position is sent as its own {"position": …} object in the pslist
				// array.
				for (int i = 0; i < PageList.size(); i++) {
					JSONObject jsonobj = new JSONObject();
					jsonobj.put("position", PageList.get(i));
					arrs.put(jsonobj);
				}
				json.put("pslist", arrs);
				String data = fetchOrCache(context, url, "advertiseList", msg, json);
				// A null reply with no cache gives a null map, and any exception also returns
				// null, so callers must check for null.
				adMap = data == null ? null : parseAdList(appContext, data, PageList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return adMap;
		}

	/**
	 * 请求分类列表
	 * @param context
	 * @param cateid 分类id
	 * @param depth
	 * @param type
	 * @return
	 */
	public List<ItemGroup> getCategoryList(Context context, String cateid, int depth, String type) {
		List<ItemGroup> cates = new ArrayList<ItemGroup>();
		final String url = getStoreUrl(context) + "marketThreeUnion/market";
		try {
			final StringBuilder msg = new StringBuilder("categoryList&");
			// The key holds both arguments, e.g. "categoryList&cateid=12&depth=2"; a null cateid
			// appears as "null" in the key but is left out of the request.
			msg.append("cateid="+cateid+"&depth="+depth);
			JSONObject json = buildDeviceParams(context);
			if(cateid != null){
				json.put("cateid", String.valueOf(cateid));
			}
			json.put("depth", String.valueOf(depth));
			String data = fetchOrCache(context, url, "categoryList", msg, json);
			cates = data == null ? null : parseCategoryList(appContext, data, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cates;
	}

   /**
    * 获取手机壁纸分类
    * @return
    */
   public List<ItemGroup> getWallPaperCateList(Context context){
	   List<ItemGroup> cateList = new ArrayList<ItemGroup>();
	   final String url = getStoreUrl(context) + "marketThreeUnion/market";
	   try{
		   // The key has no parameters, so there is a single cache entry for all wallpaper
		   // categories.
		   final StringBuilder msg = new StringBuilder("wallPaperCateList&");
		   JSONObject json = buildDeviceParams(context);
		   String data = fetchOrCache(context, url, "wallPaperCateList", msg, json);
		   cateList = data == null ? null : parseWallPaperCates(appContext, data, "");
	   }catch(Exception e){
		   e.printStackTrace();
	   }
	   return cateList;
   }

   /**
    * 解析手机壁纸分类
    * @param context
    * @param data
    * @param isWrapContainer
    * @return
    */
   private List<ItemGroup> parseWallPaperCates(Context context,
 			String data, String isWrapContainer) {
 		List<ItemGroup> cates = new ArrayList<ItemGroup>();
 		JsonWrapper wrapper = new JsonWrapper(data);
 		if (!wrapper.isFailed()) {
 			// Categories live under "wpcatelist"; each is parsed by parseWallpaperCategory and
 			// failures are skipped.
 			String catelist = wrapper.get("wpcatelist").toString();
 			JsonWrapper wrapper2 = new JsonWrapper(catelist);
 			if (wrapper2.hasArray()) {
 				JSONArray jsonArray = wrapper2.getArray();
 				int i = 0;
 				while (i < jsonArray.length()) {
 					try {
 						cates.add(parseWallpaperCategory(jsonArray.getJSONObject(i)));
 					} catch (Exception e) {
 						e.printStackTrace();
 					}
 					i++;
 				}
 			}
 		}
 		return cates;
 	}


   /**
    * 得到手机壁纸
    * @param context
    * @param wpcateid 壁纸分类id
    * @param pageIndex 页标
    * @param pageSize 每页数量
    * @param tag
    * @return
    * @throws Exception
    */
   public List<SoftRecord> getWallPaperList(Context context, String wpcateid, int pageIndex, int pageSize, String tag, String brand, String model, String tags, String dimension, String price) throws Exception {
		List<SoftRecord> wallPaperList = new ArrayList<SoftRecord>();
		final String url = getStoreUrl(context) + "marketThreeUnion/market";
		try {
			JSONObject json = buildDeviceParams(context);
			StringBuilder msg = new StringBuilder("wallPaperList&");
			// The key holds category, page, tag and page size, so each combination has its own
			// cache entry.
			msg.append("wpcateid=" + wpcateid + "&pageindex=" + pageIndex
					+ "&tag=" + tag + "&pagesize=" + pageSize);

			// String.valueOf turns a null category or tag into the text "null" in the request.
			json.put("wpcateid", String.valueOf(wpcateid));
			json.put("pageindex", String.valueOf(pageIndex));
			json.put("tag", String.valueOf(tag));
			json.put("pagesize", String.valueOf(pageSize));
			String dataStr = fetchOrCache(context, url, "wallPaperList", msg, json);
			JsonWrapper wrapper = new JsonWrapper(dataStr);
			if (!wrapper.isFailed()) {
				String substring =  wrapper.get("wplist").toString();
				JsonWrapper wrapper2 = new JsonWrapper(substring);
				if (wrapper2.hasArray()) {
					JSONArray jsonArray = wrapper2.getArray();
					int i = 0;
					while (i < jsonArray.length()) {
						// parseWallPaper gives null for app wallpapers without productid; those
						// are left out.
						SoftRecord wallPaper = parseWallPaper(jsonArray.getJSONObject(i));
						if (wallPaper != null) {
							wallPaperList.add(wallPaper);
						}
						i++;
					}
				}
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logError("网络数据有误:" + e);
			throw new Exception("网络数据有误");
		}
		return wallPaperList;
	}

   /**
    * 获取收藏
    * @return
    */
   public List<SoftItem> getFavoriteList(Context context){
	   List<SoftItem> softList = new ArrayList<SoftItem>();
	   final String url = getStoreUrl(context) + "marketThreeUser/user";
	   try{
		   // Not cached: favourites are always fetched live, so offline this yields null.
		   String data = requestFromNetwork(context, url, "showMyFavorite", buildDeviceParams(context));
		   Logger.logDebug("test", "collect "+ data);
		   // A null reply returns null, while an exception returns the empty list built above.
		   softList = data == null ? null : parseAppList(appContext, data, "");
	   }catch(Exception e){
		   e.printStackTrace();
	   }
	   return softList;
   }
   /**
    * 解析手机壁纸
    * @param wallPaperObj
    * @return
    * @throws JSONException
    */
	private static SoftRecord parseWallPaper(JSONObject wallPaperObj) throws JSONException {
		SoftRecord record = null;
		if (!wallPaperObj.isNull("wpid")){
			String wpid = "" + wallPaperObj.get("wpid");
			// The record comes from SoftRecord.getOrCreate keyed by the numeric wpid, so wpid must
			// parse as an int.
			record = SoftRecord.getOrCreate(Integer.parseInt(wpid));
			record.setName(wpid);
		}
		if (!wallPaperObj.isNull("wpname")){
			record.setCategory((String) wallPaperObj.get("wpname"));
		}
		if (!wallPaperObj.isNull("wpiconurl")){
			record.setDescription((String) wallPaperObj.get("wpiconurl"));
		}
		if (!wallPaperObj.isNull("wpimgurl")){
			record.setPackageName((String) wallPaperObj.get("wpimgurl"));
		}
		if (!wallPaperObj.isNull("wpdownurl")){
			record.setLabel((String) wallPaperObj.get("wpdownurl"));
		}
		if (!wallPaperObj.isNull("wptype")) {
			record.setTag((String) wallPaperObj.get("wptype"));
			// wptype "1" or "2" marks a wallpaper tied to an app: without productid the whole
			// record is dropped, otherwise a SoftItem is parsed from the same object and a failure
			// there is ignored.
			if (((String) wallPaperObj.get("wptype")).equals("1") || ((String) wallPaperObj.get("wptype")).equals("2")) {
				// 应用类壁纸缺少productid时不返回
				if (wallPaperObj.isNull("productid"))
					return null;
				try {
					SoftItem item = parseSoftItem(wallPaperObj);
					record.setSoftItem(item);
				} catch (Exception e) {
				}
			}
		}

		return record;
	}

	/**
     * 分类应用列表
     * @param context
     * @param cateid 分类id
     * @param pageIndex 页标
     * @param pageSize 每页数量
     * @param tag
     */
	public List<SoftItem> getCategoryAppList(Context context, String cateid, int pageIndex, int pageSize, String tag, String markettype, String brand, String model, String recommend, String productvision) {
        List<SoftItem> appList = new ArrayList<SoftItem>();
        final String url = getStoreUrl(context) + "marketThreeUnion/market";
        try {
        	JSONObject json = buildDeviceParams(context);
            StringBuilder msg = new StringBuilder("categoryAppList&");
            // Cache key holds category, page, tag and page size; the other arguments are not part
            // of it.
            msg.append("cateid=" + cateid + "&pageindex=" + pageIndex
                            + "&tag=" + tag + "&pagesize=" + pageSize);
            json.put("cateid", String.valueOf(cateid));
            json.put("pageindex", String.valueOf(pageIndex));
            json.put("tag", String.valueOf(tag));
            json.put("pagesize", String.valueOf(pageSize));
            String dataStr = fetchOrCache(context, url, "categoryAppList", msg, json);
            Logger.logDebug("test", " sort dataStr " + dataStr);
            // A null reply with no cache returns null, while an exception returns the empty list.
            appList = dataStr == null ? null : parseAppList(appContext, dataStr, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appList;
    }

	/**
	 * 领取礼包
	 * @param context
	 * @param giftid 礼包id
	 * @param softItem
	 */
	public HashMap<String, String> requestGift(Context context, String giftid, SoftItem softItem,String user, String account,
												String servertype, String package_name, String versionCode ) {
		HashMap<String, String> results =  new HashMap<String, String>();
		final String url = getStoreUrl(context) + "marketThreeDownload/search";
		try {
			JSONObject json = buildDeviceParams(context);
			json.put("giftid", String.valueOf(giftid));
			// The soft item's user id field supplies the markettype sent with the gift request.
			json.put("markettype", softItem.getUserId());
			String dataStr = requestFromNetwork(context, url, "getGift", json);
			// A null reply gives null instead of an empty map; parseResult fills ret, key and
			// desc.
			results = dataStr == null ? null : parseResult(appContext, dataStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * 增加评论
	 * @param context
	 * @param cache 被回复的评论
	 * @param comment 评论内容
	 * @param contact 评论类型
	 * @param info
	 */
	public HashMap<String, String> addComment(Context context, ItemCache cache, String comment,
			String contact, SoftItem info) {
		HashMap<String, String> results =  new HashMap<String, String>();
		String versionCode = "" + AppUtils.getVersionCode(context.getPackageName());
		final String url = getStoreUrl(context) + "marketThreeDownload/search";
		try {
			JSONObject json = buildDeviceParams(context);
			// Replies to an existing comment: the comment id comes from cache.getName() and the
			// action is addCommentTalk.
			json.put("commentid", String.valueOf(cache.getName()));
			json.put("content", String.valueOf(comment));
			json.put("type", String.valueOf(contact));
			String dataStr = requestFromNetwork(context, url, "addCommentTalk", json);
			results = dataStr == null ? null : parseResult(appContext, dataStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * 获取礼品兑换列表
	 * @param context
	 * @param page 页标
	 * @param pageSize 每页数量
	 * @param id 礼品id
	 * @return
	 */
	public List<GiftItem> getExchangeGiftList(Context context, int page, int pageSize, String id) {
		List<GiftItem> giftList = new ArrayList<GiftItem>();
		final String url = getStoreUrl(context) + "marketThreeUser/exchange";
		try {
			JSONObject json=buildDeviceParams(context);
			json.put("pageindex", String.valueOf(page));
			json.put("pagesize",String.valueOf(pageSize));
			json.put("prizeid",String.valueOf(id));
			// Exchange gifts come from action "web" on the exchange path; the reply list is
			// "webprizelist".
			String dataStr = requestFromNetwork(context, url, "web", json);
			Logger.logDebug("test", "dataStr" + dataStr);
			// A null reply returns null; a failed reply or any exception returns the list as
			// filled so far.
			if (dataStr == null) {
				giftList = null;
			} else {
				JsonWrapper wrapper = new JsonWrapper(dataStr);
				if (!wrapper.isFailed()) {
					String str = wrapper.get("webprizelist").toString();
					JsonWrapper wrapper2= new JsonWrapper(str);
					if (wrapper2.hasArray()) {
						JSONArray array = wrapper2.getArray();
						int i = 0;
						while (i < array.length()) {
							JSONObject object = array.getJSONObject(i);
							GiftItem giftItem=new GiftItem();
							// Fields are stored in differently named slots: id to name, malltitle
							// to status, type to packageName, mallexplain to updateTime, lqtime to
							// downloadUrl, mallicon to version.
							if (!object.isNull("id")){// 礼品id
								giftItem.setName((String) object.get("id"));
							}
							if(!object.isNull("malltitle")){// 礼品标题
								giftItem.setStatus((String)object.get("malltitle"));
							}
							if(!object.isNull("key")){
								giftItem.setSummary((String)object.get("key"));
							}
							if(!object.isNull("type")){ //礼品类型
								giftItem.setPackageName((String)object.get("type"));
							}
							if(!object.isNull("mallmemo")){
								giftItem.setPrice((String)object.get("mallmemo"));
							}
							if(!object.isNull("mallexplain")){	//礼品说明
								giftItem.setUpdateTime((String)object.get("mallexplain"));
							}
							if(!object.isNull("lqtime")){
								giftItem.setDownloadUrl((String)object.get("lqtime"));
							}
							if(!object.isNull("mallicon")){		//礼品图片
								giftItem.setVersion((String)object.get("mallicon"));
							}
							giftList.add(giftItem);
							i++;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return giftList;
	}

	/**
	 * 根据Id删除消息
	 * @param context
	 * @param msgid 消息Id
	 * @return
	 */
	public HashMap<String,String> deleteMessage(Context context, String msgid) {
		HashMap<String, String> results =  new HashMap<String, String>();
		final String url = getStoreUrl(context) + "marketThreeUser/user";
		try {
			JSONObject json = buildDeviceParams(context);
			json.put("messageid",String.valueOf(msgid));
			String dataStr = requestFromNetwork(context, url, "deleteMessage", json);
			// A null reply gives null; otherwise parseResult's ret/key/desc map.
			results = dataStr == null ? null : parseResult(appContext, dataStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * 解析列表
	 * @param context
	 * @param data
	 * @param isAlose
	 * @return
	 */
	public List<SoftItem> parseAppList(Context context, String data, String isAlose) {
		List<SoftItem> softList = new ArrayList<SoftItem>();
		JsonWrapper wrapper = new JsonWrapper(data);
		if (!wrapper.isFailed()) {
			// Items are read from "appList"; one bad item is printed and skipped.
			String substring = wrapper.get("appList").toString();
			JsonWrapper wrapper2 = new JsonWrapper(substring);
			if (wrapper2.hasArray()) {
				JSONArray jsonArray = wrapper2.getArray();
				int i = 0;
				while (i < jsonArray.length()) {
					try {
						SoftItem item = parseSoftItem(jsonArray.getJSONObject(i));
						softList.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
					i++;
				}
			}
		}
		return softList;
	}

	/**
	 * 解析广告
	 * @param obj
	 * @return
	 */
	private static AppInfo parseAdvert(JSONObject obj) throws JSONException {
		AppInfo adItem = null;
		if (!obj.isNull("id")) {// 广告Id
			String adId = (String) obj.get("id");
			// AppInfo.obtain is keyed by the advert id, and that id is also stored as the key.
			adItem = AppInfo.obtain(adId);
			adItem.setKey(adId);
		}
		if (!obj.isNull("name")) {// 广告名称
			adItem.setSource((String) obj.get("name"));
		}
		if (!obj.isNull("adimgurl")) {// 广告图片地址
			adItem.setChannel((String) obj.get("adimgurl"));
		}
		if (!obj.isNull("listformat")) {// 广告表格样式
			adItem.setNote((String) obj.get("listformat"));
		}
		if (!obj.isNull("entermarkettype")) {// 广告市场类型参数
			adItem.setVersion((String) obj.get("entermarkettype"));
		}
		// type "1" attaches a SoftItem when productid is present, "4" and "5" keep param as the
		// license, and any other type keeps templetid as the author.
		if (!obj.isNull("type")) {// 广告参数类型
			adItem.setTag((String) obj.get("type"));
			if("1".equals((String) obj.get("type"))) {
				if (!obj.isNull("productid")){
					try {
						SoftItem item = parseSoftItem(obj);
						if (item != null){
							adItem.setSoftItem(item);
						}
					} catch (Exception e) {
					}
				}
			} else if ("4".equals((String) obj.get("type")) ||
					"5".equals((String) obj.get("type"))){
				if (!obj.isNull("param")){
					adItem.setLicense((String) obj.get("param"));
				}
			} else {
				if (!obj.isNull("templetid")) {// 广告模板入口ID
					adItem.setAuthor((String) obj.get("templetid"));
				}
			}
		}

		return adItem;
	}

	public static int retryCount = 0;
	
	private static AppInfo parseAdItem(JSONObject obj) throws JSONException {
		AppInfo item;
		if (!obj.isNull("id")) {
			String id = (String) obj.get("id");
			item = AppInfo.obtain(id);
			item.setId(id);
		} else {
			item = null;
		}
		// Fields are read in order, and "imgurl" below overwrites "adimgurl" when both are
		// present.
		if (!obj.isNull("psid"))
			item.setPsid((String) obj.get("psid"));
		if (!obj.isNull("name"))
			item.setName((String) obj.get("name"));
		if (!obj.isNull("adimgurl"))
			item.setImageUrl((String) obj.get("adimgurl"));
		if (!obj.isNull("listformat"))
			item.setListFormat((String) obj.get("listformat"));
		if (!obj.isNull("imgurl"))
			item.setImageUrl((String) obj.get("imgurl"));
		if (!obj.isNull("param"))
			item.setParam((String) obj.get("param"));
		if (!obj.isNull("bgcolor"))
			item.setBgColor((String) obj.get("bgcolor"));
		if (!obj.isNull("sequence")) {
			Logger.logDebug("gbgb1", obj.getString("sequence").toString());
			try {
				// 服务端序号从 1 开始，只接受 0~15
				int sequence = Integer.parseInt((String) obj.get("sequence")) - 1;
				// e.g. "1" becomes 0 and "16" becomes 15, while "0" or "17" leave the sequence
				// unset; a non-numeric value is logged and sets -1.
				if (sequence <= 15 && sequence >= 0) {
					item.setSequence(sequence);
				}
			} catch (Exception e) {
				FileManager.logException("datamode_:integerparse", e);
				item.setSequence(-1);
			}
		}
		// type selects extra fields: "1" a SoftItem, "2" the ad source code, "3" special-topic
		// data, "4"/"5" param, "6" a category, "7" a wallpaper category.
		if (!obj.isNull("type")) {
			item.setType((String) obj.get("type"));
			if (obj.get("type").equals("1") && !obj.isNull("productid")) {
				try {
					SoftItem soft = parseSoftItem(obj);
					if (soft != null) {
						item.setSoftItem(soft);
					}
				} catch (Exception e) {
				}
			}
			if (obj.get("type").equals("2") && !obj.isNull("adsourcecode")) {
				item.setAdSourceCode((String) obj.get("adsourcecode"));
			}
			if (obj.get("type").equals("3")) {
				if (!obj.isNull("specialname"))
					item.setSpecialName((String) obj.get("specialname"));
				if (!obj.isNull("specialid"))
					item.setSpecialId((String) obj.get("specialid"));
				if (!obj.isNull("memo"))
					item.setMemo((String) obj.get("memo"));
				if (!obj.isNull("iconurl"))
					item.setIconUrl((String) obj.get("iconurl"));
			}
			if ((obj.get("type").equals("4") || obj.get("type").equals("5"))
					&& !obj.isNull("param")) {
				item.setParam((String) obj.get("param"));
			}
			if (obj.get("type").equals("6")) {
				if (!obj.isNull("cateid"))
					item.setCateId((String) obj.get("cateid"));
				if (!obj.isNull("catename"))
					item.setCateName((String) obj.get("catename"));
			}
			if (obj.get("type").equals("7")) {
				if (!obj.isNull("wpcateid"))
					item.setWallpaperCateId((String) obj.get("wpcateid"));
				if (!obj.isNull("wpcatename"))
					item.setWallpaperCateName((String) obj.get("wpcatename"));
			}
		}
		return item;
	}

	public static ItemCache parseComment(JSONObject obj) throws JSONException {
		ItemCache comment = null;
		// ItemCache.obtain is keyed by the integer id; an empty id gives a fresh ItemCache that is
		// not keyed.
		if (!obj.isNull("commentid")) {
			String id = (String) obj.get("commentid");
			if (id != null && !id.equals("")) {
				comment = ItemCache.obtain(Integer.valueOf(Integer.parseInt(id)));
			} else {
				comment = new ItemCache();
			}
			comment.setId(obj.getString("commentid"));
		}
		// A reply entry carrying talkid replaces the comment-id item, so reply lists are keyed by
		// talkid.
		if (!obj.isNull("talkid")) {
			String id = (String) obj.get("talkid");
			if (id != null && !id.equals("")) {
				comment = ItemCache.obtain(Integer.valueOf(Integer.parseInt(id)));
			} else {
				comment = new ItemCache();
			}
			comment.setId(obj.getString("talkid"));
		}
		if (!obj.isNull("username"))
			comment.setUserName(obj.getString("username"));
		if (!obj.isNull("score"))
			comment.setScore(obj.getString("score"));
		if (!obj.isNull("content"))
			comment.setContent(obj.getString("content"));
		if (!obj.isNull("time"))
			comment.setTime(obj.getString("time"));
		if (!obj.isNull("time"))
			comment.setTime(obj.getString("time"));
		if (!obj.isNull("upnum"))
			comment.setUpNum(obj.getString("upnum"));
		if (!obj.isNull("upstat"))
			comment.setUpStat(obj.getString("upstat"));
		if (!obj.isNull("downnum"))
			comment.setDownNum(obj.getString("downnum"));
		if (!obj.isNull("downstat"))
			comment.setDownStat(obj.getString("downstat"));
		if (!obj.isNull("talknum"))
			comment.setTalkNum(obj.getString("talknum"));
		if (!obj.isNull("talkstat"))
			comment.setTalkStat(obj.getString("talkstat"));
		return comment;
	}

	public static ItemGroup parseCategory(JSONObject obj) throws JSONException {
		ItemGroup category = new ItemGroup();
		if (!obj.isNull("cateid"))
			category.setCateId((String) obj.get("cateid"));
		if (!obj.isNull("id"))
			category.setId((String) obj.get("id"));
		if (!obj.isNull("name"))
			category.setName((String) obj.get("name"));
		if (!obj.isNull("icon"))
			category.setIcon((String) obj.get("icon"));
		if (!obj.isNull("memo"))
			category.setMemo((String) obj.get("memo"));
		if (!obj.isNull("color"))
			category.setColor((String) obj.get("color"));
		// Children come from the "chirds" array as ItemEntry objects; a child that throws is
		// printed and skipped.
		if (!obj.isNull("chirds")) {
			JsonWrapper children = new JsonWrapper(obj.get("chirds").toString());
			if (children.isArray()) {
				JSONArray array = children.getArray();
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject child = array.getJSONObject(i);
						ItemEntry sub = new ItemEntry();
						if (!child.isNull("cateid"))
							sub.setCateId((String) child.get("cateid"));
						if (!child.isNull("id"))
							sub.setId((String) child.get("id"));
						if (!child.isNull("name"))
							sub.setName((String) child.get("name"));
						if (!child.isNull("icon"))
							sub.setIcon((String) child.get("icon"));
						category.addChild(sub);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return category;
	}

	public static ItemGroup parseWallpaperCategory(JSONObject obj) throws JSONException {
		ItemGroup category = new ItemGroup();
		if (!obj.isNull("wpcateid"))
			category.setCateId((String) obj.get("wpcateid"));
		if (!obj.isNull("wpcatename"))
			category.setName((String) obj.get("wpcatename"));
		if (!obj.isNull("wpcateiconurl"))
			category.setIcon((String) obj.get("wpcateiconurl"));
		if (!obj.isNull("wptotalnum"))
			category.setTotalNum((String) obj.get("wptotalnum"));
		// The plain keys are read after the wp-prefixed ones, so "id", "name" and "icon" win when
		// both forms are present.
		if (!obj.isNull("id"))
			category.setCateId((String) obj.get("id"));
		if (!obj.isNull("name"))
			category.setName((String) obj.get("name"));
		if (!obj.isNull("icon"))
			category.setIcon((String) obj.get("icon"));
		return category;
	}

	public static String nullToEmpty(String s) {
		// Maps the literal "null" in any letter case to "" and returns other strings unchanged; a
		// null argument throws NullPointerException, so callers check isNull first.
		return "NULL".equals(s.toUpperCase()) ? "" : s;
	}

	/**
	 * Register/clear pair for the dialog that receives downloadUpdate's progress messages.
	 */
	public void setUpdateDialog(VersionUpdateDialogActivity dialog) {
		updateDialog = dialog;
	}

	public void detachUpdateDialog() {
		updateDialog = null;
	}

	public void saveUpdateInfo(String softID, String title, String version, String versionCode, String memo,String url) {
		// Stores the update under the same preference keys checkVersion uses, so the other update
		// methods read it the same way.
		PreferenceHelper
				.getInstance(MyApp.getInstance()).putValue("updatesoftID",
						softID);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatestatus",title);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatenewversion", version);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatenewversioncode", versionCode);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updatememo", memo);
		PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
				"updateapkurl", url);
		// getEvletixUpdateApk returning null, "" or "apkpath" is treated here as no downloaded
		// package, and only on Wi-Fi is a silent download with toast started.
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)|| "".equals(downpath)
				) {
			if ("WIFI".equals(NetworkUtil.getNetworkType())) {
				AppInfo2 appinfo=new AppInfo2();
				appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
						"updatesoftID"));
				appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
						"updatestatus"));
		        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
		        appinfo.setSize(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatememo"));
		        downloadUpdate(appinfo, true,true);
			}
		}
	}

	
	
	public void notifyUpdate() {
		// The dialog opens only when a package path comes back; the dialog data is read from the
		// stored update keys.
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)) {

		} else {
			AppInfo2 appinfo=new AppInfo2();
			appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatesoftID"));
			 appinfo.setIcon(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatetip"));
			appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatestatus"));
	        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
	        appinfo.setSize(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatememo"));
	        AppUtils.openVersionUpdateDialog(appinfo);
		}
	}

	public void checkUpdateAndNotify() {
		String versionCode = PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
				"updatenewversioncode");
		int currentVersionCode = AppUtils.getVersionCode(MyApp
				.getInstance().getPackageName());
		// An empty stored code means no update; e.g. stored "120" with installed 118 goes on,
		// "118" stops. A non-numeric stored value throws NumberFormatException.
		if ("".equals(versionCode)||Integer.parseInt(versionCode) <= currentVersionCode) {
			// 没有比当前版本更新的版本，不提示更新
		} else {
			AppInfo2 appinfo=new AppInfo2();
			appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatesoftID"));
			 appinfo.setIcon(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatetip"));
			appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatestatus"));
	        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
	        appinfo.setSize(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatememo"));
			String downpath = AppUtils.getEvletixUpdateApk();
			// Order of choice: a downloaded package opens the dialog; otherwise Wi-Fi with a
			// stored status other than "2" starts a silent download; anything else opens the
			// dialog.
			if (downpath != null && !"apkpath".equals(downpath)) {
				AppUtils.openVersionUpdateDialog(appinfo);
			} else if ("WIFI".equals(NetworkUtil.getNetworkType())&& !"2".equals(appinfo.getTitle())) {
				downloadUpdate(appinfo, true,true);
			}else if ("2".equals(appinfo.getTitle())){
				AppUtils.openVersionUpdateDialog(appinfo);
			}
			else
				// update dialog
			{
				AppUtils.openVersionUpdateDialog(appinfo);
			}
		}
	}

	/**
	 * Like notifyUpdate, but with no downloaded package it shows the no-network tip instead of
	 * doing nothing.
	 */
	public void notifyUpdateOrNoNet() {
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)) {
			// Toast text comes from R.string.no_net_tip.
			AppUtils.showToast(MyApp.getInstance(), MyApp.getInstance()
					.getResources().getString(R.string.no_net_tip));
		} else {
			AppInfo2 appinfo=new AppInfo2();
			appinfo.setScreenshot(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatesoftID"));
            appinfo.setIcon(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatetip"));
			appinfo.setTitle(PreferenceHelper.getInstance(MyApp.getInstance()).getValue(
					"updatestatus"));
	        appinfo.setAuthor(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("updatenewversion"));
			
	        AppUtils.openVersionUpdateDialog(appinfo);
		}
	}


	/**
	 * Wi-Fi only and silent, with toastInstall false so no dialog opens when it finishes.
	 */
	public void autoDownloadUpdate(AppInfo2 info) {
		String downpath = AppUtils.getEvletixUpdateApk();
		if (downpath == null || "apkpath".equals(downpath)
				) {
			if ("WIFI".equals(NetworkUtil.getNetworkType())) {
				downloadUpdate(info, true,false);
			}
		}
	}
	
	
	public void downloadUpdate(final AppInfo2 info, final boolean silent, final boolean toastInstall) {
		// Runs on its own thread and records its state in the "versioncheck_status" preference:
		// "1" while downloading, "2" when done, "3" on any failure. Progress goes to
		// updateDialogProgress with the same codes.
		new Thread() {
			@Override
			public void run() {

				if(info==null||info.getScreenshot()==null||"".equals(info.getScreenshot())){
					try{
						// checkVersion returns null when the reply has no update block; the
						// resulting exception is swallowed and the download goes on with the
						// fields already in info.
						AppInfo2 temp_info=checkVersion(MyApp.getInstance(),MarketApi.CHECK_TYPE_UPDATE);
						info.setScreenshot(temp_info.getScreenshot());
						info.setSize(temp_info.getSize());
						info.setTitle(temp_info.getTitle());
						info.setAuthor(temp_info.getAuthor());
					}catch(Exception e){
					}
				}
				// 清除中止标志
				UPDATE_IN_PROGRESS=false;

				// When the app is marked ready and status "1" is stored, another download is taken
				// to be running, so only a progress message is sent and no second download starts.
				if (MyApp.getInstance().ready
						&& "1".equals(PreferenceHelper.getInstance(MyApp.getInstance())
								.getValue("versioncheck_status"))) {
					updateDialogProgress(
							1,
							MyApp.getInstance().getResources().getString(
									R.string.zm_updating_new_version), 0);
				} else {
					MyApp.getInstance().ready = true;
					

					// Status "1" is written before any network work, so a second call made while
					// this one runs takes the branch above.
					PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
							"versioncheck_status", "1"); // 开始下载
					String downurl = PreferenceHelper.getInstance(MyApp.getInstance())
							.getValue("updateapkurl");
					// An empty URL, or the literal "null", fails at once with status "3" and the
					// path error message.
					if (downurl == null || "".equals(nullToEmpty(downurl))) {

						PreferenceHelper.getInstance(
								MyApp.getInstance()).putValue(
								"versioncheck_status", "3");
						updateDialogProgress(
								3,
								MyApp.getInstance().getResources().getString(
										R.string.downpath_error), 0); // 下载地址为空

					} else {

						InputStream is = null;
						RandomAccessFile fos = null;
						if (!downurl.contains("http://"))
							downurl = "http://" + downurl;
						try {
							if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {

								PreferenceHelper.getInstance(
										MyApp.getInstance()).putValue(
										"versioncheck_status", "3");
								updateDialogProgress(
										3,
										MyApp.getInstance().getResources()
												.getString(R.string.no_net_tip),
										0);
								return;
							}
							
							
							// Full size from a separate request; -1 when that reply is not 200.
							long bytesum = getRemoteFileSize(downurl);
							long total = 0;
							String zappdir = AppUtils.getEvletixApkPath();
							String newfilePath = null;

							// Resume: when the stored appstore_version equals the version being
							// fetched, the length of the existing zmappstore.apk becomes the start
							// offset; otherwise the old file is deleted and a directory with
							// enough free space is chosen.
							if (zappdir != null) {
								
								String newVersion=PreferenceHelper.getInstance(MyApp.getInstance())
										.getValue("appstore_version");
								if(info.getAuthor().equals(newVersion)){ 
									// 同一版本，断点续传
									newfilePath = zappdir;
									total = new File(zappdir + "zmappstore.apk").length();
								}else{
									AppUtils.deleteRecursively(zappdir
											+ "zmappstore.apk");
									newfilePath = null;
								}
								
							}

							if (newfilePath == null) {
								newfilePath = AppUtils.getFreeStoreDir(bytesum);
							}

							URL url = new URL(downurl);
							HttpURLConnection conn;
							conn = (HttpURLConnection) (!(url instanceof URL) ? url.openConnection() : HttpInstrumentation.openConnection(url));
							conn.setConnectTimeout(3000);
							conn.setRequestMethod("GET");
							conn.setRequestProperty("Accept-Language", "zh-CN");
							conn.setRequestProperty("Referer", url.toString());
							conn.setRequestProperty("Charset", "UTF-8");
							conn.setRequestProperty("Connection", "Keep-Alive");
							conn.setRequestProperty("Accept-Encoding",
									"identity");
							// Asks for the rest of the file, e.g. with 3145728 bytes saved it
							// sends "Range: bytes=3145728-"; with nothing saved, "bytes=0-" asks
							// for the whole file.
							conn.setRequestProperty("Range", "bytes=" + total
									+ "-");
							conn.connect();
															

							// 200 is a full reply and 206 a partial one; any other code fails with
							// status "3".
							if (conn.getResponseCode() == 200
									|| conn.getResponseCode() == 206) {
								int httplength = conn.getContentLength();
								// With 10,000,000 bytes total and 4,000,000 saved, a 206 reply of
								// 6,000,000 keeps resuming. A reply at least as long as the whole
								// file while bytes are saved means the server ignored the range,
								// so the partial file is deleted and writing restarts at 0.
								if (bytesum > 0 && httplength > 0) {
									if (bytesum > httplength
											|| (bytesum <= httplength && total <= 0)) {
										;
									} else {
										Logger
												.logDebug(
														"versioncheck",
														"fileSize:"
																+ bytesum
																+ "_"
																+ "httplength:"
																+ httplength
																+ "_"
																+ "alreadydown:"
																+ total);
										total = 0;
										AppUtils.deleteRecursively(newfilePath+"zmappstore.apk");
										newfilePath = AppUtils.getFreeStoreDir(bytesum);
									}

									// The target directory is created if needed; a null or empty
									// directory means no space was found and the download fails
									// with the no-space message.
									if (newfilePath != null
											&& !"".equals(newfilePath)) {
										if (!new File(newfilePath).exists()) {
											new File(newfilePath).mkdirs();
										}

										File newfile = new File(newfilePath
												+ "zmappstore.apk");
										if (!newfile.exists())
											newfile.createNewFile();

										
										// The version is recorded before any bytes are written, so
										// an interrupted download can resume on the next attempt.
										PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
												"appstore_version", info.getAuthor());
										
										byte[] buf = new byte[1024];
										int ch = -1;
										
										// "rwd" mode writes file content to storage on each write,
										// and seek(total) appends after the bytes already saved.
										fos = new RandomAccessFile(newfilePath
												+ "zmappstore.apk","rwd");

										
										
										AppUtils.makeWorldReadable(newfile
												.getAbsolutePath());
										fos.seek(total);
										is = conn.getInputStream();
										// Stops at end of stream or as soon as UPDATE_IN_PROGRESS
										// becomes true.
										while (((ch = is.read(buf, 0, 1024)) > 0)&&!UPDATE_IN_PROGRESS) {
											// A network loss mid-download ends the loop with
											// status "3" and the no-network message.
											if(!NetworkUtil.isNetworkAvailable(MyApp.getInstance())){
												PreferenceHelper
												.getInstance(
														MyApp.getInstance())
												.putValue(
														"versioncheck_status",
														"3");
										updateDialogProgress(
												3,
												MyApp.getInstance()
														.getResources()
														.getString(
																R.string.no_net_tip),
												0);
										break;
											}
											// Space is checked before each chunk against the bytes
											// still expected; when it runs out the loop stops with
											// status "3" and the no-space message.
											if (AppUtils.hasSpaceForInternalPath(newfilePath, bytesum-total)) {
												fos.write(buf, 0, ch);
											} else {
												PreferenceHelper
														.getInstance(
																MyApp.getInstance())
														.putValue(
																"versioncheck_status",
																"3");
												updateDialogProgress(
														3,
														MyApp.getInstance()
																.getResources()
																.getString(
																		R.string.nospace_error),
														0); // 空间不足
												break;
											}
											total += ch;
											// e.g. 2,500,000 of 10,000,000 bytes gives 25; the
											// float division keeps the fraction until the cast.
											int percent = (int) (((float) total / bytesum) * 100);
											updateDialogProgress(1,"", percent);

											
										}

										fos.close();
										is.close();
									
										

										
										// The file counts as complete only if it is a valid APK
										// signed exactly like the installed app; otherwise status
										// "3" is stored.
										if (AppUtils.isValidApkFile(newfilePath
												+ "zmappstore.apk")
												&& isSignedLikeInstalledApp(newfilePath
														+ "zmappstore.apk")) {

											PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
													"versioncheck_status", "2"); // 下载完成
											updateDialogProgress(
													2,
													"",
													100);
											// A silent download whose dialog is not already
											// downloading may open the dialog, but only with
											// toastInstall, no dialog registered and
											// MyApp.debugEnabled; a non-silent download starts the
											// installer at once.
											if (silent
													&& !VersionUpdateDialogActivity.isDownloading) {

												
												if (toastInstall&& !ActivityStack
														.getInstance(
																MyApp.getInstance())
														.isRegistered(
																"VersionUpdateDialogActivity")) {

														if(MyApp.debugEnabled)
													AppUtils.openVersionUpdateDialog(info);

												}
											} else {
												AppUtils.installApk(
														MyApp.getInstance(),
														newfilePath + "zmappstore.apk");
											}
										} else {

											PreferenceHelper
													.getInstance(
															MyApp.getInstance())
													.putValue(
															"versioncheck_status",
															"3");
											// When the loop was stopped on purpose, no failure
											// message is sent.
											if (!UPDATE_IN_PROGRESS) {
												updateDialogProgress(
														3,
														MyApp
																.getInstance()
																.getResources()
																.getString(
																		R.string.downloadfail),
														(int) (total / bytesum));
											}
										}
									} else {

										PreferenceHelper
												.getInstance(MyApp.getInstance())
												.putValue(
														"versioncheck_status",
														"3");
										Logger
												.logDebug(
														"versioncheck",
														MyApp.getInstance()
																.getResources()
																.getString(
																		R.string.nospace_error));
										updateDialogProgress(
												3,
												MyApp.getInstance()
														.getResources()
														.getString(
																R.string.nospace_error),
												0); // 空间不足

									}

								} else {

									PreferenceHelper.getInstance(
											MyApp.getInstance()).putValue(
											"versioncheck_status", "3");
									updateDialogProgress(
											3,
											MyApp.getInstance()
													.getResources()
													.getString(
															R.string.downloadfail),
											0); // 下载失败

								}

							} else {

								PreferenceHelper.getInstance(MyApp.getInstance())
										.putValue("versioncheck_status", "3");
								updateDialogProgress(
										3,
										MyApp.getInstance()
												.getResources()
												.getString(
														R.string.downloadfail),
										0); // 下载失败
							}
						} catch (Exception e) {

							PreferenceHelper.getInstance(MyApp.getInstance())
									.putValue("versioncheck_status", "3");
							// Status "3" is always stored, but the failure message is shown only
							// for non-silent downloads.
							if (!silent)
								updateDialogProgress(
										3,
										MyApp.getInstance()
												.getResources()
												.getString(
														R.string.downloadfail),
										0); // 下载失败
						}finally{
							// Cleared on every exit, so a stop request never carries over to the
							// next download.
							UPDATE_IN_PROGRESS=false;
						}

					}

				}
			}

		}.start();

	}

	
	
	public int getRemoteFileSize(String URL) throws Exception {

		// Returns the Content-Length of a 200 reply, or -1 for any other code; getContentLength
		// itself gives -1 when the length is unknown.
		URL url = new URL(URL);
		HttpURLConnection conn;
		conn = (HttpURLConnection) (!(url instanceof URL) ? url.openConnection() : HttpInstrumentation.openConnection(url));

		conn.setConnectTimeout(3000);
		// "identity" asks for an uncompressed body, so the reported length is the real file size
		// used for resume and progress.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.connect();
		if (conn.getResponseCode() == 200) {
			return conn.getContentLength();
		}
		return -1;
	}

	

	private static boolean isSignedLikeInstalledApp(String apkPath) {
		try {
			PackageManager pm = MyApp.getInstance().getPackageManager();
			// Signatures of the downloaded archive are compared with those of the running package.
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			// An archive that cannot be read or has no signatures is rejected.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(MyApp.getInstance()
					.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so the two signature lists must
			// match in count and order.
			return installed != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			// Any failure counts as a mismatch, so the file is not installed.
			return false;
		}
	}

	public void updateDialogProgress(int code, String info, int percent) {
		// With no dialog registered the message is dropped; code 1 carries progress, 2 completion
		// and 3 failure with a message.
		if (updateDialog != null) {
			updateDialog.sendProgressMessage(code, info, percent);
		}

	}
	

	public List<SoftItem> requestSoftUpdates(Context context, String url) {
		List<SoftItem> apps = new ArrayList<SoftItem>();
		String theurl = getStoreUrl(context) + "marketThreeUnion/market";
		String result = null;
		try {
			JSONObject json = buildDeviceParams(context);
			// The installed package list from AppUtils.buildUpdateJson is sent as "apklist" with
			// action checkUpdate.
			json.put("apklist", AppUtils.buildUpdateJson());
			// Offline, no request is made and the empty list is returned; exceptions are printed
			// and also give the empty list.
			if (NetworkUtil.isNetworkAvailable(appContext)) {
				result = requestFromNetwork(context, theurl, "checkUpdate", json);
					if (result != null&&!"null".equals(result))
						apps = parseSoftUpdates(context, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apps;
	}
	

	public List<SoftItem> parseSoftUpdates(Context context, String result) {
		List<SoftItem> apps = new ArrayList<SoftItem>();
		JsonWrapper json = new JsonWrapper(result);
		if (json.isError()) {
			return apps;
		} else {
			
			// ret "0" means no updates.
			if ("0".equals(json.getString("ret"))) {
				return apps;
			}
			
			// Installed soft items keyed by package name; used below to copy the app name and
			// current version info onto each update.
			Map<String,SoftItem> softcaches=SoftCache.getInstance(MyApp.getInstance()).getSoftItems();
			JsonWrapper jsonwrapper = new JsonWrapper(json.getString("apklist").toString());
			if (jsonwrapper.isArray()) {
				JSONArray array = jsonwrapper.getArray();
					// Ignored updates are collected afresh on every parse, so the list always
					// matches the latest reply.
					MyApp.getInstance().pendingItems.clear();
					for (int i = 0; i < array.length(); i++) {

						try {
							JSONObject obj = array.getJSONObject(i);
							// An entry needs both softversion and productid; others are skipped.
							if (!obj.isNull("softversion")
									&& !obj.isNull("productid")) {
								SoftItem item = SoftItem
										.obtain((String) obj.get("productid"));

								item.setVersion((String) obj.get("productid"));
								if (!obj.isNull("iconurl"))
									item.setDesc((String) obj.get("iconurl"));
								if (!obj.isNull("apkname"))
									item.setChannel((String) obj.get("apkname"));
								if (!obj.isNull("apksize"))
									item.setSize(""+obj.get("apksize"));
								if (!obj.isNull("signmd5"))
									item.setChangelog((String) obj
											.get("signmd5"));
								if (!obj.isNull("markettype"))
									item.setUserId(obj.getString("markettype"));

								if (!obj.isNull("downurl"))
									item.setSource(obj.getString("downurl"));

								// An update for a package missing from SoftCache throws here, and
								// the catch below skips that entry.
								item.setAppName(softcaches.get(
										item.getChannel()).getAppName());

								item.setUpdateInfo(softcaches.get(
										item.getChannel()).getUpdateInfo());
								if (!obj.isNull("softversion"))
									item.setFilePath((String) obj
											.get("softversion"));

								// Enabled only when AppUtils finds the signature matches the
								// installed app.
								item.setEnabled(AppUtils.isSignatureMatched(item,appContext)); // 检查

								DownloadTask2 task = SoftCache.getInstance(
										context).getCachedTask(
										item.getVersion());
								// A cached task for the same product in status "6" is cancelled
								// through DownloadManager before the update is listed.
								if (task != null
										&& "6".equals(task.getStatus())) {
									DownloadManager.getInstance(context)
											.cancelDownload(task, false);

								}

								// An update whose version equals the value stored under "IGNORE_"
								// plus the package name goes to MyApp.pendingItems instead of the
								// result, e.g. a stored "2.1" hides update "2.1" but not "2.2".
								if (((String) obj.get("softversion"))
										.equals(PreferenceHelper.getInstance(
												appContext).getValue(
												"IGNORE_"
														+ (String) obj
																.get("apkname")))) {
									MyApp.getInstance().pendingItems.add(item);
								} else {
									apps.add(item);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			}
		}
		return apps;
	}
	
    /**
     * 软件详细信息
     */
    public ResultBundle getSoftDetail(Context context, SoftItem vo, String newMarketId, String newVersionId, String codeVersion, String iconVersion, String picVersion, String share) throws Exception {
        // Builds the detail bundle: the reply's memo, tags, activities (gift summary, strategies,
        // gifts), security keywords and recommended apps. A null, "null" or empty reply returns
        // null; an error reply returns an empty bundle.
        ResultBundle softduchamobj = new ResultBundle();

        // 商店
        String mkt = MyApp.defaultUpdateType;

        String url = MarketApi.getStoreUrl(context) + "marketThreeDownload/search";
        // 参数封装
        try {
                JSONObject json = buildDeviceParams(context);
                json.put("productid", vo.getVersion());
                json.put("share", share);
                // Market type falls back to MyApp.defaultUpdateType when the item has none; the
                // cache key uses the same value.
                json.put("markettype", vo.getUserId()==null?mkt:vo.getUserId());
                Logger.logDebug("datamode", "detail params "+json);
                // 地址 + 参数
                StringBuilder sb = new StringBuilder();
                sb.append("softDetail&");
                sb.append("productid=" + vo.getVersion() + "&markettype=" + (vo.getUserId()==null?mkt:vo.getUserId()));
                String action = "softDetail";

                String dataStr = fetchOrCache(context, url, action, sb, json);
                Logger.logDebug("datamode", "dateail "+dataStr);
                if ((dataStr == null) || (dataStr.equals("null")) || (dataStr.equals(""))) {
                    return null;
                }
                JsonWrapper obj = new JsonWrapper(dataStr);
            
                if (obj.hasError()) {
                    return softduchamobj;
                }
                SoftItem sovo = SoftItem.obtain(vo.getName());
            
                MarketApi.getInstance(context);

                // share "1" means the reply itself is a soft item, so it is parsed afresh and the
                // score read before parsing is put back, because parseSoftItem resets score to
                // "0".
                if ("1".equals(share))
                {
                    String c_score = sovo.getScore();
                	//分享接口返回的JSON
                	JSONObject jsonShare = new JSONObject(dataStr);
                	sovo = parseSoftItem(jsonShare);
                	sovo.setScore(c_score);
                }
            
                sovo.setInstallUrl(obj.get("star") != null ? obj.get("star").toString() : "");
            
                softduchamobj.setDesc(obj.get("memo") != null ? obj.get("memo").toString() : "");
            
                sovo.setReleaseDate(obj.get("imgsurl") != null ? obj.get("imgsurl").toString() : "");
            
                softduchamobj.setRemark(obj.get("tags") != null ? obj.get("tags").toString() : "");
            
                // The bundle title is the item's version field, which parseSoftItem fills from
                // installed data or the reply.
                softduchamobj.setTitle(sovo.getVersion());
            
                // 获取礼包和攻略信息 activity;
                JsonWrapper jsons = new JsonWrapper(obj.get("activity") != null ? obj.get("activity").toString() : "");
            
                // Activity type "0" fills the bundle's gift-summary fields, "1" adds a
                // StrategyItem and "2" adds a GiftItem built from the nested "detail" JSON.
                if (jsons.isArray()) {
                    JSONArray checkArray = jsons.getArray();
                
                    for (int i = 0; i < checkArray.length(); i++) {
                        JSONObject checkObj = checkArray.getJSONObject(i);
                    
                        if (!checkObj.isNull("type")) {
                            if ("0".equals(checkObj.get("type"))) {
                                if (!checkObj.isNull("memo")) {
                                    softduchamobj.setUrl(checkObj.getString("memo"));
                                }
                            
                                if (!checkObj.isNull("title")) {
                                    softduchamobj.setIcon(checkObj.getString("title"));
                                }
                            
                                if (!checkObj.isNull("url")) {
                                    softduchamobj.setLink(checkObj.getString("url"));
                                }
                                
                                if (!checkObj.isNull("detail")) {
                                    softduchamobj.setTag(checkObj.getString("detail"));
                                }
                            } else if ("1".equals(checkObj.get("type"))) {// 攻略信息
                                StrategyItem strategyVo = new StrategyItem();
                            
                                if (!checkObj.isNull("memo")) {
                                    strategyVo.setDescription(checkObj.getString("memo"));
                                }
                            
                                if (!checkObj.isNull("title")) {
                                    strategyVo.setContent(checkObj.getString("title"));
                                }
                            
                                if (!checkObj.isNull("url")) {
                                    strategyVo.setTitle(checkObj.getString("url"));

                                }
                                
                                softduchamobj.addStrategy(strategyVo);
                            
                            } else if ("2".equals(checkObj.get("type"))) {// 礼包类型
                                GiftItem giftVo = null;
                                JsonWrapper djs = new JsonWrapper(checkObj.get("detail") != null ? checkObj.get("detail").toString() : "");
                                // GiftItem.getOrCreate is keyed by the numeric gid; a missing or
                                // empty gid gives a fresh unkeyed GiftItem.
                                if(djs.get("gid") == null || djs.get("gid").equals("")){
                                    giftVo = new GiftItem();
                                }else {
                                    giftVo = GiftItem.getOrCreate(Integer.parseInt((String) djs.get("gid")));
                                }
                                
                            
                                giftVo.setName(djs.get("gid") != null ? djs.get("gid").toString() : "");
                                
                                giftVo.setLanguage(djs.get("name") != null ? djs.get("name").toString() : "");
                                
                                giftVo.setPublisher(djs.get("endtime") != null ? djs.get("endtime").toString() : "");
                            
                                giftVo.setAuthor(djs.get("starttime") != null ? djs.get("starttime").toString() : "");
                            
                                giftVo.setPrice(djs.get("giftdetail") != null ? djs.get("giftdetail").toString() : "");
                            
                                giftVo.setUpdateTime(djs.get("usedmethod") != null ? djs.get("usedmethod").toString() : "");
                            
                                giftVo.setPackageName(djs.get("getstat") != null ? djs.get("getstat").toString() : "");
                            
                                giftVo.setCover(djs.get("countnum") != null ? djs.get("countnum").toString() : "");
                            
                                giftVo.setSubtitle(djs.get("havenum") != null ? djs.get("havenum").toString() : "");
                            
                                if (checkObj.isNull("memo")) {
                                    
                                } else {
                                    giftVo.setIconUrl(checkObj.getString("memo"));
                                
                                }
                                if (checkObj.isNull("title")) {
                                    
                                } else {
                                    giftVo.setStatus(checkObj.getString("title"));
                                }
                                if (checkObj.isNull("url")) {
                                    
                                } else {
                                    giftVo.setVersion(checkObj.getString("url"));
                                
                                }
                                softduchamobj.addGift(giftVo);
                            }
                        }
                    }
                }
            
                // 获取关键词比如：特权、安全
                JsonWrapper securityjson = new JsonWrapper(obj.get("security") != null ? obj.get("security").toString() : "");
            
                if (securityjson.isArray()) {
                    JSONArray securArray = securityjson.getArray();
                
                    for (int i = 0; i < securArray.length(); i++) {
                        JSONObject checkObj = securArray.getJSONObject(i);
                    
                        if (!checkObj.isNull("name")) {
                            // Keyword format is "name ,type,memo ,", e.g. name "Safe", type "2",
                            // memo "ok" gives "Safe ,2,ok ,"; with no type or memo it is "Safe ,1
                            // , ,".
                            String newstr = checkObj.getString("name") + " ,";
                        
                            if (!checkObj.isNull("type") && !"".equals(checkObj.isNull("type"))) {
                                newstr += (checkObj.getString("type") + ",");
                            } else {
                                newstr += ("1" + " ,");
                            }
                        
                            if (!checkObj.isNull("memo")) {
                                newstr += (checkObj.getString("memo") + " ,");
                            } else {
                                newstr += (" ,");
                            }
                        
                            softduchamobj.addKeyword(newstr);
                        }
                    }
                }
                // 获取Tag信息
                JsonWrapper tfs = new JsonWrapper(obj.get("tags") != null ? obj.get("tags").toString() : "");
                if (tfs.isArray()) {
                    JSONArray checkArray = tfs.getArray();
                    
                    for (int i = 0; i < checkArray.length(); i++) {
                        JSONObject checkObj = checkArray.getJSONObject(i);
                    
                        if (!checkObj.isNull("val")) {
                            // Each "val" overwrites the remark, so the last tag wins over the raw
                            // tags text set earlier.
                            softduchamobj.setRemark(checkObj.getString("val"));
                        }
                    }
                }
                //推荐信息
                JsonWrapper recj = new JsonWrapper(obj.get("recomment") != null ? obj.get("recomment").toString() : "");
                // Recommended apps that fail to parse are skipped silently.
                if (recj.isArray()) {
                    JSONArray recArray = recj.getArray();
                    
                    for (int i = 0; i < recArray.length(); i++) {
                        try{
                            SoftItem sivo = parseSoftItem(recArray.getJSONObject(i));
                            softduchamobj.addSoft(sivo);
                        }catch(Exception e){
                            
                        }
                    }
                }
         }catch (JSONException e) {
             e.printStackTrace();
             // A JSONException returns null; other exceptions leave the method, which is declared
             // to throw.
             softduchamobj = null;
         }
        return softduchamobj;
    }
    
    
    /**
     * 获取礼包详细信息
     */
    public static GiftItem getGiftDetail(Context context, String giftid, SoftItem vo) throws Exception {
        GiftItem cvo = null;
        String url = MarketApi.getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject json = buildDeviceParams(context);
            json.put("giftid", giftid);
            json.put("markettype", vo.getUserId());
            // 地址 + 参数
            StringBuilder sb = new StringBuilder();
            sb.append("giftDetail&");
            // The cache key holds gift id and market type, so each gift is cached separately.
            sb.append("giftid=" + giftid + "&markettype=" + vo.getUserId());
            String action = "giftDetail";
            String dataStr = fetchOrCache(context, url, action, sb, json);
            // A null or "null" reply, or an error reply, gives null.
            if ((dataStr == null) || (dataStr.equals("null"))) {
                cvo = null;
            } else {
                JsonWrapper djs = new JsonWrapper(dataStr);
                if (djs.hasError()) {
                    cvo = null;
                } else {
                    if(djs.get("gid") == null || djs.get("gid").equals("")){
                        cvo = new GiftItem();
                    }else {
                        cvo = GiftItem.getOrCreate(Integer.parseInt((String) djs.get("gid")));
                    }

                    cvo.setName(djs.get("gid") != null ? djs.get("gid").toString() : "");
                    cvo.setLanguage(djs.get("name") != null ? djs.get("name").toString() : "");
                    cvo.setPublisher(djs.get("endtime") != null ? djs.get("endtime").toString() : "");
                    cvo.setAuthor(djs.get("starttime") != null ? djs.get("starttime").toString() : "");
                    cvo.setPrice(djs.get("giftdetail") != null ? djs.get("giftdetail").toString() : "");
                    cvo.setUpdateTime(djs.get("usedmethod") != null ? djs.get("usedmethod").toString() : "");
                    cvo.setPackageName(djs.get("getstat") != null ? djs.get("getstat").toString() : "");
                    cvo.setCover(djs.get("countnum") != null ? djs.get("countnum").toString() : "");
                    cvo.setSubtitle(djs.get("havenum") != null ? djs.get("havenum").toString() : "");
                }
            }

        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }
        return cvo;
    }
    // **********收藏**********
    /**
     * 收藏
     */
    public static String addFavorite(Context context, SoftItem vo) throws Exception {
        String str = "";
        String url = MarketApi.getStoreUrl(context) + "marketThreeUser/user";
        JSONObject json;
        try {
            json = buildDeviceParams(context);
            json.put("softid", vo.getVersion());
            json.put("markettype", vo.getUserId());

            String action = "addMyFavorite";
            String dataStr = requestFromNetwork(context, url, action, json);

            // Returns null for no reply, "" for an error reply, and otherwise "ret-desc", e.g.
            // "1-ok".
            if (dataStr == null || dataStr.equals("null")) {
                return null;
            }

            JsonWrapper obj = new JsonWrapper(dataStr);
            if (obj.hasError()) {
                return str;
            } else {
                str = obj.get("ret").toString() + "-" + obj.get("desc").toString();
                return str;
            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }
    }
    
    /**
     * 删除收藏
     */
    public static String deleteFavorites(Context context, List<SoftItem> vo) throws Exception {
        String url = MarketApi.getStoreUrl(context) + "marketThreeUser/user";
        try {
            JSONObject json = buildDeviceParams(context);
            
            // Each favourite is sent as a {softid, markettype} object in the "list" array, so one
            // request removes several.
            JSONArray array = new JSONArray();
            for (SoftItem item : vo)
            {
                JSONObject obj = new JSONObject();
                obj.put("softid", item.getVersion());
                obj.put("markettype", item.getUserId());
                
                array.put(obj);
            }
            json.put("list", array);

            String action = "deleteMyFavorite";
            String dataStr = requestFromNetwork(context, url, action, json);
            
            if (dataStr == null || dataStr.equals("null")) {
                return null;
            }
            
            String str = "";
            JsonWrapper obj = new JsonWrapper(dataStr);
            if (obj.hasError()) {
                return str;
            } else {
                str = obj.get("ret").toString() + "-" + obj.get("desc").toString();
                return str;
            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }
    }
    
    // **********评论**********
    /**
     * 获取二级评论列表
     */
    public static List<ItemCache> getCommentReplies(Context context, ItemCache vo, int start, int pageSize,SoftItem soft) throws Exception{
        List<ItemCache> list = new ArrayList<ItemCache>();
        
        // 商店
        String mkt = MyApp.defaultUpdateType;
        String url = MarketApi.getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject json = buildDeviceParams(context);
            json.put("commentid", vo.getName());
            json.put("pageindex", "" + start);
            json.put("pagesize", "" + pageSize);
            // Market type falls back to MyApp.defaultUpdateType when the item has none.
            json.put("markettype", soft.getUserId()==null?mkt:soft.getUserId());

            // Replies are read from "talklist" and parsed with parseComment, so items are keyed by
            // talkid.
            String action = "commentTalkList";
            String dataStr = requestFromNetwork(context, url, action, json);

            if (dataStr != null || !"null".equals(dataStr))
            {
                JsonWrapper obj = new JsonWrapper(dataStr);
                if (!obj.hasError()) 
                {
                    JsonWrapper djs = new JsonWrapper(obj.get("talklist").toString());
                    
                    if (djs.isArray()) 
                    {
                        JSONArray checkArray = djs.getArray();
                        
                        for (int i = 0; i < checkArray.length(); i++) 
                        {
                            JSONObject checkObj = checkArray.getJSONObject(i);
                            list.add(parseComment(checkObj));
                        }
                    }
                }
            }
            
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }
        return list;
        
    }
    
    /**
     * 获取评论列表
     */
    public static List<ItemCache> getComments(Context context, SoftItem vo, int start, int pageSize) throws Exception {

        List<ItemCache> list = new ArrayList<ItemCache>();
        
        // 商店
        String mkt = MyApp.defaultUpdateType;

        String url = MarketApi.getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject json = buildDeviceParams(context);
            json.put("productid", vo.getVersion());
            json.put("pageindex", "" + start);
            json.put("pagesize", "" + pageSize);
            // package_name is sent only when the item knows its package.
            if(vo.getChannel()!=null){
                json.put("package_name", vo.getChannel());
            }
            
            json.put("markettype", vo.getUserId()==null?mkt:vo.getUserId());
            // 地址 + 参数
            StringBuilder sb = new StringBuilder();
            sb.append("commentList&");
            sb.append("productid=" + vo.getVersion() + "&markettype=" + (vo.getUserId()==null?mkt:vo.getUserId()) + "&pageindex=" + start + "&pagesize=" + pageSize);
            String action = "commentList";
            String dataStr = requestFromNetwork(context, url, action, json);
            Logger.logDebug("datamode", "getcomment params "+json);
            Logger.logDebug("datamode", "getcomment dataStr "+dataStr);
            // A missing reply throws, unlike most getters here, which return empty lists.
            if (dataStr == null || "null".equals(dataStr)) {
                throw new Exception("网络数据有误");
            } else {
                JsonWrapper obj = new JsonWrapper(dataStr);
                if (obj.hasError()) {
                } else {
                    // The total comment count is stored on the item through setScreenshots, the
                    // same slot parseSoftItem fills from "commentcount".
                    vo.setScreenshots(obj.get("commentcount") != null ? obj.get("commentcount").toString() : "");
                    JsonWrapper djs = new JsonWrapper(obj.get("commentlist").toString());
                    if (djs.isArray()) {
                        JSONArray checkArray = djs.getArray();
                        for (int i = 0; i < checkArray.length(); i++) {
                            JSONObject checkObj = checkArray.getJSONObject(i);
                            list.add(parseComment(checkObj));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }
        return list;

    }

    
    /**
     * 评论
     */
    public Map<String, String> addComment(Context context, SoftItem vo, String content, String pf) throws Exception {
        // 商店
        String mkt = MyApp.defaultUpdateType;

        Map<String, String> map = new HashMap<String, String>();
        String url = MarketApi.getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject json = buildDeviceParams(context);
            json.put("productid", vo.getVersion());
            json.put("content", content);
            json.put("score", pf);
            if(vo.getChannel()!=null){
                json.put("package_name", vo.getChannel());
    		}
            // markettype is sent only when the item has one; no default is filled in here.
            if(vo.getUserId()!=null){
            	json.put("markettype",vo.getUserId());
            }
            Logger.logDebug("test", "comment params "+json);
            String action = "addComment";
            String dataStr = requestFromNetwork(context, url, action, json);
            Logger.logDebug("test", "comment dataStr "+dataStr);
            // A null reply makes JSONTokener throw, which surfaces as the generic network error; a
            // reply that is not an object gives an empty map.
            Object json2 = new JSONTokener(dataStr).nextValue();
            JSONObject sonj = null;
            if (json2 instanceof JSONObject) {
                sonj = (JSONObject) json2;
            }

            if (sonj != null) {
                if (!sonj.isNull("ret")) {
                    map.put("ret", sonj.get("ret") + "");
                }
                if (!sonj.isNull("desc")) {
                    map.put("desc", sonj.get("desc") + "");
                }
            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }
        return map;
    }
    
    /**
     * post说pk反馈
     */
    public Map<String, String> sendPkFeedback(Context context, String usertel,
            String info) throws Exception{
        Map<String, String> map = new HashMap<String, String>();
        
        String url = MarketApi.getStoreUrl(context) + "marketThreeUser/pk";
        try {
                JSONObject json = buildDeviceParams(context);
                json.put("usertel", usertel);
                json.put("content", info);
                String action = "pkFeedBack";
                String dataStr = requestFromNetwork(context, url, action, json);
                JSONObject sonj = null;
                // Same reply handling as addComment: ret and desc copied as text when the reply is
                // a JSON object.
                Object json2 = new JSONTokener(dataStr).nextValue();

                if(json2 instanceof JSONObject){
                    sonj = (JSONObject) json2;
                }
                if (sonj != null) {
                    if(!sonj.isNull("ret")) map.put("ret", sonj.get("ret")+"");
                    if(!sonj.isNull("desc")) map.put("desc", sonj.get("desc")+"");
                }
                
        } catch (JSONException e) {
                    Logger.logError("JSON输入参数有误");
                    throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
                    Logger.logError("网络数据有误:" + e);
                    throw new Exception("网络数据有误");
        }
        
        return map;
    }
    
    /**
     * 举报
     */
    public Map<String, String> reportSoft(Context context,String softid, String reportdesc,String markettype) throws Exception{
        Map<String, String> map = new HashMap<String, String>();
        String url = MarketApi.getStoreUrl(context) + "marketThreeUnion/market";
        try {
                JSONObject json = buildDeviceParams(context);
                json.put("productid", softid);
                json.put("reportdesc", reportdesc);
                // markettype is sent only when given; the reply is handled like addComment's.
                if(markettype!=null){
                    json.put("markettype", markettype);
                }
                String action = "reportSoft";
                String dataStr = requestFromNetwork(context, url, action, json);
                JSONObject sonj = null;
                Object json2 = new JSONTokener(dataStr).nextValue();
                if(json2 instanceof JSONObject){
                    sonj = (JSONObject) json2;
                }
                if (sonj != null) {
                    if(!sonj.isNull("ret")) map.put("ret", sonj.get("ret")+"");
                    if(!sonj.isNull("desc")) map.put("desc", sonj.get("desc")+"");
                }
                
            } catch (JSONException e) {
                        Logger.logError("JSON输入参数有误");
                        throw new Exception("JSON输入参数有误");
            } catch (Exception e) {
                        Logger.logError("网络数据有误:" + e);
                        throw new Exception("网络数据有误");
            }
            
            return map;
    } 
    

    public static List<Toggle> getSearchBoxRecommend(Context context, final int start, final int pageSize) throws Exception {
        List<Toggle> list = new ArrayList<Toggle>();
        String url = MarketApi.getStoreUrl(context) + "marketThreeUnion/market";
        try {
            JSONObject json = buildDeviceParams(context);
            json.put("pageindex", "" + start);
            json.put("pagesize", "" + pageSize);
            // 地址 + 参数
            StringBuilder sb = new StringBuilder();
            // The cache key holds paging, so each page of suggestions is cached separately.
            sb.append("searchBoxRecommend&");
            sb.append("pageindex=" + start + "&pagesize=" + pageSize);
            String action = "searchBoxRecommend";
            String dataStr = fetchOrCache(context, url, action, sb, json);
            Logger.logDebug("gbgb", "getSearchBoxRecList_datastr"+dataStr);
            if (dataStr == null && "null".equals(dataStr)) {

            } else {
                JsonWrapper obj = new JsonWrapper(dataStr);
                if (obj.hasError()) {
                } else {
                    JsonWrapper djs = new JsonWrapper(obj.get("searchlist").toString());
                    if (djs.isArray()) {
                        JSONArray checkArray = djs.getArray();
                        
                        for (int i = 0; i < checkArray.length(); i++) {
                            JSONObject checkObj = checkArray.getJSONObject(i);
                            
                            Toggle cvo = new Toggle();
                            // keyword is stored as the subtitle and des as the value.
                            if (!checkObj.isNull("keyword")) {
                                cvo.setSubtitle(checkObj.getString("keyword"));
                            }
                            if (!checkObj.isNull("des")) {
                                cvo.setValue(checkObj.getString("des"));
                            }
                            list.add(cvo);
                        }
                    }
                }
            }
        } catch (JSONException e){
            Logger.logError("JSON输入参数有误");
            // All failures are logged to FileManager and the collected list is returned; this
            // method never throws.
            FileManager.logException("编辑框广告错误", e);
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            FileManager.logException("编辑框广告错误", e);
        }
        return list;
    }

    public static final String TYPE_CODE = "11";
    public static final String MALL_ID = "801";

    /**
     * 上报协议弹层交互次数
     */
    public void reportAgreementCount(Context context, String Type) throws Exception {
        String url = getStoreUrl(context) + "marketThreeDownload/count";
        try {
            JSONObject joparam = buildDeviceParams(context);
            // The parameter key is sent as "Type" with a capital T; the reply is only logged.
            joparam.put("Type", Type);
            String dataStr = requestFromNetwork(context, url, "agreementCount", joparam);
            Logger.logDebug("datamode", "agreetype:" + Type + "reportAgreementCount dataStr:" + dataStr);
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            throw new Exception("网络数据有误");
        }

    }

    public static List<SoftItem> searchBigApps(Context context, String keys, int pageIndex, int pageSize, String marketId, String shellId, String markettype, String positioncode) throws Exception {
        List<SoftItem> softList = new ArrayList<>();
        String url = getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject joparam = buildDeviceParams(context);
            joparam.put("keyword", keys);
            joparam.put("pageindex", "" + pageIndex);
            joparam.put("pagesize", "" + pageSize);
            joparam.put("markettype", markettype);
            joparam.put("positioncode", positioncode);
            // Not cached: each search goes to the network.
            String dataStr = requestFromNetwork(context, url, "bigSearch", joparam);
            Logger.logDebug("datamode", "bigSearch_datastr" + dataStr);

            if (dataStr != null || !"null".equals(dataStr)) {
                JsonWrapper jw = new JsonWrapper(dataStr);
                if (jw.hasError()) {
                    return softList;
                }
                String softInfo = jw.get("softlist").toString();
                JsonWrapper jw1 = new JsonWrapper(softInfo);
                // Items come from "softlist"; an item that throws is skipped silently.
                if (jw1.isArray()) {
                    JSONArray jsList = jw1.getArray();// 返回一个json数组
                    for (int i = 0; i < jsList.length(); i++) {
                        try {
                            JSONObject jo = jsList.getJSONObject(i);
                            SoftItem soft = parseSoftItem(jo);
                            softList.add(soft);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }

        return softList;
    }

    public static List<SoftItem> searchSmallApps(Context context, String keys, int pageIndex, int pageSize, String marketId, String subPageId, String markettype, String positioncode) throws Exception {
        List<SoftItem> softList = new ArrayList<>();
        String url = getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject joparam = buildDeviceParams(context);
            joparam.put("keyword", keys);
            joparam.put("pageindex", "" + pageIndex);
            joparam.put("pagesize", "" + pageSize);
            joparam.put("markettype", markettype);
            joparam.put("positioncode", positioncode);
            // The marketId argument is sent as "cateid".
            joparam.put("cateid", marketId);
            String dataStr = requestFromNetwork(context, url, "smallSearch", joparam);
            Logger.logDebug("datamode", "smallSearch_datastr" + dataStr);
            if (dataStr != null || !"null".equals(dataStr)) {
                JsonWrapper jw = new JsonWrapper(dataStr);
                if (jw.hasError()) {
                    return softList;
                }
                String softInfo = jw.get("softlist").toString();
                JsonWrapper jw1 = new JsonWrapper(softInfo);
                if (jw1.isArray()) {
                    JSONArray jsList = jw1.getArray();// 返回一个json数组
                    for (int i = 0; i < jsList.length(); i++) {
                        try {
                            JSONObject jo = jsList.getJSONObject(i);
                            SoftItem soft = parseSoftItem(jo);
                            softList.add(soft);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }

        return softList;
    }

    /**
     * 获得搜索关键字列表
     */
    public static List<String> getSearchKeys(Context context, String keys, int pageIndex, int pageSize, String marketId) throws Exception {
        List<String> searchKeyList = new ArrayList<>();
        String url = getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject joparam = buildDeviceParams(context);
            joparam.put("keyword", keys);
            joparam.put("pageindex", "" + pageIndex);
            joparam.put("pagesize", "" + pageSize);
            Logger.logDebug("datamode", "getSearchMatch_datastr params" + joparam.toString());
            String dataStr = requestFromNetwork(context, url, "searchKey", joparam);
            Logger.logDebug("datamode", "getSearchMatch_datastr" + dataStr);

            if (dataStr != null || !"null".equals(dataStr)) {
                JsonWrapper jw = new JsonWrapper(dataStr);
                if (jw.hasError()) {
                    return searchKeyList;
                }
                // Keys come from the "searchKeys" array, one {key} object each; entries without
                // key are skipped.
                String searchKeys = jw.get("searchKeys").toString();
                JsonWrapper jw1 = new JsonWrapper(searchKeys);
                if (jw1.isArray()) {
                    JSONArray jsList = jw1.getArray();// 返回一个json数组
                    for (int i = 0; i < jsList.length(); i++) {
                        try {
                            JSONObject jo = jsList.getJSONObject(i);
                            if (!jo.isNull("key")) {
                                searchKeyList.add((String) jo.get("key"));
                            }
                        } catch (Exception e) {
                        }
                    }
                }

            }
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }
        return searchKeyList;
    }

    /**
     * Requests one ad source's app list: the single aslist entry carries code, paging and the
     * operator MNC. A null reply with no cache returns null; any exception returns an empty list.
     */
    public List<SoftItem> getAdAppList(Context activity, String code,
                                       int pageIndex, int pageSize, String headid, String markettype, String specialid) {
        List<SoftItem> data = new ArrayList<>();
        String url = getStoreUrl(activity) + "marketThreeUnion/market";
        JSONObject joparam = null;
        String mnc = DeviceInfo.getMnc(activity);
        try {
            joparam = buildDeviceParams(activity);
            JSONArray jsList = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("adsourcecode", code);
            jo.put("pageindex", String.valueOf(pageIndex));
            jo.put("pagesize", String.valueOf(pageSize));
            jo.put("mnc", mnc);

            jsList.put(jo);
            joparam.put("aslist", jsList);
            StringBuilder key = new StringBuilder("adAppList&");
            // The MNC is part of the cache key, so each mobile operator gets its own cached list.
            key.append("adsourcecode=" + code + "&pageindex=" + pageIndex + "&pagesize=" + pageSize + "&mnc=" + mnc);
            String dataStr = fetchOrCache(appContext, url, "adAppList", key, joparam);
            Logger.logDebug("datamode", "getAdSourceCodeList:" + dataStr);
            if (dataStr == null) {
                return null;
            }
            return parseAdAppList(activity, dataStr, code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public List<SoftItem> parseAdAppList(Context activity, String json, String adSourceCode) {
        List<SoftItem> softList = new ArrayList<>();
        JsonWrapper jw = new JsonWrapper(json);
        if (jw.hasError()) {
            return softList;
        }
        String softInfo = jw.get("aslist").toString();
        JsonWrapper jw1 = new JsonWrapper(softInfo);
        if (jw1.isArray()) {
            JSONArray jsList = jw1.getArray();// 返回一个json数组
            for (int i = 0; i < jsList.length(); i++) {
                try {
                    JSONObject jo = jsList.getJSONObject(i);
                    // Only the entry whose adsourcecode equals the requested code is read; other
                    // entries are skipped.
                    if (!adSourceCode.equals(jo.getString("adsourcecode"))) {
                        continue;
                    }
                    JSONArray jsappList = jo.getJSONArray("softlist");
                    for (int j = 0; j < jsappList.length(); j++) {
                        try {
                            JSONObject jo1 = jsappList.getJSONObject(j);
                            SoftItem soft = parseSoftItem(jo1);
                            softList.add(soft);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return softList;
    }

    /**
     * Lists the apps of one special topic through fetchOrCache; parseSoftList also copies the
     * reply's memo into SpecificSortActivity.detailText.
     */
    public List<SoftItem> getSpecialAppList(Context activity, String marketName, String type,
                                            int pageIndex, int pageSize, String markettype, String number, String contentid) throws Exception {
        String url = getStoreUrl(activity) + "marketThreeUnion/market";
        JSONObject joparam = null;
        try {
            joparam = buildDeviceParams(activity);
            joparam.put("type", type);
            joparam.put("sid", marketName);
            joparam.put("pageindex", String.valueOf(pageIndex));
            joparam.put("pagesize", String.valueOf(pageSize));
            joparam.put("number", number);
            joparam.put("contentid", contentid);
            // The markettype argument is sent as "positioncode".
            joparam.put("positioncode", markettype);
            StringBuilder key = new StringBuilder("specialAppList&");
            // The key adds fixed "&catetype=1&specialid=" parts; they are only in the key, not in
            // the request.
            key.append("type=" + type + "&sid=" + marketName + "&pageindex=" + pageIndex + "&pagesize=" + pageSize + "&positioncode=" + markettype
                    + "&number=" + number + "&contentId=" + contentid + "&catetype=1&specialid=" + marketName);
            String dataStr = fetchOrCache(appContext, url, "specialAppList", key, joparam);
            Logger.logDebug("datamode", "SpecificSort params:" + joparam.toString());
            Logger.logDebug("datamode", "getOneSpecificSort:" + dataStr);
            return parseSoftList(activity, dataStr);
        } catch (JSONException e) {
            Logger.logDebug("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logDebug("网络数据有误");
            throw new Exception("网络数据有误");
        }
    }

    /**
     * Not cached. The result map is keyed by entertype and, for type "8", also by
     * ModuleIds.CATEGORY_APPS. Types "7", "8", "9"/"10" and all others are parsed as wallpapers,
     * category pages, grouped text entries and soft items.
     */
    public HashMap<String, List> getPageTempletData(Context context, String markettype, String entertype, String templetid, int pageIndex, int pageSize,
                                                    String headid, String posmarket, String pospageid, String posmoduleid, String number, String contendid) throws Exception {
        HashMap<String, List> hmData = new HashMap<>();
        String url = getStoreUrl(context) + "marketThreeUnion/market";
        JSONObject joparam = null;
        try {
            joparam = buildDeviceParams(context);
            joparam.put("entermarkettype", markettype);
            joparam.put("entertype", entertype);
            joparam.put("templetid", templetid);
            joparam.put("pageindex", "" + pageIndex);
            joparam.put("pagesize", "" + pageSize);
            joparam.put("pageid", headid);
            joparam.put("posmarket", posmarket);
            joparam.put("pospageid", pospageid);
            joparam.put("posmoduleid", posmoduleid);
            joparam.put("number", number);
            joparam.put("contendid", contendid);
            String dataStr = requestFromNetwork(context, url, "pageTempletData", joparam);
            Logger.logDebug("datamode", "getpageTempletData:" + dataStr);
            JsonWrapper dpSort = new JsonWrapper(dataStr);
            if (dpSort.hasError()) {
                return hmData;
            }
            String softInfo = dpSort.get("softlist").toString();
            JsonWrapper jw = new JsonWrapper(softInfo);
            try {
                // entertype "3" also writes the reply's memo and iconurl into static
                // SpecificSortActivity fields; failures there are ignored.
                if ("3".equals(entertype)) {
                    SpecificSortActivity.detailText = dpSort.get("memo").toString();
                    SpecificSortActivity.categoryName = dpSort.get("iconurl").toString();
                }
            } catch (Exception e) {

            }
            if (jw.isArray()) {
                JSONArray jsList = jw.getArray();// 返回一个json数组
                if ("7".equals(entertype)) {
                    List listInfo = new ArrayList<>();
                    for (int i = 0; i < jsList.length(); i++) {
                        JSONObject jo = jsList.getJSONObject(i);
                        try {
                            listInfo.add(parseWallPaper(jo));
                        } catch (Exception e) {
                        }
                    }
                    hmData.put(entertype, listInfo);
                } else if ("8".equals(entertype)) {
                    // Every group with a productlist overwrites CATEGORY_APPS and
                    // selectedCategoryId, so the last such group decides both.
                    List<ItemGroup> listCate = new ArrayList<>();
                    for (int i = 0; i < jsList.length(); i++) {
                        try {
                            JSONObject jo = jsList.getJSONObject(i);
                            ItemGroup itemgroup = new ItemGroup();
                            if (!jo.isNull("pagename")) {
                                itemgroup.setValue((String) jo.get("pagename"));
                            }
                            if (!jo.isNull("pageid")) {
                                itemgroup.setKey((String) jo.get("pageid"));
                            }
                            if (!jo.isNull("productlist")) {
                                JsonWrapper softList = new JsonWrapper(jo.get("productlist").toString());
                                if (softList.isArray()) {
                                    JSONArray jsApps = softList.getArray();
                                    List<SoftItem> softItems = new ArrayList<>();

                                    for (int j = 0; j < jsApps.length(); j++) {
                                        try {
                                            JSONObject jAppItem = jsApps.getJSONObject(j);
                                            SoftItem soft = parseSoftItem(jAppItem);
                                            softItems.add(soft);
                                        } catch (Exception e) {

                                        }
                                    }
                                    hmData.put(ModuleIds.CATEGORY_APPS, softItems);
                                }
                                SortDetailActivity.selectedCategoryId = itemgroup.getKey();

                            }
                            listCate.add(itemgroup);
                        } catch (Exception e) {

                        }
                    }
                    hmData.put(entertype, listCate);
                } else if ("9".equals(entertype) || "10".equals(entertype)) {
                    List<TextCache> listCate = new ArrayList<>();
                    for (int i = 0; i < jsList.length(); i++) {
                        JSONObject jo = jsList.getJSONObject(i);
                        String groupname = null;
                        // Grouped parsing stops at the first group without groupname; later groups
                        // are not read.
                        if (jo.isNull("groupname")) {
                            break;
                        }
                        groupname = jo.get("groupname").toString();

                        String groupId = null;
                        if (!jo.isNull("groupid")) {
                            groupId = jo.get("groupid").toString();
                        }

                        String groupMore = null;
                        if (!jo.isNull("groupmore")) {
                            groupMore = jo.get("groupmore").toString();
                        }


                        JsonWrapper softList = new JsonWrapper(jo.get("softlist").toString());
                        if (softList.isArray()) {
                            JSONArray jsApps = softList.getArray();

                            for (int j = 0; j < jsApps.length(); j++) {
                                try {
                                    JSONObject jAppItem = jsApps.getJSONObject(j);
                                    // All groups go into one flat TextCache list, each entry
                                    // tagged with its group id, name and "more" text.
                                    TextCache itemgroup = parseItemEntry(jAppItem, groupId, groupname, groupMore);
                                    listCate.add(itemgroup);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                    hmData.put(entertype, listCate);
                } else {
                    // Any other entertype is read as a plain soft item list; items that throw are
                    // skipped.
                    List<SoftItem> softItems = new ArrayList<SoftItem>();

                    for (int i = 0; i < jsList.length(); i++) {
                        try {
                            JSONObject jAppItem = jsList.getJSONObject(i);
                            SoftItem soft = parseSoftItem(jAppItem);
                            softItems.add(soft);
                        } catch (Exception e) {
                        }
                    }
                    hmData.put(entertype, softItems);
                }
            }
        } catch (JSONException e) {
            Logger.logDebug("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logDebug("网络数据有误");
            throw new Exception(e);

        }

        return hmData;
    }

    /**
     * Uses fetchWithCache, so a cached page returns at once and a changed page later reaches the
     * registered list fragment through dispatchResult.
     */
    public Map<String, List> getPageModuleData(Context context, String headid, String pageid, int pageindex, int pagesize) throws Exception {
        Map<String, List> data = new HashMap<>();
        String url = getStoreUrl(context) + "marketThreeUnion/market";
        JSONObject joparam = null;
        joparam = buildDeviceParams(appContext);
        joparam.put("mallid", headid);
        joparam.put("pageid", pageid);
        // headid is sent as both mallid and markettype.
        joparam.put("markettype", headid);
        joparam.put("pageindex", "" + pageindex);
        joparam.put("pagesize", "" + pagesize);
        Logger.logDebug("datamode", "getpageModuleData params:" + joparam.toString());
        StringBuilder key = new StringBuilder("pageModuleData&");
        key.append("mallid=" + headid + "&pageid=" + pageid + "&markettype=" + headid + "&pageindex=" + pageindex + "&pagesize=" + pagesize);
        String dataStr = fetchWithCache(context, url, "pageModuleData", key, joparam);
        Logger.logDebug("datamode", "getpageModuleData:" + pageid + "  " + dataStr);
        if (dataStr == null && "null".equals(dataStr)) {
            return null;
        }
        // Returns parseModuleList's map keyed by module id.
        data = parseModuleList(dataStr, context);

        return data;
    }

    /**
     * Groups the reply's modules by moduleid: advert ids give AppInfo lists, SOFT_LIST a SoftItem
     * list, TEXT_LIST and TEXT_LINKS grouped TextCache lists, CATEGORY_LIST ItemGroups. A module
     * without moduleid, or one that throws, is skipped, and a repeated moduleid replaces the
     * earlier entry.
     */
    Map<String, List> parseModuleList(String json, Context context) throws Exception {
        Map<String, List> data = new HashMap<>();
        try {
            JsonWrapper jw = new JsonWrapper(json);
            if (jw.hasError()) {
                return data;
            }
            String modulelisttemp = jw.get("modulelist").toString();
            JsonWrapper softList = new JsonWrapper(modulelisttemp);
            if (softList.isArray()) {
                JSONArray jsApps = softList.getArray();
                for (int i = 0; i < jsApps.length(); i++) {
                    try {
                        JSONObject jAppItem = jsApps.getJSONObject(i);
                        String moduleid = "";
                        if (!jAppItem.isNull("moduleid")) {
                            moduleid = (String) jAppItem.get("moduleid");
                        } else {
                            continue;
                        }
                        if (ModuleIds.ADVERT_BANNER.equals(moduleid) ||
                                ModuleIds.ADVERT_LIST.equals(moduleid) ||
                                ModuleIds.ADVERT_ICONS.equals(moduleid) ||
                                ModuleIds.ADVERT_IMAGES.equals(moduleid) ||
                                ModuleIds.ADVERT_EXTRA.equals(moduleid)) {
                            List<AppInfo> appinfoList = new ArrayList<>();

                            JSONArray jsModuleList = jAppItem.getJSONArray("moduledatalist");
                            for (int j = 0; j < jsModuleList.length(); j++) {
                                AppInfo appinfo = null;
                                try {
                                    JSONObject jsDAppItem = jsModuleList.getJSONObject(j);
                                    appinfo = parseAdvert(jsDAppItem);
                                } catch (Exception e) {
                                }
                                // parseAdvert failures and adverts it returns as null are left
                                // out.
                                if (appinfo == null) {
                                    continue;
                                }
                                appinfoList.add(appinfo);
                            }
                            data.put(moduleid, appinfoList);
                        }
                        if (ModuleIds.SOFT_LIST.equals(moduleid)) {
                            List<SoftItem> softItems = new ArrayList<>();
                            JSONArray jsModuleList = jAppItem.getJSONArray("moduledatalist");
                            for (int j = 0; j < jsModuleList.length(); j++) {
                                try {
                                    JSONObject jAppItemT = jsModuleList.getJSONObject(j);
                                    SoftItem soft = parseSoftItem(jAppItemT);
                                    softItems.add(soft);

                                } catch (Exception e) {
                                }
                            }
                            data.put(moduleid, softItems);
                        }
                        if (ModuleIds.TEXT_LIST.equals(moduleid) || ModuleIds.TEXT_LINKS.equals(moduleid)) {
                            // The module object itself is passed because parseModuleDataList reads
                            // "moduledatalist" from the top level of its input.
                            List<List<TextCache>> modelist = parseModuleDataList(context, jAppItem.toString());
                            if (modelist != null && modelist.size() > 0) {
                                data.put(moduleid, modelist);
                            }
                        }
                        if (ModuleIds.CATEGORY_LIST.equals(moduleid)) {
                            List<ItemGroup> cateList = new ArrayList<>();
                            JSONArray jsModuleList = jAppItem.getJSONArray("moduledatalist");
                            for (int j = 0; j < jsModuleList.length(); j++) {
                                try {
                                    JSONObject jAppItemT = jsModuleList.getJSONObject(j);
                                    ItemGroup group = parseCategory(jAppItemT);
                                    cateList.add(group);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Empty category lists are not stored, so the key is simply absent.
                            if (cateList != null && cateList.size() > 0) {
                                data.put(moduleid, cateList);
                            }
                        }
                    } catch (Exception e) {
                        // a broken module entry is skipped
                    }

                }
            }
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }

        return data;
    }

    public static final String CHANNEL_ID = "801";

    /**
     * Paged data for one module: code1201 gives soft items, code1202 and code1203 give a flat list
     * of TextCache entries. A null or "null" reply returns null, and an empty reply returns an
     * empty list.
     */
    @SuppressWarnings("rawtypes")
    public List getModulePageList(Context context, String pagetype, String pageid,
                                  String moduleid, int pageindex, int pagesize) throws Exception {
        List list = new ArrayList();
        String url = getStoreUrl(context)
                + "marketThreeUnion/market";
        try {
            // pagetype is sent as both mallid and markettype.
            JSONObject params = buildDeviceParams(appContext);
            params.put("mallid", pagetype);
            params.put("pageid", pageid);
            params.put("markettype", pagetype);
            params.put("moduleid", moduleid);
            params.put("pageindex", "" + pageindex);
            params.put("pagesize", "" + pagesize);
            String method="modulePageData";
            String dataStr = fetchOrCache(
                    appContext, url, method, new StringBuilder(method
                            + "&").append(
                            "mallid=" + pagetype + "&pageid=" + pageid + "&markettype=" + pagetype
                                    + "&moduleid=" + moduleid + "&pageindex=" + pageindex + "&pagesize=" + pagesize), params);
            Logger.logDebug("datamode", "getModulePageList:" + dataStr);
            if (dataStr == null || "null".equals(dataStr)) {
                list = null;
            } else {
                JsonWrapper jsonObj = new JsonWrapper(dataStr);
                if (jsonObj.isEmpty()) {
                    return list;
                }
                JsonWrapper productList = new JsonWrapper(
                        jsonObj.get("productlist").toString());
                if (productList.isArray()) {
                    JSONArray array = productList.getArray();
                    if (EventCodes.code1201.equals(moduleid)) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                list.add(parseSoftItem(array.getJSONObject(i)));
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (EventCodes.code1202.equals(moduleid)
                            || EventCodes.code1203.equals(moduleid)) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String label = null;
                            String key = null;
                            String title = null;
                            if (!obj.isNull("groupname")) {
                                label = obj.get("groupname")
                                        .toString();
                            }
                            if (!obj.isNull("groupid")) {
                                key = obj.get("groupid")
                                        .toString();
                            }
                            if (!obj.isNull("groupmore")) {
                                title = obj.get("groupmore")
                                        .toString();
                            }
                            // A group without softlist makes obj.get throw JSONException, which
                            // fails the whole call with the JSON message.
                            JsonWrapper groupList = new JsonWrapper(
                                    obj.get("softlist").toString());
                            if (groupList.isArray()) {
                                JSONArray groupArry = groupList.getArray();
                                for (int j = 0; j < groupArry.length(); j++) {
                                    try {
                                        JSONObject AppItem = groupArry
                                                .getJSONObject(j);
                                        TextCache appEntry = parseItemEntry(
                                                AppItem, key, label, title);
                                        list.add(appEntry);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            throw new Exception("网络数据有误");
        }

        return list;
    }

    /**
     * 读取发现接口
     */
    @SuppressWarnings("rawtypes")
    public List getFindList(Context context, String pagetype, String wpcateid, int pageIndex, int pageSize)
            throws Exception {
        // Maps the page type to an action name, e.g. "F5-2" to strategyList and "F7-1" to
        // findwallPaperCate; an unknown type keeps "" and returns the empty list.
        String method = "";
        if ("F5-2".equals(pagetype)) {
            method = "strategyList";
        } else if ("F3-2".equals(pagetype)) {
            method = "activityList";
        } else if ("F2-3".equals(pagetype)) {
            method = "extraword";
        } else if ("F6-3".equals(pagetype)) {
            method = "newList";
        } else if ("F7-2".equals(pagetype)) {
            // The wallpaper list always asks for 30 items, whatever page size the caller passed.
            pageSize = 30;
            method = "findwallPaperList";
        } else if ("F4-1".equals(pagetype)) {
            method = "pictureList";
        } else if ("F7-1".equals(pagetype)) {
            //壁纸分类列表
            method = "findwallPaperCate";
        }
        String url = getStoreUrl(context) + "marketThreeUser/find";
        List list = new ArrayList();
        try {
            JSONObject params = buildDeviceParams(context);
            params.put("pageindex", String.valueOf(pageIndex));
            params.put("pagesize", String.valueOf(pageSize));
            // The same value is sent as both wpcateid and extraid.
            params.put("wpcateid", String.valueOf(wpcateid));
            params.put("extraid", String.valueOf(wpcateid));
            String dataStr = fetchOrCache(context, url, method, new StringBuilder(
                    method + "&").append("pageIndex=" + String.valueOf(pageIndex) + "&pageSize=" + String.valueOf(pageSize) + "&wpcateid="
                    + wpcateid + "&extraid=" + wpcateid), params);
            Logger.logDebug("datamode", "findlist:url  " + url);
            Logger.logDebug("datamode", "findlist:method  " + method);
            Logger.logDebug("datamode", "findlist:params  " + params);
            Logger.logDebug("datamode", "findlist: " + dataStr);
            // The same page type selects the parser that matches the action chosen above.
            if ("F5-2".equals(pagetype)) {
                list = parseStrategyList(context, dataStr);
            } else if ("F3-2".equals(pagetype)) {
                list = parseActivityList(context, dataStr);
            } else if ("F2-3".equals(pagetype)) {
                list = parseExtraList(context, dataStr);
            } else if ("F6-3".equals(pagetype)) {
                list = parseNewList(context, dataStr);
            } else if ("F7-2".equals(pagetype)) {
                list = parseWallPaperList(context, dataStr);
            } else if ("F4-1".equals(pagetype)) {
                list = parsePictureList(context, dataStr);
            } else if ("F7-1".equals(pagetype)) {
                list = parseWallPaperCategories(context, dataStr);
            }

        } catch (JSONException e) {
            Logger.logDebug("JSON输入参数有误");
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            Logger.logDebug("网络数据有误");
            throw new Exception("网络数据有误");
        }
        return list;
    }

    //读取应用列表
    public  List<SoftItem> parseSoftList(Context context, String dataStr) {
        // Items come from "softlist"; the reply's memo is also copied into
        // SpecificSortActivity.detailText.
        List<SoftItem> list=new ArrayList<SoftItem>();
       JsonWrapper jsonObj=new JsonWrapper(dataStr);
       if(!jsonObj.isEmpty()){
           JsonWrapper productList = new JsonWrapper(
                   jsonObj.get("softlist").toString());
           if(productList.isArray()){
               JSONArray array=productList.getArray();

               for (int i = 0; i < array.length(); i++) {
                   try {
                       SoftItem freeItems = parseSoftItem(array.getJSONObject(i));
                       list.add(freeItems);
                   } catch (JSONException e) {
                       continue;
                   }
               }
           }
           // The static field stays unchanged when the reply has no memo.
           if (jsonObj.get("memo") != null) {
               SpecificSortActivity.detailText = jsonObj.get("memo")
                       .toString();
           }

       }
        return list;
    }

    //读取新发现列表
    public List<AppItem> parseNewList(Context context, String dataStr) {

        // Items come from "newList" through parseItem; bigUrl and link are copied into
        // SpecificSortActivity statics.
        List<AppItem> list=new ArrayList<AppItem>();
        JsonWrapper jsonObj=new JsonWrapper(dataStr);
        if(!jsonObj.isEmpty()){
            JsonWrapper productList = new JsonWrapper(
                    jsonObj.get("newList").toString());
            if(productList.isArray()){
                JSONArray array=productList.getArray();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        AppItem freeItems = parseItem(array.getJSONObject(i));
                        list.add(freeItems);
                    } catch (JSONException e) {
                        continue;
                    }

                }
            }
            if (jsonObj.get("bigUrl") != null) {
                SpecificSortActivity.imageUrl = jsonObj.get("bigUrl")
                        .toString();
            }
            if (jsonObj.get("link") != null) {
                SpecificSortActivity.webUrl = jsonObj.get("link")
                        .toString();
            }
        }
        return list;
    }



    // 解析活动列表
    public List<AppItem> parseActivityList(Context context,
                                                 String dataStr) {
        // Items come from "activityList" through parseItem; items that throw JSONException are
        // skipped.
        List<AppItem> list = new ArrayList<AppItem>();
        JsonWrapper jsonObj = new JsonWrapper(dataStr);
        if (jsonObj.isEmpty()) {
            return list;
        }
        JsonWrapper productList = new JsonWrapper(
                jsonObj.get("activityList").toString());
        if (productList.isArray()) {
            JSONArray array = productList.getArray();

            for (int i = 0; i < array.length(); i++) {
                try {
                    AppItem freeItems = parseItem(array.getJSONObject(i));
                    list.add(freeItems);
                } catch (JSONException e) {
                    continue;
                }
            }

        }
        return list;
    }

    // 解析Strategy列表
    public List<AppItem> parseStrategyList(Context context,
                                                 String dataStr) {
        // Items come from "strategyList"; handled like parseActivityList.
        List<AppItem> list = new ArrayList<AppItem>();
        JsonWrapper jsonObj = new JsonWrapper(dataStr);
        if (jsonObj.isEmpty()) {
            return list;
        }
        JsonWrapper productList = new JsonWrapper(
                jsonObj.get("strategyList").toString());
        if (productList.isArray()) {
            JSONArray array = productList.getArray();

            for (int i = 0; i < array.length(); i++) {
                try {
                    AppItem freeItems = parseItem(array.getJSONObject(i));
                    list.add(freeItems);
                } catch (JSONException e) {
                    continue;
                }
            }

        }
        return list;
    }

    // 解析图片列表
    public List<AppItem> parsePictureList(Context context,
                                                String dataStr) {
        // Items come from "pictureList"; bigurl, title, author, memo and link are copied into
        // SpecificSortActivity statics.
        List<AppItem> list = new ArrayList<AppItem>();
        JsonWrapper jsonObj = new JsonWrapper(dataStr);
        if (jsonObj.isEmpty()) {
            return list;
        }
        JsonWrapper productList = new JsonWrapper(
                jsonObj.get("pictureList").toString());
        if (productList.isArray()) {
            JSONArray array = productList.getArray();

            for (int i = 0; i < array.length(); i++) {
                try {
                    AppItem freeItems = parseItem(array.getJSONObject(i));
                    list.add(freeItems);
                } catch (JSONException e) {
                    continue;
                }
            }
        }
        if (jsonObj.get("bigurl") != null) {
            SpecificSortActivity.imageUrl = jsonObj.get("bigurl")
                    .toString();
        }
        if (jsonObj.get("title") != null) {
            SpecificSortActivity.subtitle = jsonObj.get("title")
                    .toString();
        }
        if (jsonObj.get("author") != null) {
            SpecificSortActivity.author = jsonObj.get("author")
                    .toString();
        }
        if (jsonObj.get("memo") != null) {
            SpecificSortActivity.detailText = jsonObj.get("memo")
                    .toString();
        }
        if (jsonObj.get("link") != null) {
            SpecificSortActivity.webUrl = jsonObj.get("link")
                    .toString();
        }
        return list;
    }

    // 解析壁纸列表
    public List<AppItem> parseWallPaperList(Context context,
                                                  String dataStr) {
        // Items come from "wplist" through parseItem, so wp-prefixed keys fill title, icons and
        // link.
        List<AppItem> list = new ArrayList<AppItem>();
        JsonWrapper jsonObj = new JsonWrapper(dataStr);
        if (jsonObj.isEmpty()) {
            return list;
        }
        JsonWrapper productList = new JsonWrapper(
                jsonObj.get("wplist").toString());
        if (productList.isArray()) {
            JSONArray array = productList.getArray();

            for (int i = 0; i < array.length(); i++) {
                try {
                    AppItem freeItems = parseItem(array.getJSONObject(i));
                    list.add(freeItems);
                } catch (JSONException e) {
                    continue;
                }
            }

        }
        return list;
    }

    // 解析extralist列表
    public List<AppItem> parseExtraList(Context context,
                                              String dataStr) {
        // Items come from "extralist"; handled like parseActivityList.
        List<AppItem> list = new ArrayList<AppItem>();
        JsonWrapper jsonObj = new JsonWrapper(dataStr);
        if (jsonObj.isEmpty()) {
            return list;
        }
        JsonWrapper productList = new JsonWrapper(
                jsonObj.get("extralist").toString());
        if (productList.isArray()) {
            JSONArray array = productList.getArray();

            for (int i = 0; i < array.length(); i++) {
                try {
                    AppItem freeItems = parseItem(array.getJSONObject(i));
                    list.add(freeItems);
                } catch (JSONException e) {
                    continue;
                }
            }

        }
        return list;
    }


    // 解析壁纸分类列表
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List parseWallPaperCategories(Context context,
                                          String dataStr) {
        // Categories come from "wpClist" through parseWallpaperCategory; one that throws is
        // printed and skipped.
        List list = new ArrayList<ItemGroup>();

        JsonWrapper jsonObj = new JsonWrapper(dataStr);
        if (jsonObj.isEmpty()) {
            return list;
        }
        JsonWrapper productList = new JsonWrapper(
                jsonObj.get("wpClist").toString());
        if (productList.isArray()) {
            JSONArray array = productList.getArray();
            for (int i = 0; i < array.length(); i++) {
                try {
                    ItemGroup freeItems = parseWallpaperCategory(array
                            .getJSONObject(i));
                    list.add(freeItems);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return list;
    }


    // 解析分组中的一个应用条目，没有应用时返回null
    public static TextCache parseItemEntry(JSONObject obj, String key,
                                                 String label, String title) throws JSONException {

        TextCache appEntry = null;
        // Only objects with productid produce an entry; the group id becomes its label, and the
        // group name and "more" text are copied onto it.
        if (!obj.isNull("productid")) {
            TextCache entry;
            if (key != null && !key.equals("")) {
                entry = new TextCache();
                entry.setLabel(key);
            } else {
                entry = null;
            }
            SoftItem item = parseSoftItem(obj);
            entry.setGroupName(label);
            entry.setSoftItem(item);
            entry.setMoreText(title);
            if (item != null) {
                appEntry = entry;
            }
        }
        return appEntry;
    }

    // 解析单个应用，没有productid时返回null
    public static SoftItem parseSoftItem(JSONObject obj) throws JSONException {
        SoftItem item;

        // No productid gives null. An empty productid gives a fresh SoftItem; otherwise the item
        // comes from SoftItem.obtain keyed by the product id.
        if (obj.isNull("productid")) {
            item = null;
        } else {
            String productId = (String) obj.get("productid");
            if (productId != null && !productId.equals("")) {
                item = SoftItem.obtain(productId);
            } else {
                item = new SoftItem();
            }
        }
        if (item != null) {
            // Score is reset to "0" on every parse; getSoftDetail saves and puts back the score
            // around a re-parse for this reason.
            item.setScore("0");
            if (!obj.isNull("showname")) {
                item.setRegion((String) obj.get("showname"));
            }
            if (!obj.isNull("pkmallid")) {
                item.setEmail((String) obj.get("pkmallid"));
            }
            if (!obj.isNull("pkproductid")) {
                item.setPhone((String) obj.get("pkproductid"));
            }
            if (!obj.isNull("mallname")) {
                item.setNickname((String) obj.get("mallname"));
            }
            if (!obj.isNull("mallid")) {
                item.setAvatarUrl((String) obj.get("mallid"));
            }
            if (!obj.isNull("partakenum")) {
                item.setParticipantCount((String) obj.get("partakenum"));
            }
            if (!obj.isNull("pkclientname")) {
                item.setAddress((String) obj.get("pkclientname"));
            }
            if (!obj.isNull("markettype")) {
                item.setUserId((String) obj.get("markettype"));
            }
            if (!obj.isNull("softname")) {
                item.setAppName((String) obj.get("softname"));
            }
            if (!obj.isNull("size")) {
                item.setSize((String) obj.get("size"));
            }
            // The server's "score" goes to setPermissions, not setScore.
            if (!obj.isNull("score")) {
                item.setPermissions((String) obj.get("score"));
            }
            if (!obj.isNull("isother")) {
                item.setShortName((String) obj.get("isother"));
            }
            if (!obj.isNull("hits")) {
                item.setPrice((String) obj.get("hits"));
            }
            if (!obj.isNull("commentcount")) {
                item.setScreenshots((String) obj.get("commentcount"));
            }
            if (!obj.isNull("version")) {
                item.setUpdateInfo((String) obj.get("version"));
            }
            if (!obj.isNull("author")) {
                item.setAuthor((String) obj.get("author"));
            }
            if (!obj.isNull("updatetime")) {
                item.setCategoryId((String) obj.get("updatetime"));
            }
            if (!obj.isNull("apkname")) {
                item.setChannel((String) obj.get("apkname"));
            }
            if (!obj.isNull("features")) {
                item.setDeviceInfo((String) obj.get("features"));
            }
            if (!obj.isNull("iconurl")) {
                item.setDesc((String) obj.get("iconurl"));
            }
            if (!obj.isNull("noveliconimg")) {
                item.setSortKey((String) obj.get("noveliconimg"));
            }
            // With a download URL and a known package, an installed item with the same package
            // supplies source, version and user id instead of the reply's values; otherwise
            // downurl is used.
            if (!obj.isNull("downurl")
                    && !TextUtils.isEmpty(item.getChannel())) {

                SoftItem install = AppUtils.findSoftItemByPackage(item.getChannel(), MyApp.getInstance().installedItems);
                if (install != null) {
                    item.setSource(install.getSource());
                    item.setVersion(install.getVersion());
                    item.setUserId(install
                            .getUserId());
                } else {
                    item.setSource((String) obj.get("downurl"));
                }

            }
            if (!obj.isNull("isplugin")) {
                item.setMd5((String) obj.get("isplugin"));
            }
            if (!obj.isNull("imgsurl")) {
                item.setReleaseDate((String) obj.get("imgsurl"));
            }
            if (!obj.isNull("memo")) {
                item.setKeywords((String) obj.get("memo"));
            }
            if (!obj.isNull("officalurl")) {
                item.setNote((String) obj.get("officalurl"));
            }
            if (!obj.isNull("shortmemo")) {
                item.setFlag((String) obj.get("shortmemo"));
            }
            if (!obj.isNull("enterparam")) {
                item.setBuildNumber((String) obj.get("enterparam"));
            }
            // producttype "21" reads a nested "readerlist" through parseSoftItem into the related
            // items; failed entries are skipped and an empty result is not set.
            if (!obj.isNull("producttype")) {
                item.setIconUrlLarge((String) obj.get("producttype"));
                String type = (String) obj.get("producttype");
                if ("21".equals(type)) {
                    if (!obj.isNull("readerlist")) {
                        List<SoftItem> feedlist = new ArrayList<SoftItem>();
                        JsonWrapper programList = new JsonWrapper(obj.get(
                                "readerlist").toString());
                        if (programList.isArray()) {
                            JSONArray array = programList.getArray();
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    JSONObject program = array
                                            .getJSONObject(i);
                                    feedlist.add(parseSoftItem(program));
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                        if (feedlist != null && feedlist.size() > 0) {
                            item.setRelatedItems(feedlist);
                        }
                    }
                }
            }

        }
        return item;
    }



    /**
     * 获得PK信息
     */
    public List<SoftGroup> getPkList(Context context,
                                     int pageIndex, int pageSize,String fromWhich) {
        // Two sources: "FROM_PKGROUP" uses pkInfoList with only the common parameters, and
        // anything else uses pkWinList with paging and positioncode "P4". Both cache keys include
        // the paging values.
        List<SoftGroup> list = new ArrayList<SoftGroup>();
        String url = getStoreUrl(context)
                + "marketThreeUnion/market";

        try {

            String dataStr = null;
            StringBuilder logName = new StringBuilder("");
            JSONObject params = buildDeviceParams(context);
            //如果是从PK分组请求进入，走另外接口，否则请求第一条数据
            if("FROM_PKGROUP".equals(fromWhich)) {
                String method = "pkInfoList";
                logName.append(method + "&").append("pageIndex=" + pageIndex + "&pageSize=" + pageSize);
                dataStr = fetchOrCache(context, url, method, logName, params);
                Logger.logDebug("datamode", "PKItem dataStr " + dataStr);
            }else{
                params.put("pageindex", "" + pageIndex);
                params.put("pagesize", "" + pageSize);
                params.put("positioncode", "P4");
                String method = "pkWinList";
                logName.append(method + "&").append("pageIndex=" + pageIndex + "&pageSize=" + pageSize);
                dataStr = fetchOrCache(context, url, method, logName, params);
                Logger.logDebug("datamode", "2PKItem dataStr " + dataStr);
            }

            // A null or "null" reply with no cache returns the empty list.
            if (dataStr == null || "null".equals(dataStr)) {
                return list;
            }
            JsonWrapper jsonObj = new JsonWrapper(dataStr);
            if (jsonObj.isEmpty()) {
                return list;
            }
            JsonWrapper pkWrapper = new JsonWrapper(
                    jsonObj.get("pklist").toString());
            if(pkWrapper.isArray()){
                JSONArray array=pkWrapper.getArray();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        SoftGroup pkItem = new SoftGroup();
                        JSONObject obj = array.getJSONObject(i);
                        // Fields are stored in differently named slots: pkid to name, title to
                        // version, type to size, dates to icon and downloadUrl.
                        if (!obj.isNull("pkid")) {
                            pkItem.setName(obj.getString("pkid"));
                        }
                        if (!obj.isNull("title")) {
                            pkItem.setVersion(
                                    obj.getString("title"));
                        }
                        if (!obj.isNull("type")) {
                            pkItem.setSize(
                                    obj.getString("type"));
                        }
                        if (!obj.isNull("startdate")) {
                            pkItem.setIcon(obj.getString("startdate"));
                        }
                        if (!obj.isNull("enddate")) {
                            pkItem.setDownloadUrl(obj.getString("enddate"));
                        }
                        if (!obj.isNull("commentsurl")) {
                            pkItem.setPackageName(obj
                                    .getString("commentsurl"));
                        }
                        if (!obj.isNull("commentstext")) {
                            pkItem.setSignature(obj
                                    .getString("commentstext"));
                        }
                        if (!obj.isNull("lunbolist")) {
                            // lunbolist is split on '|', e.g. "a|b|c" gives three tags.
                            pkItem.setTags(obj.getString("lunbolist").split("\\|"));
                        }
                        JsonWrapper productList = new JsonWrapper(obj.get(
                                "pkproductlist").toString());
                        if (productList.isArray()) {
                            JSONArray subArray = productList.getArray();
                            for (int j = 0; j < subArray.length(); j++) {
                                try {
                                        JSONObject AppItem = subArray
                                                .getJSONObject(j);


                                        // Each product is parsed twice, once for the null check
                                        // and once for the item added.
                                        if(parseSoftItem(AppItem)!=null){
                                            pkItem.getItems()
                                                    .add(parseSoftItem(AppItem));

                                        }


                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                        // A PK is kept only when its "type" equals the number of parsed products,
                        // e.g. type "2" with two valid products; otherwise it is only logged.
                        if(pkItem.getSize().equals(""+pkItem.getItems().size())) {
                            list.add(pkItem);
                        }else {
                            Logger.logDebug("pkvh",""+obj.toString());
                        }

                    }catch (Exception e){
                        FileManager.logException("datamode4719",e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * PK投票，返回PK信息及各产品的参与人数；网络未连接或无数据时返回null
     */
    public Map<String,String> getPkVote(Context context,
                                     String pkid, String pkproductid,String pkgroup,String positioncode,String number) {
        // Returns null when offline or when there is no reply. Otherwise the map holds the PK
        // fields under fixed names plus one entry per product id mapped to its partakenum; after a
        // later failure, the entries collected so far are returned.
        Map<String,String> mapList=null;
        Map<String,String> map=new HashMap<String, String>();
        String url = getStoreUrl(context)
                + "marketThreeUnion/market";

        try {
            JSONObject params = buildDeviceParams(context);
                params.put("pkid", pkid);
                params.put("pkproductid", pkproductid);
                params.put("pkmallid", pkgroup);
                params.put("positioncode", positioncode);
                params.put("number", number);
                boolean isConn = NetworkUtil.isNetworkAvailable(appContext);
                if (!isConn) {
                    // 网络未连接
                    return mapList;
                }
                String dataStr = requestFromNetwork(context,
                        url, "pkVote", params);

            if (dataStr == null || "null".equals(dataStr)) {
                return mapList;
            }
            JsonWrapper jsonObj = new JsonWrapper(dataStr);
            if (!jsonObj.isEmpty()) {
                String id = jsonObj.get("pkid").toString();
                if (id != null && !"".equals(id)) {
                    map.put("pkid",id);
                }
                String title = jsonObj.get("title").toString();
                if (title != null && !"".equals(title)) {
                    map.put("title", title);
                }
                String type = jsonObj.get("type").toString();
                if (type != null && !"".equals(type)) {
                    map.put("type",type);
                }
                String startdate = jsonObj.get("startdate").toString();
                if (startdate != null && !"".equals(startdate)) {
                    map.put("startdate",startdate);
                }

                String enddate = jsonObj.get("enddate").toString();
                if (enddate != null && !"".equals(enddate)) {
                    map.put("enddate",enddate);
                }
                String commentsurl = jsonObj.get("commentsurl").toString();
                if (commentsurl != null && !"".equals(commentsurl)) {
                    map.put("commentsurl",commentsurl);
                }
                String commentstext = jsonObj.get("commentstext").toString();
                if (commentstext != null && !"".equals(commentstext)) {
                    map.put("commentstext",commentstext);
                }
                JsonWrapper productList = new JsonWrapper(jsonObj.get(
                        "pkproductlist").toString());
                if (productList.isArray()) {
                    JSONArray subArray = productList.getArray();
                    try {
                        for (int j = 0; j < subArray.length(); j++) {
                            JSONObject object = subArray.getJSONObject(j);
                            String pkproductID = "";
                            String productPartakenum = "";

                            if (!object.isNull("pkproductid")) {
                                pkproductID = object.getString("pkproductid");
                            }
                            if (!object.isNull("partakenum")) {
                                productPartakenum = object.getString("partakenum");
                            }
                            // Product ids are used as map keys next to the fixed names, so a
                            // product id equal to one of those names would replace that field.
                            map.put(pkproductID,productPartakenum);

                        }
                    } catch (Exception e) {
                        FileManager.logException("datamode4782", e);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

	public static final boolean testMode = false;

	public List<ServerAddress> getGoldFlows(final Context context,  int pageNo, int pageSize) throws Exception {
		List<ServerAddress> list = new ArrayList<ServerAddress>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";

		try {
			JSONObject jsonObj = buildDeviceParams(context);
			jsonObj.put("pageindex", String.valueOf(pageNo));
			jsonObj.put("pagesize",String.valueOf(pageSize));
			String dataStr = requestFromNetwork(context, remoteUrl,
					"goldFlow", jsonObj);
			Logger.logDebug("datamode", "getUserGold:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {
	
				// The gold total goes into the stored user through setFlag, the slot parseUserInfo
				// fills from "gold".
				String goldTotal = wrapper.get("goldtotal").toString();
				PersonInfo user = PreferenceHelper.getInstance(context).loadUser(context);
				user.setFlag(goldTotal);
				PreferenceHelper.getInstance(context).saveUser(user);
				wrapper = new JsonWrapper(wrapper.get("goldList").toString());

				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					for (int i = 0; i < arr.length(); i++) {
						try {
							ServerAddress address = parseGoldFlow(arr
									.getJSONObject(i));
                            // Each flow record is marked with ip "0".
                            address.setIp("0");

							if (address != null) {
								list.add(address);
							}
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	/**
	 * Field mapping: memo to path, goldflow to protocol, datetime to query, flag to port.
	 */
	private ServerAddress parseGoldFlow(JSONObject json) throws JSONException {
		ServerAddress address = new ServerAddress();

		if (!json.isNull("memo")) {
			String memo = json.getString("memo");
			address.setPath(memo);
		}
		if (!json.isNull("goldflow")) {
			String goldflow = json.getString("goldflow");
			address.setProtocol(goldflow);
		}
		if (!json.isNull("datetime")) {
			String datetime = json.getString("datetime");
			address.setQuery(datetime);
		}
		if (!json.isNull("flag")) {
			String flag = json.getString("flag");
			address.setPort(flag);
		}

		return address;
	}

	public List<ConfigInfo> getTaskList(Context context) throws Exception {
		List<ConfigInfo> list = new ArrayList<ConfigInfo>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";

		try {
			String dataStr = requestFromNetwork(context, remoteUrl, "taskList",
					buildDeviceParams(context));
			Logger.logDebug("datamode", "getUserTaskList:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {
				// MyApp.appStates is cleared and refilled keyed by task type, so of two tasks with
				// the same type only the last stays in the map, while the returned list keeps
				// both.
				wrapper = new JsonWrapper(wrapper.get("taskList").toString());
				if(MyApp.appStates!=null)
				MyApp.appStates.clear();
				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = arr.getJSONObject(i);
						try {
							ConfigInfo info = parseTask(json);
							list.add(info);
							MyApp.appStates.put(info.getMd5(), info);
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	/**
	 * Field mapping: taskid to name, taskname to code, gold to type, exp to path, taskmemo to
	 * size, type to md5, taskicon to url, sign to remark.
	 */
	private ConfigInfo parseTask(JSONObject json) throws JSONException {
		ConfigInfo info = new ConfigInfo();

		if (!json.isNull("taskid")) {
			info.setName(json.getString("taskid"));
		}
		if (!json.isNull("taskname")) {
			info.setCode(json.getString("taskname"));
		}
		if (!json.isNull("gold")) {
			info.setType(json.getString("gold"));
		}
		if (!json.isNull("exp")) {
			info.setPath(json.getString("exp"));
		}
		if (!json.isNull("taskmemo")) {
			info.setSize(json.getString("taskmemo"));
		}
		if (!json.isNull("type")) {
			info.setMd5(json.getString("type"));
		}
		if (!json.isNull("taskicon")) {
			info.setUrl(json.getString("taskicon"));
		}
		if (!json.isNull("sign")) {
			info.setRemark(json.getString("sign"));
		}

		return info;
	}

	public List<SoftItem> getTaskDownList(Context context, int pageNo,
			int pageSize) throws Exception {

		List<SoftItem> list = new ArrayList<SoftItem>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";

		try {
			JSONObject jsonobj = buildDeviceParams(context);
			jsonobj.put("pageindex",String.valueOf(pageNo));
			jsonobj.put("pagesize",String.valueOf(pageSize));
			String dataStr = requestFromNetwork(context, remoteUrl,
					"taskDownList", jsonobj);
			Logger.logDebug("datamode", "getTaskDownList:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {

				wrapper = new JsonWrapper(wrapper.get("softList").toString());

				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();
					// Page 0 clears itemFlags and resets counter; later pages add to them, so
					// counter totals the marked items over all pages loaded.
					if (MyApp.itemFlags != null&&0==pageNo) {
						MyApp.itemFlags.clear();
						MyApp.counter = 0;
					}
					for (int i = 0; i < arr.length(); i++) {
						try {

							SoftItem item = parseSoftItem(arr.getJSONObject(i));
							// An item is marked true when SoftCache reports its id in status 5 or
							// knows its package; counter counts only those.
							if (SoftCache.getInstance(context).isStatus5Id(
									item.getVersion())
									|| SoftCache.containsSoftItem(item
											.getChannel())) {
								MyApp.counter++;
								MyApp.itemFlags.put(item, true);
							} else {
								MyApp.itemFlags.put(item, false);
							}
							list.add(item);
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	public Toggle reportTask(Context context, ConfigInfo task, String success,
			String productid, String totalnum) throws Exception {
		Toggle item = null;
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";
		try {
			JSONObject jsonobj = buildDeviceParams(context);
			jsonobj.put("taskid", task.getName());
			jsonobj.put("gold", task.getType());
			jsonobj.put("exp", task.getPath());
			jsonobj.put("productid", productid);
			jsonobj.put("totalnum", totalnum);
			
			// Memo text depends on task type: "1" uses the fixed download text, "7" the task name,
			// others the daily-task text with the name.
			String memo = "完成每日任务" + task.getCode();
			if("1".equals(task.getMd5()))
				memo = "完成一个下载任务";
			else if("7".equals(task.getMd5()))
				memo = "完成任务" + task.getCode();
		
			jsonobj.put("memo", memo);
			jsonobj.put("type", task.getMd5());
			jsonobj.put("success", success);
			String dataStr = requestFromNetwork(context, remoteUrl,
					"taskreport", jsonobj);
			Logger.logDebug("datamode", "doTaskReport:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);
			if (!wrapper.hasError()) {
				// Returns desc as the value and ret as the title; an error reply gives null.
				item = new Toggle();
				item.setValue(wrapper.get("desc").toString());
				item.setTitle(wrapper.get("ret").toString());
			}
		} catch (JSONException e) {
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception(e);
		}
		return item;
	}


	public void reportDownload(Context context, DownloadTask2 task,String type) {

		String remoteUrl = getStoreUrl(context)
				+ "marketThreeDownload/search";
		try {
			JSONObject jsonobj = null;
			jsonobj = buildDeviceParams(context);
			jsonobj.put("productid", task.getId());
			// sessionid is the value queryDownload stored in the task's temp path.
			jsonobj.put("sessionid", task.getTempPath());
			jsonobj.put("type",type);
			jsonobj.put("markettype", task.getSummary());
			String remoteDataStr = requestFromNetwork(context, remoteUrl,
					"downReport", jsonobj);
			Logger.logDebug("test", "downReport:" + remoteDataStr);

		} catch (JSONException e) {
			FileManager.logException("downreport", e);
			e.printStackTrace();
		} catch (Exception e) {
			FileManager.logException("downreport", e);
			e.printStackTrace();
		}
	}

	/**
	 * Each "exchangelist" entry becomes a UserInfo through parseExchange; entries that throw are
	 * skipped.
	 */
	public List<UserInfo> getExchangeList(Context context, int pageNo,
			int pageSize) throws Exception {
		List<UserInfo> list = new ArrayList<UserInfo>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/exchange";

		try {
			JSONObject jsonObj = buildDeviceParams(context);
			jsonObj.put("pageindex", String.valueOf(pageNo));
			jsonObj.put("pagesize",String.valueOf(pageSize));
			String dataStr = requestFromNetwork(context, remoteUrl,
					"exchangelist", jsonObj);
			Logger.logDebug("datamode", "getUserExchangeList:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {

				wrapper = new JsonWrapper(wrapper.get("exchangelist")
						.toString());
				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					for (int i = 0; i < arr.length(); i++) {
						try {
							UserInfo userInfo = parseExchange(arr
									.getJSONObject(i));

							list.add(userInfo);
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	private UserInfo parseExchange(JSONObject json) throws JSONException {
		UserInfo userInfo = null;
		// Entries without id give null; field mapping: malltitle to avatarUrl, mallicon to phone,
		// mallgold to email, mallmemo to address, mallexplain to city, awardsurplus to province,
		// status to country, exchangetype to zipCode.
		if (!json.isNull("id")) {
			String malltid = (String) json.get("id");
			userInfo = new UserInfo();
			userInfo.setNickName(malltid);
		}
		if (userInfo != null) {
			if (!json.isNull("malltitle")) {
				userInfo.setAvatarUrl((String) json.get("malltitle"));
			}
			if (!json.isNull("mallicon")) {
				userInfo.setPhone((String) json.get("mallicon"));
			}
			if (!json.isNull("mallgold")) {
				userInfo.setEmail((String) json.get("mallgold"));
			}
			if (!json.isNull("mallmemo")) {
				userInfo.setAddress((String) json.get("mallmemo"));
			}
			if (!json.isNull("mallexplain")) {
				userInfo.setCity((String) json.get("mallexplain"));
			}
			if (!json.isNull("awardsurplus")) {
				userInfo.setProvince((String) json.get("awardsurplus"));
			}
			if (!json.isNull("status")) {
				userInfo.setCountry((String) json.get("status"));
			}
			if (!json.isNull("exchangetype")) {
				userInfo.setZipCode((String) json.get("exchangetype"));
			}
		}
		return userInfo;
	}

	public Toggle exchangeMall(Context context, String id,
			String exchangetype,String telephone) throws Exception {
		Toggle item = null;
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/exchange";
		try {
			JSONObject jsonobj = buildDeviceParams(context);
			jsonobj.put("mallid", id);
			jsonobj.put("exchangetype", exchangetype);
			jsonobj.put("telephone", telephone);
			String dataStr = requestFromNetwork(context, remoteUrl,
					"mallexchange", jsonobj);
			Logger.logDebug("datamode", "doMallExChange params :"+jsonobj);
			Logger.logDebug("datamode", "doMallExChange:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);
			if (!wrapper.hasError()) {
				item = new Toggle();
				String success = wrapper.get("ret").toString();

				// ret "1" is success, carrying desc and key; any other value is a Toggle with
				// checked false and nothing else set.
				if ("1".equals(success)) {
					item.setChecked(true);
					item.setValue(wrapper.get("desc").toString());
					item.setTitle(wrapper.get("key").toString());
				} else {
					item.setChecked(false);
				}
			}
		} catch (JSONException e) {
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception(e);
		}

		return item;
	}
	
	
	
	public void reportUserHabit(Context context,  String msgCode, String appCount,
			 String APPCode,  String type) throws Exception {
		String remoteUrl = getStoreUrl(context)
				+ "marketThreeUser/count";

		try {
			JSONObject jsonObj = buildDeviceParams(context);

			// msgCode is sent as positioncode, appCount as number, APPCode as contentid and type
			// as markettype.
			jsonObj.put("positioncode", msgCode);
			jsonObj.put("number",appCount);
			jsonObj.put("contentid", APPCode);
			jsonObj.put("markettype", type);

			String dataStr = requestFromNetwork(context, remoteUrl,
					"upflow", jsonObj);
			Logger.logDebug("datamode", "---reportUserhabit--dataStr:"+dataStr);
		} catch (JSONException e2) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}

	}
	
	
	/**
	 * Uses fetchWithCache, so a changed reply later reaches RecreationActivity through
	 * dispatchResult, but only when no list fragment is registered.
	 */
	public List<SoftList> getFindList(Context context,int pageIndex,int pageSize) throws Exception {

		String remoteUrl = getStoreUrl(context) + "marketThreeUser/find";
		List<SoftList> list = new ArrayList<SoftList>();
		JSONObject jsonObj = null;
		StringBuilder postfix = new StringBuilder("");
		jsonObj = buildDeviceParams(context);
		postfix.append("findList" + "&pageIndex=" + pageIndex + "&pageSize="
				+ pageSize);
		// Paging is sent as JSON numbers here, unlike the string values used by most other
		// methods.
		jsonObj.put("pageindex", pageIndex);
		jsonObj.put("pagesize", pageSize);

		String dataStr = fetchWithCache(context, remoteUrl, "findList", postfix,
				jsonObj);
		Logger.logDebug("datamode", "---reportUserhabit--dataStr:"+dataStr);
		
	    list = parseFindList(dataStr, context);
		return list;

	}
	
	List<SoftList> parseFindList(String findListString, Context context)
			throws Exception {

		List<SoftList> findList = new ArrayList<SoftList>();
		try {
			JsonWrapper wrapper = new JsonWrapper(findListString);
			if (!wrapper.hasError()) { // 没有错误
				SoftList specialProject;
				// ifPk "0" turns the PK entry on in RecreationActivity; a missing ifPk leaves the
				// flag unchanged.
				if (!wrapper.getJsonObject().isNull("ifPk")) {

					RecreationActivity.pkEnabled = "0".equals(wrapper
							.getJsonObject().getString("ifPk"));
				}
				wrapper = new JsonWrapper(wrapper.get("findlist").toString());
				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();
					for (int i = 0; i < arr.length(); i++) {
						SoftDetail item;
						SoftDetail first;
						boolean isSpecial;
						JSONObject json;
						try {
							json = arr.getJSONObject(i);
							specialProject = new SoftList();
							isSpecial = false;
							// Entries with ifbig "1" become a group of one; other entries are
							// taken two at a time and grouped as a pair with the next entry.
							if (!json.isNull("ifbig")) {
								isSpecial = "1".equals(json.getString("ifbig"));
							}
							specialProject.setEnabled(isSpecial);
							if (isSpecial) { // 专题
								item = parseIndexItem(json);
								if (item != null) {
									specialProject.getItems().add(item);
									findList.add(specialProject);
								}
							} else {
								if ((first = parseIndexItem(json)) != null) {
									// the entry is paired with the one after it
									item = parseIndexItem(arr.getJSONObject(++i));
									if ("1".equals(item.getMd5())) {
										i--;
										continue;
									} else if (item != null) {
										specialProject.getItems().add(first);
										specialProject.getItems().add(item);
										findList.add(specialProject);
									} else {
										i++;
										continue;
									}
								} else {
									// throws when there is no following entry
									arr.getJSONObject(i + 1);
									if (!json.isNull("ifbig")
											&& !"1".equals(json.getString("ifbig"))) {
										i += 2;
									}
									continue;
								}
							}
						} catch (Exception e1) {
							if (loggingEnabled)
								e1.printStackTrace();
							continue;
						}

					}
				}
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}
		return findList;
	}
	
	public List<SoftDetail> getIndexPage(Context context) throws Exception {

		String remoteUrl = getStoreUrl(context) + "marketThreeUser/find";

		JSONObject jsonObj = null;
		List<SoftDetail> list = new ArrayList<SoftDetail>();
		try {

			StringBuilder postfix = new StringBuilder("");

			jsonObj = buildDeviceParams(context);
			// A single cache key, so the index page has one cached copy.
			postfix.append("indexpage");
			String dataStr = fetchOrCache(context, remoteUrl, "indexpage", postfix,
					jsonObj);
			Logger.logDebug("datamode", "---reportUserhabit--dataStr:"+dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) { // 没有错误

				wrapper = new JsonWrapper(wrapper.get("indexpage")
						.toString());

				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					for (int i = 0; i < arr.length(); i++) {
						try {
							SoftDetail item = parseIndexItem(arr
									.getJSONObject(i));
							// parseIndexItem returns null for entries it cannot use, and those are
							// left out.
							if (item != null) {
								list.add(item);
							}
						} catch (Exception e1) {
						}
					}
				}
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}
		return list;
	}

	/**
	 * Needs enterType, stored as the update time, which selects the extra fields. "F1-1" needs a
	 * soft item with productid; "F5-1" keeps icon as summary; "F4-2" and "F6-1" keep link as
	 * summary; "F6-2" needs at least one news item. Otherwise, and on any JSONException, it
	 * returns null.
	 */
	private SoftDetail parseIndexItem(JSONObject json) {
		SoftDetail item = new SoftDetail();
		Tag tag;
		try {
			if (json.isNull("enterType")) {
				item = null;
			} else {
				// Field mapping: title to publisher, date to version, pictureurl to language,
				// content to platform, memo to downloadUrl, ifbig to md5, futitle to category,
				// name to detail.
				item.setUpdateTime(json.getString("enterType"));
				if (!json.isNull("title")) {
					String title = json.getString("title"); // title
					item.setPublisher(title);
				}
				if (!json.isNull("date")) {
					String date = json.getString("date"); // 功能列表时间
					item.setVersion(date);
				}
				if (!json.isNull("pictureurl")) {
					String pictureurl = json.getString("pictureurl"); // pictureurl
					item.setLanguage(pictureurl);
				}
				if (!json.isNull("content")) {
					String content = json.getString("content"); // 标题内容
					item.setPlatform(content);
				}
				if (!json.isNull("memo")) {
					String memo = json.getString("memo"); // 说明内容
					item.setDownloadUrl(memo);
				}
				if (!json.isNull("ifbig")) {
					String ifbig = json.getString("ifbig"); // Big
					item.setMd5(ifbig);

				}
				if (!json.isNull("futitle")) {
					String futitle = json.getString("futitle"); // futitle
					item.setCategory(futitle);
				}
				if (!json.isNull("name")) {
					String name = json.getString("name"); // name
					item.setDetail(name);

				}

				if ("F1-1".equals(item.getUpdateTime())) {
					SoftItem softItem = parseSoftItem(json.getJSONObject("softitem"));
					if (softItem != null) {
						item.setSoftItem(softItem);
					} else {
						return null; // 没有item项目Item
					}
				} else if ("F5-1".equals(item.getUpdateTime())) {
					// Icon goes to the summary slot that link uses for the other types.
					if (!json.isNull("icon")) {
						String icon = json.getString("icon");
						item.setSummary(icon);
					}
					if (!json.isNull("name")) {
						String name = json.getString("name");
						item.setDetail(name);
					}
				} else if ("F4-2".equals(item.getUpdateTime())) {
					if (!json.isNull("name")) {
						String name = json.getString("name");
						item.setDetail(name);
					}
					if (!json.isNull("link")) {
						String link = json.getString("link");
						item.setSummary(link);
					}
				} else if ("F6-1".equals(item.getUpdateTime())) {
					if (!json.isNull("name")) {
						String name = json.getString("name");
						item.setDetail(name);
					}
					if (!json.isNull("link")) {
						String link = json.getString("link");
						item.setSummary(link);
					}
				} else if ("F6-2".equals(item.getUpdateTime())) {
					if (!json.isNull("newslist")) {
						String newslist = json.getString("newslist");
						JsonWrapper wrapper = new JsonWrapper(newslist);
						if (wrapper.isArray()) {
							JSONArray arr = wrapper.getJsonArray();
							for (int i = 0; i < arr.length(); i++) {
								if ((tag = parseNewsItem(arr.getJSONObject(i))) != null) {
									if (item.getScreenshots() == null) {
										item.setScreenshots(new ArrayList<Tag>());
									}
									item.getScreenshots().add(tag);
								}
							}
							// A news entry that yields no valid item is dropped, since
							// parseNewsItem's null results are not added.
							if (item.getScreenshots() == null
									|| item.getScreenshots().size() <= 0) { // 没有一个有效的新闻项目
								return null;
							}
						} else {
							return null;
						}
					} else {
						return null;
					}
				}
			}
		} catch (JSONException e) {
			item = null;
		}
		return item;
	}

	/**
	 * Field mapping: title to key, imgurl to value, link to color, memo to label; any
	 * JSONException gives null.
	 */
	private Tag parseNewsItem(JSONObject json) {
		Tag tag = new Tag();
		try {
			if (!json.isNull("title")) {
				String title = json.getString("title"); // title
				tag.setKey(title);
			}
			if (!json.isNull("imgurl")) {
				String imgurl = json.getString("imgurl"); // imgurl
				tag.setValue(imgurl);
			}
			if (!json.isNull("link")) {
				String link = json.getString("link"); // link
				tag.setColor(link);

			}
			if (!json.isNull("memo")) {
				String memo = json.getString("memo"); // memo
				tag.setLabel(memo);
			}
		} catch (JSONException e) {
			tag = null;
		}
		return tag;
	}
}
