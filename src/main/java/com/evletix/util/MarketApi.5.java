package com.evletix.util;

import android.content.Context;

import com.maa.android.agent.instrumentation.Instrumented;
import com.evletix.application.MyApp;
import com.evletix.http.JsonWrapper;
import com.evletix.model.GiftItem;
import com.evletix.model.ItemCache;
import com.evletix.model.ResultBundle;
import com.evletix.model.SoftItem;
import com.evletix.model.StrategyItem;
import com.evletix.model.Toggle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client for the store's download, user and union endpoints. Each call builds the common
 * parameters with buildBaseParams, adds its own fields and posts them under an action name to a
 * URL taken from getStoreUrl.
 */
@Instrumented
public class MarketApi {
    public static final boolean loggingEnabled = true;

    public static final boolean offlineMode = false;

    public static final boolean TEST_MODE = false;

    public static final String marketCode = "801";

    /**
     * 软件详细信息
     */
    public ResultBundle getSoftDetail(Context context, SoftItem vo, String newMarketId, String newVersionId, String codeVersion, String iconVersion, String picVersion, String share) throws Exception {
        ResultBundle softduchamobj = new ResultBundle();

        // 商店
        String mkt = MyApp.defaultUpdateType;

        String url = MarketApi.getStoreUrl(context) + "marketThreeDownload/search";
        // 参数封装
        try {
                JSONObject json = buildBaseParams(context);
                json.put("productid", vo.getVersion());
                json.put("share", share);
                // When the item has no user id, the markettype falls back to the app's default
                // update type. The same fallback is used in the query string below.
                json.put("markettype", vo.getUserId()==null?mkt:vo.getUserId());
                Logger.logDebug("datamode", "detail params "+json);
                // 地址 + 参数
                StringBuilder sb = new StringBuilder();
                sb.append("softDetail&");
                sb.append("productid=" + vo.getVersion() + "&markettype=" + (vo.getUserId()==null?mkt:vo.getUserId()));
                String action = "softDetail";

                // The StringBuilder repeats the action and its key parameters next to the JSON
                // body. Keep its fields in step with json when either one changes.
                String dataStr = fetchOrCache(context, url, action, sb, json);
                Logger.logDebug("datamode", "dateail "+dataStr);
                // No data, the literal text "null" or an empty string all give null, before any
                // parsing. A response that parses but reports an error gives an empty bundle
                // instead, so callers can tell the two cases apart.
                if ((dataStr == null) || (dataStr.equals("null")) || (dataStr.equals(""))) {
                    return null;
                }
                JsonWrapper obj = new JsonWrapper(dataStr);
            
                if (obj.hasError()) {
                    return softduchamobj;
                }
                SoftItem sovo = SoftItem.obtain(vo.getName());
            
                MarketApi.getInstance(context);

                // With share "1" the whole response is parsed again as a SoftItem and replaces
                // sovo. The score read from the obtained item is carried over, so it is not lost
                // in the swap.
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
            
                softduchamobj.setTitle(sovo.getVersion());
            
                // 获取礼包和攻略信息 activity;
                JsonWrapper jsons = new JsonWrapper(obj.get("activity") != null ? obj.get("activity").toString() : "");
            
                // Activity entries are handled by their "type" value. Type "0" fills the bundle's
                // own fields, "1" adds a strategy and "2" adds a gift. Any other type is ignored.
                if (jsons.isArray()) {
                    JSONArray checkArray = jsons.getArray();
                
                    for (int i = 0; i < checkArray.length(); i++) {
                        JSONObject checkObj = checkArray.getJSONObject(i);
                    
                        if (!checkObj.isNull("type")) {
                            // The type is compared with the string "0" using equals, so a type
                            // sent as a JSON number will not match any branch.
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
                                // A missing or empty gid gives a fresh, unshared GiftItem.
                                // Otherwise the gid must be a numeric string, because it is cast
                                // to String and parsed as an int before getOrCreate is called.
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
                            // Each keyword is packed into one comma string as name, type, memo.
                            // For name "VIP", type "2" and memo "free" this gives "VIP ,2,free ,".
                            // With no type it gives "VIP ,1 ,free ,", and with no memo it gives
                            // "VIP ,2, ,". Readers that split this string depend on this exact
                            // layout.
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
                            // Each tag entry with a "val" overwrites the remark, so the last one
                            // wins. It also replaces the raw "tags" text set earlier.
                            softduchamobj.setRemark(checkObj.getString("val"));
                        }
                    }
                }
                //推荐信息
                JsonWrapper recj = new JsonWrapper(obj.get("recomment") != null ? obj.get("recomment").toString() : "");
                if (recj.isArray()) {
                    JSONArray recArray = recj.getArray();
                    
                    for (int i = 0; i < recArray.length(); i++) {
                        // A recommendation entry that fails to parse is skipped. The remaining
                        // entries are still added.
                        try{
                            SoftItem sivo = parseSoftItem(recArray.getJSONObject(i));
                            softduchamobj.addSoft(sivo);
                        }catch(Exception e){
                            
                        }
                    }
                }
         }catch (JSONException e) {
             e.printStackTrace();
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
            JSONObject json = buildBaseParams(context);
            json.put("giftid", giftid);
            json.put("markettype", vo.getUserId());
            // 地址 + 参数
            StringBuilder sb = new StringBuilder();
            sb.append("giftDetail&");
            sb.append("giftid=" + giftid + "&markettype=" + vo.getUserId());
            String action = "giftDetail";
            String dataStr = fetchOrCache(context, url, action, sb, json);
            if ((dataStr == null) || (dataStr.equals("null"))) {
                cvo = null;
            } else {
                JsonWrapper djs = new JsonWrapper(dataStr);
                if (djs.hasError()) {
                    cvo = null;
                } else {
                    // The gift object is chosen the same way as in getSoftDetail. An empty gid
                    // gives a new item, and a numeric gid gives the shared entry for that id.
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
            json = buildBaseParams(context);
            json.put("softid", vo.getVersion());
            json.put("markettype", vo.getUserId());

            String action = "addMyFavorite";
            String dataStr = requestFromNetwork(context, url, action, json);

            if (dataStr == null || dataStr.equals("null")) {
                return null;
            }

            JsonWrapper obj = new JsonWrapper(dataStr);
            if (obj.hasError()) {
                return str;
            } else {
                // A success result is "ret-desc", for example "0-ok". An error response gives ""
                // and missing data gives null. Both "ret" and "desc" must be present, or the call
                // fails through the catch below.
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
            JSONObject json = buildBaseParams(context);
            
            JSONArray array = new JSONArray();
            // One entry is sent per item, holding its softid and markettype. An empty list sends
            // an empty "list" array.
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
            JSONObject json = buildBaseParams(context);
            json.put("commentid", vo.getName());
            // Paging values are sent as strings, not as numbers.
            json.put("pageindex", "" + start);
            json.put("pagesize", "" + pageSize);
            json.put("markettype", soft.getUserId()==null?mkt:soft.getUserId());

            String action = "commentTalkList";
            String dataStr = requestFromNetwork(context, url, action, json);

            if (dataStr != null || !"null".equals(dataStr))
            {
                JsonWrapper obj = new JsonWrapper(dataStr);
                if (!obj.hasError()) 
                {
                    // The response must contain "talklist". If that key is absent, the failure
                    // surfaces through the generic catch as a network error.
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
            JSONObject json = buildBaseParams(context);
            json.put("productid", vo.getVersion());
            json.put("pageindex", "" + start);
            json.put("pagesize", "" + pageSize);
            // package_name is added only when the item has a channel.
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
            if (dataStr == null && "null".equals(dataStr)) {

            } else {
                JsonWrapper obj = new JsonWrapper(dataStr);
                if (obj.hasError()) {
                } else {
                    // The total comment count from the response is stored on the SoftItem passed
                    // in, as a side effect.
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
            JSONObject json = buildBaseParams(context);
            json.put("productid", vo.getVersion());
            json.put("content", content);
            json.put("score", pf);
            if(vo.getChannel()!=null){
                json.put("package_name", vo.getChannel());
    		}
            // markettype is sent only when the item has a user id. Unlike the read calls, there is
            // no default fallback here.
            if(vo.getUserId()!=null){
            	json.put("markettype",vo.getUserId());
            }
            Logger.logDebug("test", "comment params "+json);
            String action = "addComment";
            String dataStr = requestFromNetwork(context, url, action, json);
            Logger.logDebug("test", "comment dataStr "+dataStr);
            // The response is tokenized directly. Anything other than a JSON object leaves the map
            // empty, and a null response fails through the catch.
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
                JSONObject json = buildBaseParams(context);
                json.put("usertel", usertel);
                json.put("content", info);
                String action = "pkFeedBack";
                String dataStr = requestFromNetwork(context, url, action, json);
                JSONObject sonj = null;
                Object json2 = new JSONTokener(dataStr).nextValue();

                if(json2 instanceof JSONObject){
                    sonj = (JSONObject) json2;
                }
                if (sonj != null) {
                    // ret and desc are copied as strings only when they are present and not JSON
                    // null. Callers must handle either key being absent.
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
                JSONObject json = buildBaseParams(context);
                json.put("productid", softid);
                json.put("reportdesc", reportdesc);
                // markettype is optional and is left out of the request when it is null.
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
    

    /**
     * Fetches the keyword suggestions shown for the search box. Failures are logged and written to
     * the exception file instead of being thrown, so the caller always gets a list, possibly empty
     * or partial.
     */
    public static List<Toggle> getSearchBoxRecommend(Context context, final int start, final int pageSize) throws Exception {
        List<Toggle> list = new ArrayList<Toggle>();
        String url = MarketApi.getStoreUrl(context) + "marketThreeUnion/market";
        try {
            JSONObject json = buildBaseParams(context);
            json.put("pageindex", "" + start);
            json.put("pagesize", "" + pageSize);
            // 地址 + 参数
            StringBuilder sb = new StringBuilder();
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
                            // keyword goes to the subtitle and des goes to the value. An entry
                            // missing both keys is still added as an empty Toggle.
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
            FileManager.logException("编辑框广告错误", e);
        } catch (Exception e) {
            Logger.logError("网络数据有误:" + e);
            FileManager.logException("编辑框广告错误", e);
        }
        return list;
    }

}
