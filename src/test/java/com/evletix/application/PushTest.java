/*
 * Hands push payloads to the app's push handlers the way the push service would, then checks which
 * screen starts and what it shows. Notification clicks go through the click handler's custom
 * action via click(); the type 7 update notice goes through the message handler instead. Each test
 * reads the starts from the application's shadow, so a start left over from an earlier step has to
 * be cleared before the step that is being checked.
 */
package com.evletix.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.activity.DownloadManageActivity;
import com.evletix.activity.MainActivity;
import com.evletix.activity.UpdateManageActivity;
import com.evletix.activity.VersionUpdateDialogActivity;
import com.evletix.activity.WebviewToShowActivity;
import com.evletix.download.FileDao;
import com.evletix.manager.DownloadTask2;
import com.evletix.model.AppInfo2;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Push messages handed to MyApp's handlers, as the push service would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends MarketTest {

	/**
	 * Builds a message whose custom field is the JSON payload, which may be malformed or null, and
	 * passes it to the click handler registered on the PushAgent.
	 */
	private void click(String json, String title) {
		UMessage message = new UMessage();
		message.custom = json;
		message.title = title;
		PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, message);
	}

	@Test
	public void type3OpensTheWebPage() throws Exception {
		// The page is served by the test server, so the web view's load can be checked against a
		// known URL.
		String page = server.getBaseUrl() + "page/news/6001.html";
		click("{\"type\":\"3\",\"url\":\"" + page + "\"}", "今日新闻");
		Intent web = nextStarted(WebviewToShowActivity.class);
		assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		WebviewToShowActivity shown = Robolectric.buildActivity(WebviewToShowActivity.class, web).create().get();
		assertEquals("今日新闻", ((TextView) shown.findViewById(R.id.title_search_titleTv)).getText().toString());
		// The web view is expected to load the pushed page with an "?r=" query added, so only the
		// prefix is compared.
		assertTrue(shadowOf((WebView) shown.findViewById(R.id.deal_url_webView)).getLastLoadedUrl().startsWith(page + "?r="));
	}

	@Test
	public void type4OpensTheUpdatesScreen() throws Exception {
		click("{\"type\":\"4\"}", "有应用可更新");
		UpdateManageActivity updates = launch(UpdateManageActivity.class, nextStarted(UpdateManageActivity.class));
		assertEquals(app.getString(R.string.updatemanage),
				((TextView) updates.findViewById(R.id.title_search_titleTv)).getText().toString());
	}

	@Test
	public void type2DownloadsTheAppThenInstallsItWhenPushedAgain() throws Exception {
		String base = server.getBaseUrl();
		String apk = "{\"type\":\"2\",\"apk\":{\"productid\":\"1001\",\"softname\":\"消消乐\",\"apkname\":\"com.demo.xiaoxiao\","
				+ "\"size\":\"0.3M\",\"iconurl\":\"" + base.substring(7) + "files/img/icon/app1001.png\",\"downurl\":\""
				+ base + "files/apk/1001.apk\"}}";
		click(apk, "推荐下载");
		assertNotNull(nextStarted(DownloadManageActivity.class));
		settle(2000);
		DownloadTask2 task = FileDao.getInstance(app).getFile("1001");
		assertEquals(DownloadTask2.STATE_DOWNLOADED, task.getStatus()); // "5": downloaded
		assertTrue(new File(task.getIconUrl()).length() > 0);

		// Clearing the first push's starts means the installer intent read below can only come
		// from the second push of the same payload.
		shadowOf(app).clearNextStartedActivities();
		click(apk, "推荐下载");
		Intent install = shadowOf(app).getNextStartedActivity(); // the latest start
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + task.getIconUrl(), install.getDataString());
		assertNotNull(nextStarted(DownloadManageActivity.class));
	}

	@Test
	public void aMessageWithoutItsFieldsDoesNothing() throws Exception {
		// These seven payloads each lack a field their type needs, or are not JSON, or are null;
		// none of them may start anything.
		String[] incomplete = { "{\"type\":\"2\"}", "{\"type\":\"3\"}", "{\"type\":\"6\"}", "{\"type\":\"9\"}", "{}",
				"not json", null };
		for (String json : incomplete) {
			click(json, "x");
		}
		UMessage update = new UMessage();
		update.custom = "{\"type\":\"7\"}";
		PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, update);
		settle(200);
		// The single null check covers every one of the seven clicks and the type 7 message,
		// because no start is ever cleared in between.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", com.evletix.util.PreferenceHelper.getInstance(app).getValue("updatenewversion"));
	}

	@Test
	public void type7StoresTheUpdateWhichTheNextStartOffers() throws Exception {
		UMessage update = new UMessage();
		update.custom = "{\"type\":\"7\",\"softid\":\"1000\",\"updatestatus\":\"1\",\"newversion\":\"2.0\",\"newversioncode\":\"2\","
				+ "\"memo\":\"修复若干问题\",\"apkurl\":\"" + server.getBaseUrl() + "files/apk/market-2.0.apk\"}";
		PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, update);
		settle(200);

		// A fresh MainActivity reads the update stored by the type 7 message and offers it by
		// starting the version dialog with a "versionitem" extra.
		launch(MainActivity.class, new Intent(app, MainActivity.class));
		AppInfo2 offered = (AppInfo2) nextStarted(VersionUpdateDialogActivity.class).getSerializableExtra("versionitem");
		// As these assertions check, the pushed newversion comes back through getAuthor() and the
		// memo through getSize().
		assertEquals("2.0", offered.getAuthor());
		assertEquals("修复若干问题", offered.getSize());
	}
}
