package com.evletix.util;

import android.content.Context;
import android.text.TextUtils;

import com.maa.android.agent.instrumentation.Instrumented;
import com.evletix.activity.SpecificSortActivity;
import com.evletix.application.MyApp;
import com.evletix.http.JsonWrapper;
import com.evletix.model.AppItem;
import com.evletix.model.ItemGroup;
import com.evletix.model.SoftGroup;
import com.evletix.model.SoftItem;
import com.evletix.model.TextCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Market server requests: module pages, find lists, PK lists and PK votes,
// together with the parsers that turn their responses into models.
@Instrumented
public class MarketApi {

    public static final boolean loggingEnabled = true;
    public static final boolean TEST_MODE = false;
    public static final boolean offlineMode = false;
    public static final String SIGN_SALT_SUFFIX = "(gb04161112)";
    public static final String CHANNEL_ID = "801";
    public static final String CHECK_TYPE_UPDATE = "1";
    public static final String PLATFORM_TYPE = "849";
    public static final String WALLPAPER_DIR = MarketApi.EXTERNAL_STORAGE_ROOT + "/wallpaper/";
    Context appContext;

    @SuppressWarnings("rawtypes")
    public List getModulePageList(Context context, String pagetype, String pageid,
                                  String moduleid, int pageindex, int pagesize) throws Exception {
        List list = new ArrayList();
        String url = getStoreUrl(context)
                + "marketThreeUnion/market";
        try {
            // This reads the appContext field rather than the context argument, so the base
            // parameters come from whatever context the instance holds.
            JSONObject params = buildBaseParams(appContext);
            // The pagetype value is sent twice, as both mallid and markettype.
            params.put("mallid", pagetype);
            params.put("pageid", pageid);
            params.put("markettype", pagetype);
            params.put("moduleid", moduleid);
            params.put("pageindex", "" + pageindex);
            params.put("pagesize", "" + pagesize);
            String method="modulePageData";
            // The builder repeats the request parameters in query form, for example
            // "modulePageData&mallid=M&pageid=P&markettype=M&moduleid=1201&pageindex=1&pagesize=20".
            // Keep it in step with params whenever a parameter is added or renamed.
            String dataStr = fetchOrCache(
                    appContext, url, method, new StringBuilder(method
                            + "&").append(
                            "mallid=" + pagetype + "&pageid=" + pageid + "&markettype=" + pagetype
                                    + "&moduleid=" + moduleid + "&pageindex=" + pageindex + "&pagesize=" + pagesize), params);
            Logger.logDebug("datamode", "getModulePageList:" + dataStr);
            // A null body or the literal text "null" makes this method return null rather than an
            // empty list. An empty JSON object returns an empty list, so callers must handle both
            // outcomes.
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
                    // The module id picks the response shape. Code 1201 holds a flat productlist
                    // of apps. Codes 1202 and 1203 hold groups, each with its own softlist.
                    if (EventCodes.code1201.equals(moduleid)) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                // Items without a productid come back from parseSoftItem as null
                                // and are still added here. Any exception skips only the current
                                // entry.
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
                            // Every group must carry softlist. If it is missing, the exception
                            // ends the whole request in the outer catch, not just this group.
                            JsonWrapper groupList = new JsonWrapper(
                                    obj.get("softlist").toString());
                            if (groupList.isArray()) {
                                JSONArray groupArry = groupList.getArray();
                                for (int j = 0; j < groupArry.length(); j++) {
                                    try {
                                        JSONObject AppItem = groupArry
                                                .getJSONObject(j);
                                        // Each entry carries its group's id, name and "more" text,
                                        // so one flat list can be regrouped later.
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
        // An unrecognised pagetype leaves method empty, and no parser below matches it, so the
        // result is an empty list.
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
            // Wallpaper lists always request 30 items, whatever page size the caller passes.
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
            JSONObject params = buildBaseParams(context);
            params.put("pageindex", String.valueOf(pageIndex));
            params.put("pagesize", String.valueOf(pageSize));
            // The same value goes under both wpcateid and extraid. String.valueOf turns a null id
            // into the text "null".
            params.put("wpcateid", String.valueOf(wpcateid));
            params.put("extraid", String.valueOf(wpcateid));
            String dataStr = fetchOrCache(context, url, method, new StringBuilder(
                    method + "&").append("pageIndex=" + String.valueOf(pageIndex) + "&pageSize=" + String.valueOf(pageSize) + "&wpcateid="
                    + wpcateid + "&extraid=" + wpcateid), params);
            Logger.logDebug("datamode", "findlist:url  " + url);
            Logger.logDebug("datamode", "findlist:method  " + method);
            Logger.logDebug("datamode", "findlist:params  " + params);
            Logger.logDebug("datamode", "findlist: " + dataStr);
            // This branch must name the same pagetypes as the method selection above, or the
            // response will be read by the wrong parser.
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
           // The memo is written to a static field of SpecificSortActivity. When a response has no
           // memo, the value from an earlier response is left in place.
           if (jsonObj.get("memo") != null) {
               SpecificSortActivity.detailText = jsonObj.get("memo")
                       .toString();
           }

       }
        return list;
    }

    //读取新发现列表
    public List<AppItem> parseNewList(Context context, String dataStr) {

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
            // Like the memo, bigUrl and link are copied into static fields only when present, so
            // earlier values can persist.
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
        // The page-level fields here are read even when pictureList is missing or is not an array.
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
        // This list holds ItemGroup objects. It is left raw so it can share getFindList's untyped
        // return.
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
        if (!obj.isNull("productid")) {
            TextCache entry;
            // The entry is built only for a non-empty group id.
            if (key != null && !key.equals("")) {
                entry = new TextCache();
                entry.setLabel(key);
            } else {
                entry = null;
            }
            // The item is parsed before the group fields are set. A null item leaves appEntry
            // null, even though the entry object was filled in.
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

        if (obj.isNull("productid")) {
            // The null item returned here is the "no product" signal that the list parsers and
            // parseItemEntry check for.
            item = null;
        } else {
            String productId = (String) obj.get("productid");
            if (productId != null && !productId.equals("")) {
                // A non-empty product id goes through SoftItem.obtain. An empty id gets a fresh
                // SoftItem.
                item = SoftItem.obtain(productId);
            } else {
                item = new SoftItem();
            }
        }
        if (item != null) {
            // The score defaults to "0" on every item, whatever the response holds.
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
                // The markettype value set here can be replaced below by the installed copy's user
                // id. This step must come before the download-url step.
                item.setUserId((String) obj.get("markettype"));
            }
            if (!obj.isNull("softname")) {
                item.setAppName((String) obj.get("softname"));
            }
            if (!obj.isNull("size")) {
                item.setSize((String) obj.get("size"));
            }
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
            // The download url is used only when apkname (kept as the channel) is known, because
            // the package name is how an installed copy is found.
            if (!obj.isNull("downurl")
                    && !TextUtils.isEmpty(item.getChannel())) {

                // When the package is already installed, its source, version and user id are used
                // instead of the server's download url. This keeps the item matched to the copy on
                // the device.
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
            if (!obj.isNull("producttype")) {
                item.setIconUrlLarge((String) obj.get("producttype"));
                String type = (String) obj.get("producttype");
                // Product type "21" carries a nested readerlist. Each nested entry is parsed with
                // this same method, and bad entries are skipped.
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
                        // Related items are set only when at least one nested entry parsed, so an
                        // empty readerlist leaves the item's previous value untouched.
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
        // This method never throws. Any failure yields the items gathered so far, and a failure
        // before parsing yields an empty list.
        List<SoftGroup> list = new ArrayList<SoftGroup>();
        String url = getStoreUrl(context)
                + "marketThreeUnion/market";

        try {

            String dataStr = null;
            StringBuilder logName = new StringBuilder("");
            JSONObject params = buildBaseParams(context);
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

            // A missing body or the text "null" returns an empty list here, unlike
            // getModulePageList, which returns null.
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
                            // The carousel string is split on a literal "|". The backslashes are
                            // needed because split takes a regular expression, for example "a|b|c"
                            // becomes three tags.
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


                                        // Products without a productid are left out of the group.
                                        if(parseSoftItem(AppItem)!=null){
                                            pkItem.getItems()
                                                    .add(parseSoftItem(AppItem));

                                        }


                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                        // A PK group is kept only when its type text equals the number of products
                        // that parsed. For example, type "2" needs exactly two valid products, or
                        // the group is logged and dropped.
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
        // Null is returned only when the network is down or the body is empty or the text "null".
        // Every other path returns the map, which may be empty or partly filled.
        Map<String,String> mapList=null;
        Map<String,String> map=new HashMap<String, String>();
        String url = getStoreUrl(context)
                + "marketThreeUnion/market";

        try {
            JSONObject params = buildBaseParams(context);
                params.put("pkid", pkid);
                params.put("pkproductid", pkproductid);
                params.put("pkmallid", pkgroup);
                params.put("positioncode", positioncode);
                params.put("number", number);
                // The connectivity check uses the appContext field, while the request uses the
                // context argument.
                boolean isConn = NetworkUtil.isNetworkAvailable(appContext);
                if (!isConn) {
                    // 网络未连接
                    return mapList;
                }
                String dataStr = null;
                // A vote always goes straight to the network and is never served from the cache.
                String dataString = requestFromNetwork(context,
                        url, "pkVote", params);

                dataStr = dataString;

            if (dataStr == null || "null".equals(dataStr)) {
                return mapList;
            }
            JsonWrapper jsonObj = new JsonWrapper(dataStr);
            if (!jsonObj.isEmpty()) {
                // Each field is added only when its text is non-empty. An exception here ends
                // parsing and returns the fields gathered up to that point.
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
                            // A product without an id is stored under the empty-string key, and
                            // any later product without an id overwrites it.
                            String pkproductID = "";
                            String productPartakenum = "";

                            if (!object.isNull("pkproductid")) {
                                pkproductID = object.getString("pkproductid");
                            }
                            if (!object.isNull("partakenum")) {
                                productPartakenum = object.getString("partakenum");
                            }
                            // A product id that matches one of the fixed key names would overwrite
                            // that field's value.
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

}
