package com.evletix.util;

import android.content.Context;

import com.maa.android.agent.instrumentation.Instrumented;
import com.evletix.application.MyApp;
import com.evletix.download.UserAccountStore;
import com.evletix.http.JsonWrapper;
import com.evletix.model.AppInfo;
import com.evletix.model.GiftItem;
import com.evletix.model.IdCache;
import com.evletix.model.ItemCache;
import com.evletix.model.ItemGroup;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftRecord;
import com.evletix.model.Toggle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class MarketApi {
	public static final boolean ENABLED = true;
	public static final boolean TEST_MODE = false;
	public static final boolean DEBUG = false;
	public static final String CHANNEL_CODE_11 = "11";
	public static final String marketCode = "801";

	public final static String SYSTEM_DIR = MarketApi.EVLETIX_ROOT_DIR + "system/";

	Context appContext;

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
		String newpwdMd5 = md5Hex(newpwd);
		try {
			JSONObject json = buildBaseParams(context);
			json.put("account", account);
			json.put("oldpwd", oldpwd);
			json.put("newpwd", newpwdMd5);
			String result = requestFromNetwork(context, url, "modifyPwd", json);
			Logger.logDebug("修改密码的结果:" + result);
			JsonWrapper wrapper = new JsonWrapper(result);
			if (!wrapper.isFailed()) {
				json = wrapper.getData();
				String ret = json.getString("ret");
				t.setValue(json.getString("desc"));
				if ("0".equals(ret)) {
					t.setChecked(false);
				} else {
					t.setChecked(true);
					PreferenceHelper pHelper = PreferenceHelper.getInstance(context);
					PersonInfo userInfo = pHelper.loadUser(context);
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
		String newpwdMd5 = md5Hex(password);
		try {
			JSONObject json = buildBaseParams(context);
			json.put("useraccount", useraccount);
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
		PersonInfo userInfo = pHelper.loadUser(mContext);
		if(!object.isNull("userid")){
			userInfo.setUserId(nullToEmpty((String) object.get("userid")));
		}
		if(!object.isNull("account")){
			userInfo.setUserName(nullToEmpty((String) object.get("account")));
		}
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
		List<IdCache> cacheList = new ArrayList<IdCache>();
		final String url = getStoreUrl(context) + "marketThreeUser/user";
		try {
			JSONObject json = buildBaseParams(context);
			json.put("pageindex", String.valueOf(pageIndex));
			json.put("pagesize", String.valueOf(pageSize));
			String result = requestFromNetwork(context, url, "personMsgList", json);
			JsonWrapper wrapper = new JsonWrapper(result);
			if (!wrapper.isFailed()) {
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
			JSONObject json = buildBaseParams(context);
			json.put("messageid", messageId);
			String result = requestFromNetwork(context, url, "userMessageContent", json);
			Logger.logDebug("datamode", "getMsgDetail:" + result);
			JsonWrapper wrapper = new JsonWrapper(result);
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
			JSONObject json = buildBaseParams(context);
			json.put("type", "1");
			String result = requestFromNetwork(context, url, "userInfo", json);
			Logger.logDebug("datamode", "重新刷新用户信息的请求返回:" + result);
			JsonWrapper wrapper = new JsonWrapper(result);
			if (!wrapper.isFailed()) {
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
				msg.append("pslist=" + PageList);
				JSONObject json = buildBaseParams(context);
				JSONArray arrs = new JSONArray();
				for (int i = 0; i < PageList.size(); i++) {
					JSONObject jsonobj = new JSONObject();
					jsonobj.put("position", PageList.get(i));
					arrs.put(jsonobj);
				}
				json.put("pslist", arrs);
				String data = fetchOrCache(context, url, "advertiseList", msg, json);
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
			msg.append("cateid="+cateid+"&depth="+depth);
			JSONObject json = buildBaseParams(context);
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
		   final StringBuilder msg = new StringBuilder("wallPaperCateList&");
		   JSONObject json = buildBaseParams(context);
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
			JSONObject json = buildBaseParams(context);
			StringBuilder msg = new StringBuilder("wallPaperList&");
			msg.append("wpcateid=" + wpcateid + "&pageindex=" + pageIndex
					+ "&tag=" + tag + "&pagesize=" + pageSize);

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
		   String data = requestFromNetwork(context, url, "showMyFavorite", buildBaseParams(context));
		   Logger.logDebug("test", "collect "+ data);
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
        	JSONObject json = buildBaseParams(context);
            StringBuilder msg = new StringBuilder("categoryAppList&");
            msg.append("cateid=" + cateid + "&pageindex=" + pageIndex
                            + "&tag=" + tag + "&pagesize=" + pageSize);
            json.put("cateid", String.valueOf(cateid));
            json.put("pageindex", String.valueOf(pageIndex));
            json.put("tag", String.valueOf(tag));
            json.put("pagesize", String.valueOf(pageSize));
            String dataStr = fetchOrCache(context, url, "categoryAppList", msg, json);
            Logger.logDebug("test", " sort dataStr " + dataStr);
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
			JSONObject json = buildBaseParams(context);
			json.put("giftid", String.valueOf(giftid));
			json.put("markettype", softItem.getUserId());
			String dataStr = requestFromNetwork(context, url, "getGift", json);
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
		String versionCode = MyApp.versionCode;
		final String url = getStoreUrl(context) + "marketThreeDownload/search";
		try {
			JSONObject json = buildBaseParams(context);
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
			JSONObject json=buildBaseParams(context);
			json.put("pageindex", String.valueOf(page));
			json.put("pagesize",String.valueOf(pageSize));
			json.put("prizeid",String.valueOf(id));
			String dataStr = requestFromNetwork(context, url, "web", json);
			Logger.logDebug("test", "dataStr" + dataStr);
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
			JSONObject json = buildBaseParams(context);
			json.put("messageid",String.valueOf(msgid));
			String dataStr = requestFromNetwork(context, url, "deleteMessage", json);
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
}
