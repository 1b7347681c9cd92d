/*
 * Builds a subject and a text line from an app, a PK group or a web page's parameters, then hands
 * both to the share call. Each constructor does all its work at once, so an instance keeps no
 * state.
 */
package com.evletix.wxapi;

import android.content.Context;

import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.model.ShareData;
import com.evletix.model.SoftGroup;
import com.evletix.model.SoftItem;
import com.evletix.util.AppConfig;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.ShareUtils;

import java.util.Map;

/**
 * 分享：把一个应用、一场 PK 或网页给出的内容交给系统的分享面板（ShareUtils.shareText）。
 * 面板打开后置 DownloadManager 的 activeFlag，发起分享的界面回到前台时（onResume）据此上报分享。
 */
public class ShareDialog {

	/** 分享应用：应用名和应用分享页（服务器下发的 SHAREURL） */
	public ShareDialog(SoftItem item) {
		// The text is the app name, a space, then the saved share address followed by "code=" with
		// the version and "&mtcode=" with the user id. When the saved value is empty and there is
		// no fallback, the link part is "".
		share(item.getAppName(), item.getAppName() + " "
				+ link(AppConfig.KEY_SHARE_URL, null, "code=" + item.getVersion() + "&mtcode=" + item.getUserId()));
	}

	/** 分享 PK：两款和三款应用的 PK 各有分享页 */
	public ShareDialog(SoftGroup group) {
		String query = "pkid=" + group.getPkId();
		// More than two items selects the three-app page. A group of 3 uses KEY_SHARE_URL_PK3,
		// else PK_SHARE_URL_V2; a group of 2 uses KEY_SHARE_URL_PK2, else PK_SHARE_URL.
		String url = group.getItems().size() > 2
				? link(AppConfig.KEY_SHARE_URL_PK3, MarketApi.PK_SHARE_URL_V2, query)
				: link(AppConfig.KEY_SHARE_URL_PK2, MarketApi.PK_SHARE_URL, query);
		share(group.getTitle(), group.getTitle() + " " + url);
	}

	/** 网页发起的分享：参数见 DownLoadJavascript.shareapp（sharetitle、sharecontent、targeturl） */
	public ShareDialog(Map<String, String> params, String title) {
		// Without a sharetitle parameter, the title passed in becomes the subject.
		String subject = params.get("sharetitle") != null ? params.get("sharetitle") : title;
		share(subject, params.get("sharecontent") + " " + params.get("targeturl"));
	}

	/** The saved address for key, else fallback; with neither there is no link. */
	private static String link(String key, String fallback, String query) {
		String url = PreferenceHelper.getInstance(MyApp.getInstance()).getValue(key);
		// Only an empty saved value falls back. For example, "" with fallback PK_SHARE_URL gives
		// that address with "pkid=…" appended directly.
		if ("".equals(url)) {
			url = fallback;
		}
		return url == null ? "" : url + query;
	}

	private static void share(String subject, String text) {
		Context context = MyApp.getInstance();
		ShareData data = new ShareData();
		data.tag = subject;
		data.title = text;
		data.content = text;
		// The flag is set only when shareText reports success, so a failed share leaves nothing
		// for the returning screen to act on.
		if (ShareUtils.shareText(context, data)) {
			DownloadManager.getInstance(context).setActiveFlag(true);
		}
	}
}
