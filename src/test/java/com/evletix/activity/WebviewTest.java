/*
 * Exercises the web page screen through ShadowWebView: the address it loads, what its
 * WebViewClient does on an error and on links to other hosts, and what each DownLoadJavascript
 * bridge method, registered as zmqnxwebviewjs, starts or records. createPage runs only create, so
 * the first test can check the loaded url before start and resume. The other tests carry the
 * lifecycle on to visible before they call the bridge.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.model.DownLoadJavascript;
import com.evletix.model.SoftItem;
import com.evletix.util.MarketApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen: it loads its address, answers its page's JS bridge, and shows the error page. */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest extends MarketTest {

	private ActivityController<WebviewToShowActivity> createPage() {
		Intent intent = new Intent(app, WebviewToShowActivity.class)
				.putExtra("showurl", server.getBaseUrl() + "page/activity/3301.html").putExtra("titlename", "活动");
		// Only create has run here, and callers continue the lifecycle themselves.
		return Robolectric.buildActivity(WebviewToShowActivity.class, intent).create();
	}

	@Test
	public void pageLoadsItsAddressAndAFailedLoadShowsTheErrorPage() throws Exception {
		ActivityController<WebviewToShowActivity> page = createPage();
		WebView web = (WebView) page.get().findViewById(R.id.deal_url_webView);
		ShadowWebView shadow = shadowOf(web);
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl()
				.startsWith(server.getBaseUrl() + "page/activity/3301.html?r="));
		page.start().resume().visible();

		// Calling the client's onReceivedError directly replaces the page with the bundled
		// error.html asset.
		shadow.getWebViewClient().onReceivedError(web, -2, "net::ERR", shadow.getLastLoadedUrl());
		assertEquals("file:///android_asset/error.html", shadow.getLastLoadedUrl());
	}

	@Test
	public void bridgeDownloadsOpensSharesLogsInCopiesAndOpensTheExchange() throws Exception {
		MarketApi.checkVersion(app, "0");
		WebviewToShowActivity page = createPage().start().resume().visible().get();
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.deal_url_webView));
		DownLoadJavascript bridge = (DownLoadJavascript) web.getJavascriptInterface("zmqnxwebviewjs");

		// The bridge takes every argument as a string. Downloading app 1005 this way is recorded
		// once by the server as queryDown.
		bridge.downloadapp("1005", "com.demo.paoku", "", "0", "极速跑酷王", "0.37M", "0", "1.0.0", "8020201",
				server.getBaseUrl() + "files/apk/1005.apk", "0", "");
		settle(1000);
		assertEquals(1, server.reportCount("queryDown"));

		bridge.tosoftdetail("1009", "com.demo.yujian", "", "0", "御剑江湖", "", "0", "", "", "", "0", "");
		SoftItem shown = nextStarted(SoftInfoActivity.class).getParcelableExtra("softItem");
		// The first argument of tosoftdetail ends up in the parcelled SoftItem's version field.
		assertEquals("1009", shown.getVersion());

		RecreationTest.installSharingApp(app);
		bridge.shareapp("1009", "御剑江湖", "icon.png", "7", "31", "10001");
		Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT),
				shared.getStringExtra(Intent.EXTRA_TEXT).contains(server.getBaseUrl() + "page/share/market.html?code=1009&mtcode=7"));
		// The share is reported once, as ActiveShare, only after this pause and resume.
		page.onPause();
		page.onResume();
		settle(500);
		assertEquals(1, server.reportCount("ActiveShare"));

		bridge.requestLogin();
		ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Login is started for a result, with request code 9999.
		assertEquals(9999, login.requestCode);

		bridge.viewCopy("GIFT-2001");
		settle(100);
		// viewCopy puts its argument on the clipboard as the primary clip's first item.
		assertEquals("GIFT-2001", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		bridge.toExchangeMarket();
		assertNotNull(nextStarted(UserExchangeActivity.class));
	}

	@Test
	public void aLinkToAnotherHostLoadsWithoutTheBridgeAndOneBackToThePageHostHasItAgain() throws Exception {
		WebviewToShowActivity page = createPage().start().resume().visible().get();
		WebView view = (WebView) page.findViewById(R.id.deal_url_webView);
		ShadowWebView web = shadowOf(view);
		DownLoadJavascript bridge = (DownLoadJavascript) web.getJavascriptInterface("zmqnxwebviewjs");

		// shouldOverrideUrlLoading returns false, so the WebView loads links itself. Going to
		// another host removes the bridge, and coming back to the server's host registers the very
		// same bridge object again.
		assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://pages.example.org/offer.html"));
		assertNull(web.getJavascriptInterface("zmqnxwebviewjs"));
		assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, server.getBaseUrl() + "page/activity/3302.html"));
		assertSame(bridge, web.getJavascriptInterface("zmqnxwebviewjs"));
	}
}
