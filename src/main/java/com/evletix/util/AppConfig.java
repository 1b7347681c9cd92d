/*
 * Shared app-wide settings: preference key names, default flag strings, ad and event ids,
 * alignment names, WeChat credentials and one static map. Most members are constants; the
 * non-final statics and valueMap are mutable state that every class in the process reads and
 * writes directly. versionInfo is computed in the static initializer through MyApp.getInstance(),
 * so AppConfig must not be first touched before that instance and its resources are ready.
 */
package com.evletix.util;

import com.evletix.R;
import com.evletix.application.MyApp;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {

    /**
     * A plain HashMap shared by the whole process; it does no locking of its own, so callers on
     * different threads must coordinate writes themselves.
     */
    public static  Map<String,String> valueMap = new HashMap<String,String>();

    /**
     * Response code kept as a string, so it is matched with equals against "200", not against an
     * int.
     */
    public static final String CODE_200="200";
    public static final String IGNORE_PREFIX="IGNORE_";
    public static final String PACKAGE_NAME="com.evletix";
    public static final String KEY_WHICH_PAGE="WHICHPAGE";
    public static final String KEY_IS_ADDED="ISADDED";
    public static final String KEY_WIFI_AUTO_DOWN="WIFIAUTODOWN";
    public static final String KEY_CLICKED_PKS="CLICKEDPKS";
    public static final String FROM_PK_GROUP="FROM_PKGROUP";
    public static final String FROM_PK_LIST="FROM_PKLIST";
    public static final String KEY_IS_SHOW_PK="ISSHOWPK";

    /**
     * Both defaults are plain ints; their units are set wherever they are used.
     */
    public static final int DEFAULT_INTERVAL=600;
    public static final int DEFAULT_COUNT=15;


    /**
     * A1005 and A1006 repeat the values of AdConfig.AD_SLOT_A1005 and AD_SLOT_A1006.
     */
    public static final String AD_ID_A1001="A1001";
    public static final String AD_ID_A1005="A1005";
    public static final String AD_ID_A1006="A1006";
    public static final String AD_ID_A1007="A1007";

    /**
     * Non-final, so assigning a new value changes the alignment name for every later reader in the
     * process.
     */
    public static String alignLeft="left";
    public static String alignMiddle="middle";
    public static String alignRight="right";

    /**
     * Flags are "0"/"1" strings, not booleans, and are non-final, so runtime code can flip them
     * for all readers.
     */
    public static String defaultFlagL="0";
    public static String defaultFlagM="0";
    public static String defaultFlagN="1";

    /**
     * Key name, not a flag value; it is kept beside defaultFlagP, which holds the "0"/"1" state.
     */
    public static String autoInstall="AUTOINSTALL";
    public static String defaultFlagP="0";


    /**
     * Built once when the class initializes, by joining a fixed prefix with the versionName string
     * resource; if MyApp.getInstance() or getResources() throws here, initialization of the whole
     * class fails and every AppConfig member becomes unusable.
     */
    public static String versionInfo="(gb04161112) versionname_:"+MyApp.getInstance().getResources().getString(R.string.versionName);

    /**
     * A pair of keys: one holds whether the ad is closed, the other the date that state belongs
     * to.
     */
    public static final String KEY_IS_CLOSE_AD="ISCLOSEAD";
    public static final String KEY_IS_CLOSE_AD_DATE="ISCLOSEAD_DATE";
    //设备ID
    public static final String KEY_DEVICE_ID="DEVICEID";
    /**
     * Share URL keys come as a base key plus PK2 and PK3 variants.
     */
    public static final String KEY_SHARE_URL="SHAREURL";
    public static final String KEY_SHARE_URL_PK2="SHAREURL_PK2";
    public static final String KEY_SHARE_URL_PK3="SHAREURL_PK3";
    public static final String KEY_GIFT_URL="gifturl";
    public static final String KEY_RECOM_ICON_DOWNLOADED="RECOM_ICON_DOWNLOADED";
    public static final String KEY_RECOM_LIST_IS_SHOW="RECOM_LIST_ISSHOW";
    public static final String KEY_TITLE_ONE="TITLE_ONE";
    public static final String KEY_TITLE_TWO="TITLE_TWO";
    public static final String KEY_TITLE_THREE="TITLE_THREE";
    public static final String KEY_TITLE_FOUR="TITLE_FOUR";
    public static final String WX_APP_ID="YOUR_WECHAT_APP_ID";
    public static final String WX_APP_SECRET="YOUR_WECHAT_APP_SECRET";


    /**
     * Event names carry the evletix_ prefix; the first three end in ev1 to ev3 in
     * download-to-install order.
     */
    public static final String EVENT_DOWNLOAD="evletix_download_ev1";
    public static final String EVENT_DOWNLOAD_SUCCESS="evletix_downloadsucc_ev2";
    public static final String EVENT_INSTALLED="evletix_installed_ev3";
    public static final String EVENT_MALA_DIANPING="evletix_maladianping";
    public static final String EVENT_JMAZ_SUCCESS="evletix_jmazsucc";
    public static final String EVENT_JMAZ_FAIL="evletix_jmazfail";

    /**
     * Short event ids coded F1 to F8, with numbered sub-events under each.
     */
    public static final String EVENT_F1_1="F1-1";
    public static final String EVENT_F2_1="F2-1";
    public static final String EVENT_F2_2="F2-2";
    public static final String EVENT_F2_3="F2-3";
    public static final String EVENT_F3_1="F3-1";
    public static final String EVENT_F3_2="F3-2";
    public static final String EVENT_F4_1="F4-1";
    public static final String EVENT_F4_2="F4-2";
    public static final String EVENT_F5_1="F5-1";
    public static final String EVENT_F5_2="F5-2";
    public static final String EVENT_F6_1="F6-1";
    public static final String EVENT_F6_2="F6-2";
    public static final String EVENT_F6_3="F6-3";
    public static final String EVENT_F7_1="F7-1";
    public static final String EVENT_F7_2="F7-2";
    public static final String EVENT_F8_1="F8-1";


    /**
     * Key for the home tip; showMazTip is non-final and can be reassigned at runtime.
     */
    public static final String KEY_SHOW_HOME_TIP="SHOWHOMETIP";
    public static String showMazTip="ISSHOWTIP_MAZ";
}
