package com.evletix.util;

import android.content.Context;

import com.maa.android.agent.instrumentation.Instrumented;
import com.evletix.activity.SortDetailActivity;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.http.JsonWrapper;
import com.evletix.model.AppInfo;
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

@Instrumented
public class MarketApi {
    public static final boolean ENABLED = true;
    public static final boolean DEBUG = false;
    public static final boolean TEST_MODE = false;
    public static final String TYPE_CODE = "11";
    public static final String MALL_ID = "801";
    public static final String WALLPAPER_DIR = MarketApi.BASE_DIR + "/wallpaper/";
    Context appContext;

    /**
     * 上报协议弹层交互次数
     */
    public void reportAgreementCount(Context context, String Type) throws Exception {
        String url = getStoreUrl(context) + "marketThreeDownload/count";
        try {
            JSONObject joparam = buildBaseParams(context);
            joparam.put("Type", Type);
            String dataStr = requestFromNetwork(context, url, "agreementCount", joparam);
            Logger.logDebug("datamode", "agreetype:" + Type + "reportAgreementCount dataStr:" + dataStr);
        } catch (JSONException e) {
            Logger.logError("JSON输入参数有误");
            // A JSONException is caught first because it is a subclass of Exception. Both paths
            // discard the cause and throw a plain Exception with a fixed message, and the response
            // is only logged.
            throw new Exception("JSON输入参数有误");
        } catch (Exception e) {
            throw new Exception("网络数据有误");
        }

    }

    /**
     * Searches the store and returns the parsed items. marketId and shellId are accepted but never
     * sent. An error response yields an empty list, and a bad single item is skipped while the
     * rest are kept.
     */
    public static List<SoftItem> searchBigApps(Context context, String keys, int pageIndex, int pageSize, String marketId, String shellId, String markettype, String positioncode) throws Exception {
        List<SoftItem> softList = new ArrayList<>();
        String url = getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject joparam = buildBaseParams(context);
            joparam.put("keyword", keys);
            joparam.put("pageindex", "" + pageIndex);
            joparam.put("pagesize", "" + pageSize);
            joparam.put("markettype", markettype);
            joparam.put("positioncode", positioncode);
            String dataStr = requestFromNetwork(context, url, "bigSearch", joparam);
            Logger.logDebug("datamode", "bigSearch_datastr" + dataStr);

            // The guard is always true: a non-null string passes the left test, and a null one
            // passes the right test because "null".equals(null) is false. So a null response still
            // reaches the JsonWrapper constructor.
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
     * Same request as searchBigApps, except that marketId is also sent as "cateid". subPageId is
     * not used.
     */
    public static List<SoftItem> searchSmallApps(Context context, String keys, int pageIndex, int pageSize, String marketId, String subPageId, String markettype, String positioncode) throws Exception {
        List<SoftItem> softList = new ArrayList<>();
        String url = getStoreUrl(context) + "marketThreeDownload/search";
        try {
            JSONObject joparam = buildBaseParams(context);
            joparam.put("keyword", keys);
            joparam.put("pageindex", "" + pageIndex);
            joparam.put("pagesize", "" + pageSize);
            joparam.put("markettype", markettype);
            joparam.put("positioncode", positioncode);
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
            JSONObject joparam = buildBaseParams(context);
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
     * Asks for one ad source; the request's "aslist" always holds exactly one object. The cache
     * key is built from the same values, so two calls with an equal code, page and mnc share a
     * cached result. The fetch uses the appContext field rather than the activity argument, so
     * that field must be set first. headid, markettype and specialid are not sent.
     */
    public List<SoftItem> getAdAppList(Context activity, String code,
                                       int pageIndex, int pageSize, String headid, String markettype, String specialid) {
        List<SoftItem> data = new ArrayList<>();
        String url = getStoreUrl(activity) + "marketThreeUnion/market";
        JSONObject joparam = null;
        String mnc = DeviceInfo.getMnc(activity);
        try {
            joparam = buildBaseParams(activity);
            JSONArray jsList = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("adsourcecode", code);
            jo.put("pageindex", String.valueOf(pageIndex));
            jo.put("pagesize", String.valueOf(pageSize));
            jo.put("mnc", mnc);

            jsList.put(jo);
            joparam.put("aslist", jsList);
            StringBuilder key = new StringBuilder("adAppList&");
            // With code "A1", page 2, size 10 and mnc "00", the key becomes
            // "adAppList&adsourcecode=A1&pageindex=2&pagesize=10&mnc=00".
            key.append("adsourcecode=" + code + "&pageindex=" + pageIndex + "&pagesize=" + pageSize + "&mnc=" + mnc);
            String dataStr = fetchOrCache(appContext, url, "adAppList", key, joparam);
            Logger.logDebug("datamode", "getAdSourceCodeList:" + dataStr);
            // A null response returns null, not an empty list, so callers must check for null. Any
            // exception, including a parse failure, falls through and returns the empty list
            // instead.
            if (dataStr == null) {
                return null;
            }
            List<SoftItem> appList = null;
            appList = parseAdAppList(activity, dataStr, code);
            return appList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Only entries whose adsourcecode equals adSourceCode are read; the softlists of all matching
     * entries are appended in order. adSourceCode must be non-null, otherwise every entry throws
     * and is skipped.
     */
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
     * marketName is sent as "sid" and markettype as "positioncode". The cache key also carries
     * "catetype=1" and "specialid", which are not in the request body. Two calls whose keys match
     * are therefore served from the same cache entry.
     */
    public List<SoftItem> getSpecialAppList(Context activity, String marketName, String type,
                                            int pageIndex, int pageSize, String markettype, String number, String contentid) throws Exception {
        String url = getStoreUrl(activity) + "marketThreeUnion/market";
        JSONObject joparam = null;
        try {
            joparam = buildBaseParams(activity);
            joparam.put("type", type);
            joparam.put("sid", marketName);
            joparam.put("pageindex", String.valueOf(pageIndex));
            joparam.put("pagesize", String.valueOf(pageSize));
            joparam.put("number", number);
            joparam.put("contentid", contentid);
            joparam.put("positioncode", markettype);
            StringBuilder key = new StringBuilder("specialAppList&");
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
     * Returns a single-entry map keyed by entertype. "7" gives wallpapers, "8" gives category
     * groups plus CATEGORY_APPS, "9" and "10" give grouped items, and any other type gives plain
     * soft items. If softlist is not an array, the map is empty.
     */
    public HashMap<String, List> getPageTempletData(Context context, String markettype, String entertype, String templetid, int pageIndex, int pageSize,
                                                    String headid, String posmarket, String pospageid, String posmoduleid, String number, String contendid) throws Exception {
        HashMap<String, List> hmData = new HashMap<>();
        String url = getStoreUrl(context) + "marketThreeUnion/market";
        JSONObject joparam = null;
        try {
            joparam = buildBaseParams(context);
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
                if ("3".equals(entertype)) {
                    // These assignments write to static fields of the activity class, so they
                    // change shared state visible to every instance. If "memo" or "iconurl" is
                    // missing or null, the exception is swallowed and any assignment already made
                    // stays in place.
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
                        // The lookup sits outside the per-item try. A non-object element therefore
                        // aborts the whole call instead of being skipped.
                        JSONObject jo = jsList.getJSONObject(i);
                        try {
                            listInfo.add(parseWallPaper(jo));
                        } catch (Exception e) {
                        }
                    }
                    hmData.put(entertype, listInfo);
                } else if ("8".equals(entertype)) {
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
                                // This static is overwritten for each entry that has a
                                // productlist, so the last such entry wins. CATEGORY_APPS is
                                // likewise replaced each time, and only the last group's apps
                                // survive.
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
                        // A missing groupname stops the whole loop, not just this entry, so groups
                        // after it are dropped. By contrast, a missing "softlist" throws here; it
                        // is not caught per entry and fails the whole call.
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


                        // A softlist that is not a JSON array adds nothing for this group, and the
                        // loop still moves on to the next group.
                        JsonWrapper softList = new JsonWrapper(jo.get("softlist").toString());
                        if (softList.isArray()) {
                            JSONArray jsApps = softList.getArray();

                            for (int j = 0; j < jsApps.length(); j++) {
                                try {
                                    JSONObject jAppItem = jsApps.getJSONObject(j);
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
            // Unlike the sibling methods, the cause is wrapped rather than replaced with a fixed
            // message. So callers see the original exception as the cause.
            throw new Exception(e);

        }

        return hmData;
    }

    /**
     * Unlike the other page loaders, JSON building runs outside any try, so a JSONException
     * reaches the caller unchanged. headid is sent as both "mallid" and "markettype". The base
     * params come from the appContext field, not the context argument.
     */
    public Map<String, List> getPageModuleData(Context context, String headid, String pageid, int pageindex, int pagesize) throws Exception {
        Map<String, List> data = new HashMap<>();
        String url = getStoreUrl(context) + "marketThreeUnion/market";
        JSONObject joparam = null;
        joparam = buildBaseParams(appContext);
        joparam.put("mallid", headid);
        joparam.put("pageid", pageid);
        joparam.put("markettype", headid);
        joparam.put("pageindex", "" + pageindex);
        joparam.put("pagesize", "" + pagesize);
        Logger.logDebug("datamode", "getpageModuleData params:" + joparam.toString());
        StringBuilder key = new StringBuilder("pageModuleData&");
        key.append("mallid=" + headid + "&pageid=" + pageid + "&markettype=" + headid + "&pageindex=" + pageindex + "&pagesize=" + pagesize);
        String dataStr = requestWithCacheKey(context, url, "pageModuleData", key, joparam);
        Logger.logDebug("datamode", "getpageModuleData:" + pageid + "  " + dataStr);
        // The guard is never true: no value can be null and also equal "null". So this method
        // never returns null here, and a null response still goes on to parseModuleList.
        if (dataStr == null && "null".equals(dataStr)) {
            return null;
        }
        data = parseModuleList(dataStr, context);

        return data;
    }

    /**
     * Each module id maps to one list, and a repeated id replaces the earlier list. Entries
     * without a moduleid are skipped. Text and category modules are stored only when non-empty,
     * while ad and soft-list modules are stored even when empty.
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
                        // The five advert ids share one parser. A null result from parseAdvert, or
                        // a failed element, is skipped without stopping the list.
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
                            // The whole module object is passed as a JSON string, not only its
                            // moduledatalist.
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

}
