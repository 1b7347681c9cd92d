package com.evletix.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.maa.android.agent.instrumentation.Instrumented;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.download.UserAccountStore;
import com.evletix.http.JsonWrapper;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.ImageLoader;
import com.evletix.model.AppInfo2;
import com.evletix.model.AppItem;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.model.Toggle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class MarketApi {

    public static final boolean loggingEnabled = true;

    public static final boolean offlineMode = false;
    public static final boolean TEST_MODE = false;
    public static final String CHANNEL_CODE_11 = "11";
    public static final String marketCode = "801";

    public final String baseUrl;

    public static final String CHECK_TYPE_UPDATE = "1";

    public static final String PLATFORM_TYPE = "849";
    public static final String WALLPAPER_DIR2 = "/data/data/com.evletix/wallpaper/";
    public static int stateValue = 0;

    private static AppItem parseItem(JSONObject obj) throws JSONException {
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
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ZmStoreUrl", "http://market.example/");

    }

    public static String readFile(String filename) throws IOException {
        StringBuffer buf = new StringBuffer(1000);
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

        JSONObject obj = new JSONObject();
        try {
            // -----------------------------01-deviceinfo------------------------------
            DeviceInfo.peekInstance();
            DeviceInfo deviceInfo = DeviceInfo.getInstance(ctx);
            PersonInfo personinfo = PersonInfo.getInstance(ctx);

            obj.put("systemver", deviceInfo.getSystemVersion());
            obj.put("appstorever", deviceInfo.getAppStoreVersion());
            obj.put("iccid", deviceInfo.getIccid());
            obj.put("model", deviceInfo.getModel());
            obj.put("imsi", deviceInfo.getImsi());
            obj.put("imei", deviceInfo.getImei());
            obj.put("scrw", deviceInfo.getScreenWidth());
            obj.put("scrh", deviceInfo.getScreenHeight());
            obj.put("scrdensity", deviceInfo.getScreenDensity());
            obj.put("scrdensitydpi", deviceInfo.getScreenDensityDpi());
            obj.put("mac", deviceInfo.getMac());
            obj.put("marketid", ctx.getString(R.string.marketid));
            obj.put("deviceid", PreferenceHelper.getInstance(ctx).getValue("DEVICEID"));
            // -----------------------------02-网络数据-----------------------------------
            obj.put("nettype", NetworkUtil.getNetType());

            obj.put("sign", MyApp.channelId);
            if (personinfo == null || personinfo.getUserId() == null || "".equals(personinfo.getUserId())) {
                obj.put("userid", "");
            } else {
                obj.put("userid", personinfo.getUserId());
            }
            return obj;
        } catch (JSONException e) {
            throw new JSONException("json input error");
        }

    }

    public static AppInfo2 checkVersion(Context ctx, String type) throws Exception {
        AppInfo2 appinfo = null;
        String url = getStoreUrl(ctx) + "marketThreeUnion/market";
        PersonInfo person = PersonInfo.getInstance(ctx);
        try {
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("type", type);
            dataJson.put("channel_id", ctx.getResources().getString(R.string.channel_id));
            if (person == null || person.getUserId() == null || "".equals(person.getUserId())) {
                dataJson.put("account", "");
                dataJson.put("password", "");
            } else {
                dataJson.put("account", person.getAccount());
                dataJson.put("password", person.getPassword());
            }
            dataJson.put("rnum", AppUtils.getDeviceNumber(ctx));
            String dataStr = sendRequest(ctx, url, "versionCheck", dataJson);

            // 日志中不输出密码
            JSONObject logJson = new JSONObject(dataJson.toString());
            logJson.put("password", "***");
            Logger.logDebug("datamode", "versionCheck params:" + logJson);
            Logger.logDebug("datamode", "versionCheck:" + dataStr);

            JsonWrapper json = new JsonWrapper(dataStr);

            if (!json.isFailed()) {
                JSONObject obj = json.getObject();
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
                if (!obj.isNull("sign")) {
                    MyApp.channelId = obj.getString("sign");
                }
                if (!obj.isNull("userinfo")) {
                    MarketApi.parseUserInfo(ctx, obj.getJSONObject("userinfo"));
                    UserAccountStore.saveUserAccount(ctx);
                }
                if (!obj.isNull("hasnewmsg")) {
                    String hasNew = obj.getString("hasnewmsg");
                    PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(MyApp.getInstance());
                    PersonInfo loadUser = preferenceHelper.loadUser(MyApp.getInstance());
                    loadUser.setHasNewMsg(hasNew);
                    preferenceHelper.saveUser(loadUser);
                    UserAccountStore.saveUserAccount(ctx);
                }
                if (!obj.isNull("update")) {
                    JSONObject jUpdate = obj.getJSONObject("update");

                    appinfo = new AppInfo2();
                    if (!jUpdate.isNull("update")) {
                        appinfo.setUpdateStatus(cleanValue(jUpdate.getString("update")));
                        PreferenceHelper.getInstance(ctx).putValue("updatestatus", cleanValue(jUpdate.getString("update")));
                    }
                    if (!jUpdate.isNull("tip")) {
                        appinfo.setTip(cleanValue(jUpdate.getString("tip")));
                        PreferenceHelper.getInstance(ctx).putValue("updatetip", cleanValue(jUpdate.getString("tip")));
                    }
                    if (!jUpdate.isNull("productid")) {
                        appinfo.setProductId(cleanValue(jUpdate.getString("productid")));
                        PreferenceHelper.getInstance(ctx).putValue("updatesoftID",
                                cleanValue(jUpdate.getString("productid")));
                    }
                    if (!jUpdate.isNull("version")) {
                        appinfo.setVersion(cleanValue(jUpdate.getString("version")));
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updatenewversion",
                                cleanValue(jUpdate.getString("version")));
                    }
                    if (!jUpdate.isNull("versionid")) {
                        appinfo.setVersionCode(cleanValue(jUpdate.getString("versionid")));
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updatenewversioncode",
                                cleanValue(jUpdate.getString("versionid")));
                    }
                    if (!jUpdate.isNull("apkurl")) {
                        appinfo.setApkUrl(cleanValue(jUpdate.getString("apkurl")));
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updateapkurl",
                                cleanValue(jUpdate.getString("apkurl")));
                    }
                    if (!jUpdate.isNull("marketid")) {
                        appinfo.setMarketId(cleanValue(jUpdate.getString("marketid")));
                    }
                    if (!jUpdate.isNull("memo")) {
                        appinfo.setMemo(cleanValue(jUpdate.getString("memo")));
                        PreferenceHelper.getInstance(MyApp.getInstance()).putValue("updatememo",
                                cleanValue(jUpdate.getString("memo")));
                    }
                    if (!jUpdate.isNull("softsize")) {
                        appinfo.setSoftSize(cleanValue(jUpdate.getString("softsize")));
                    }
                    if (!jUpdate.isNull("softupdatetime")) {
                        appinfo.setUpdateTime(cleanValue(jUpdate.getString("softupdatetime")));
                    }
                    if (!jUpdate.isNull("apkname")) {
                        appinfo.setApkName(cleanValue(jUpdate.getString("apkname")));
                    }
                    if (!jUpdate.isNull("appname")) {
                        appinfo.setAppName(cleanValue(jUpdate.getString("appname")));
                    }
                    if (!jUpdate.isNull("startupurl")) {
                        String url0 = cleanValue(jUpdate.getString("startupurl"));
                        String http = "http://";

                        if (url0.startsWith(http)) {

                        } else {
                            if (http.length() <= url0.length()) {
                                url0 = url0.substring(http.length());
                            }
                        }

                        if (url0.equals(PreferenceHelper.getInstance(MyApp.getInstance()).getValue("startupUrl"))) {

                        } else {
                            appinfo.setStartupUrl(url0);

                            ImageLoader.getInstance(ctx).downloadStartupImage(url0);
                        }
                    } else {
                        File startup = new File("/data/data/com.evletix/files/startup");
                        if (startup.exists()) {
                            startup.delete();
                        }
                    }
                }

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
                        PreferenceHelper.getInstance(ctx).setCompany(sysObj.getString("company"));
                    }
                    if (!sysObj.isNull("host") && !sysObj.isNull("port")) {
                        PreferenceHelper.getInstance(ctx).setServer(sysObj.getString("host"), sysObj.getString("port"));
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
        return md5("ZM+" + ctx.getString(R.string.marketid) + peekInstance.getImsi() + peekInstance.getImei());

    }

    public static String md5(String plainText) {

        String plaintext = "";

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return plaintext;
        }
        if (plainText != null && !"".equals(plainText) && !"NULL".equals(plainText.toUpperCase())) {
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
        String url = getStoreUrl(ctx) + "marketThreeUser/user";
        Toggle tog = new Toggle();
        try {
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("account", user);
            dataJson.put("question", question);
            dataJson.put("answer", answer);
            dataJson.put("type", type);
            String dataStr = sendRequest(ctx, url, "passwardSafe", dataJson);
            // 日志中不输出密保答案
            JSONObject logJson = new JSONObject(dataJson.toString());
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
            Logger.logError("网络数据有误也有可能是");
        }
        return tog;
    }

    /** 查询下载地址 */
    public static void queryDownload(Context ctx, DownloadTask2 task, String percent) {
        String url = getStoreUrl(ctx) + "marketThreeDownload/search";
        String sessionId = "";
        try {
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("productid", task.getProductId());
            dataJson.put("markettype", task.getMarketType());
            dataJson.put("downurl", task.getDownUrl());
            dataJson.put("listdown", percent);
            String dataStr = MarketApi.sendRequest(ctx, url, "queryDown", dataJson);
            JsonWrapper json = new JsonWrapper(dataStr);
            if (!json.isFailed()) {
                String ret = json.getObject().getString("ret");
                if ((!"0".equals(ret)) && (!json.getObject().isNull("sessionID"))) {
                    sessionId = json.getObject().get("sessionID").toString();
                }
                task.setSessionId(sessionId);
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
        String mdResult = md5(password);
        try {
            // 请求参数
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("account", user);
            dataJson.put("pwd", mdResult);
            // 请求接口
            String dataStr = sendRequest(ctx, url, "userLogin", dataJson);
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
                if ("0".equals(ret)) {
                    tog.setSuccess(false);
                } else {
                    tog.setSuccess(true);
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
            Logger.logError("网络数据有误也有可能是");
        }
        return tog;
    }

    public static Toggle registerUser(Context ctx, String user, String password) throws Exception {
        String url = getStoreUrl(ctx) + "marketThreeUser/user";
        Toggle tog = new Toggle();
        // -----------------------------注册信息---------------------------------------------------------------------------
        String mdResult = md5(password);
        try {
            // 请求参数
            JSONObject dataJson = buildDeviceParams(ctx);
            dataJson.put("account", user);
            dataJson.put("pwd", mdResult);
            // 请求接口
            String dataStr = sendRequest(ctx, url, "userRegister", dataJson);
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

            String dataStr = sendRequest(ctx, url, "modifyInfo", dataJson);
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

}
