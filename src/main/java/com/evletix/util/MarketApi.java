package com.evletix.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Market server API: constants, shared fields and listener setters, and the helpers that
// fetch, cache and parse market server responses.
@Instrumented
public class MarketApi {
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
	public static final String UNION_MARKET_URL = "http://203.0.113.70:9073/marketThreeUnion/market";
	public static final String USER_SERVER_URL = "http://203.0.113.70:9074/marketThreeUser/";
	public static final boolean loggingEnabled = true;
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
	public static final String DOWNLOAD_SEARCH_URL = "http://203.0.113.70:9072/marketThreeDownload/search";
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
	public static final int VIEW_MODE_LIST = 1;
	public static final int VIEW_MODE_GRID = 2;
	public static final int VIEW_MODE_DETAIL = 4;
	public static final int VIEW_MODE_COMPACT = 8;
	public static final boolean LOG_ENABLED = true;
	private static MarketApi instance;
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
	public static int loadCount;
	public static int PAGE_SIZE = 40;
	public static final String APP_UPDATE_DIR = APP_ROOT_DIR + "appupdate/";
	public static boolean UPDATE_IN_PROGRESS = false;
    Handler uiHandler;
    FirstListFragment firstListFragment;
    SecondListFragment secondListFragment;
    ThirdListFragment thirdListFragment;
    RecreationActivity recreationActivity;
    public VersionUpdateDialogActivity updateDialog;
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
	}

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
		final String data;
		final PreferenceHelper prefer = PreferenceHelper.getInstance(context);
		final String cacheKeyString = cacheKey.toString();
		String cacheStr = prefer.getValue(cacheKeyString);
		if (TextUtils.isEmpty(cacheStr) || cacheStr == null) {
			// 没有缓存
			try {
				data = requestFromNetwork(context, url, action, params);
				if (data != null && data.length() != 0) {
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
				throw new Exception("网络数据有误");
			}
			return data;
		} else {
			// 有缓存
			data = cacheStr;
			// 如果有数据，判断连接是否可用，后台重新读取网络数据并更新缓存
			if (NetworkUtil.isNetworkConnected(MyApp.getInstance())) {

				new Thread() {
					@Override
					public void run() {
						try {
							String newData = requestFromNetwork(context, url, action,
									params);
							if (newData != null && newData.length() > 10) {
								String ov = prefer.getValue(cacheKeyString);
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
		return data;
	}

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
		final String data;
		final PreferenceHelper prefer = PreferenceHelper.getInstance(context);
		final String cacheKeyString = cacheKey.toString();

		if (NetworkUtil.isNetworkConnected(MyApp.getInstance())) {
			// 网络连接正常

			String newData = requestFromNetwork(context, url, action, params);
			if (newData == null) {
				data = prefer.getValue(cacheKeyString);
			} else {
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
		String data = null;
		try {
			if (NetworkUtil.isNetworkConnected(MyApp.getInstance())) {
				String path = url.substring(url.lastIndexOf('/') + 1);
				if (url.contains("/marketThreeUser/")) {
					url = USER_SERVER_URL + path;
				} else if (url.contains("/marketThreeUnion/")) {
					url = UNION_MARKET_URL;
				} else if (url.contains("/marketThreeDownload/")) {
					url = DOWNLOAD_SEARCH_URL;
				}
				Logger.logDebug("datamode", "url " + url);
				HttpRequest request = HttpRequest.create(url,
						HttpProtocol.ProtocolVersion.VERSION_2);
				// 连接超时
				request.setConnectTimeout(2000);
				// 接收数据超时
				request.setReadTimeout(2000);
				request.setCharset("UTF-8");
				request.setCacheEnabled(false);
				data = request.post(action, params);
			}
		} catch (ApiException e) {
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
		JsonWrapper wrapper = new JsonWrapper(json);
		if (wrapper.isError())
			return map;
		JsonWrapper moduleWrapper = new JsonWrapper(wrapper.get("pslist")
				.toString());

		if (moduleWrapper.isArray()) {
			for (JSONArray array = moduleWrapper.getJsonArray(),
					i = ((JSONArray) (array)); i.length() > 0; i = ((JSONArray) (array))) {
				// 遍历每一步并且添加数据
				for (int j = 0; j < i.length(); j++) {
					try {
						JSONObject jsonObject = i.getJSONObject(j);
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
							map.put(jsonObject.getString("position"), apps);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
		}
		return map;
	}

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
							if (entry != null)
								itemEntries.add(entry);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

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
		final String url = getStoreUrl(context) + USER_PLUGIN_PATH;
		try {
			JSONObject params = buildBaseParams(context);

			params.put("pageindex", String.valueOf(pageIndex));
			params.put("pagesize", String.valueOf(pageSize));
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
                        slist.add(parseSoftItem(catlistArray.getJSONObject(i)));
                    }
                }
            }
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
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
			JSONObject params = buildBaseParams(context);

			params.put("pageindex", String.valueOf(pageIndex));
			params.put("pagesize", String.valueOf(pageSize));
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

}
