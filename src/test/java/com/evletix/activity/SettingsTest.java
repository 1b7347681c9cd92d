/*
 * Drives the settings and about screens through Robolectric, using MarketTest's app, local server,
 * login and settle helpers. Each test launches SetActivity or AboutProductActivity and clicks its
 * views. It then checks stored preference values, toasts, the shared ImageLoader cache, the
 * downloaded APK file or the intents the screen started. The tests share static AppConfig flags
 * that outlive a single test, so the After step puts them back before the next test launches the
 * screen.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.manager.DownloadTest;
import com.evletix.manager.ImageLoader;
import com.evletix.util.AppConfig;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen's switches and cache clearing, and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MarketTest {

	/**
	 * Casts the found view to CheckBox, so every id passed here must name one of the screen's
	 * checkboxes or the cast throws.
	 */
	private static CheckBox box(SetActivity set, int id) {
		return (CheckBox) set.findViewById(id);
	}

	/** versionCheck's server defaults last for the process; the next test starts as a new one. */
	@After
	public void restoreTheBuiltInDefaults() {
		// Resetting after each test matters because theDeleteApkBox test calls
		// MarketApi.checkVersion before opening the screen, and the first test expects the box
		// states of an untouched install.
		AppConfig.defaultFlagL = "0";
		AppConfig.defaultFlagM = "0";
		AppConfig.defaultFlagN = "1";
	}

	@Test
	public void switchesPersistAndNoPicturesStopsImageLoading() throws Exception {
		SetActivity set = launch(SetActivity.class, new Intent(app, SetActivity.class));
		// ids and before are parallel arrays: before[i] is the state of box ids[i] on a fresh
		// install, and each box is asserted and then clicked once, so each one is flipped.
		int[] ids = { R.id.nopic_cb, R.id.auto_download, R.id.savebao_cb, R.id.auto_install };
		boolean[] before = { false, false, true, false };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(before[i], box(set, ids[i]).isChecked());
			box(set, ids[i]).performClick();
		}
		PreferenceHelper prefs = PreferenceHelper.getInstance(app);
		// Each click stores "1" for a box turned on and "0" for one turned off: the save-APK box
		// started checked, so after its click isdelapk holds "0".
		assertEquals("1", prefs.getValue("noshowpic"));
		assertEquals("1", prefs.getValue("autodownload"));
		assertEquals("0", prefs.getValue("isdelapk"));
		assertFalse("1".equals(prefs.getValue(AppConfig.autoInstall))); // no root here

		// A second launch reads every box back from the stored preferences: after[i] is before[i]
		// flipped, except auto install, which stayed off.
		SetActivity again = launch(SetActivity.class, new Intent(app, SetActivity.class));
		boolean[] after = { true, true, false, false };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(after[i], box(again, ids[i]).isChecked());
		}

		String icon = server.getBaseUrl().substring("http://".length()) + "files/img/icon/app1002.png";
		ImageView view = new ImageView(app);
		view.setTag(icon);
		// With no-pictures on, a second of settling still leaves nothing cached for the icon.
		ImageLoader.getInstance(app).displayImageOrPlaceholder(icon, view);
		settle(1000);
		assertNull(ImageLoader.getInstance(app).getBitmap("http://" + icon));

		// Unticking no-pictures on the open screen takes effect at once for the ImageLoader
		// singleton, so the same call now fetches and caches the bitmap from the local server.
		box(again, R.id.nopic_cb).performClick();
		ImageLoader.getInstance(app).displayImageOrPlaceholder(icon, view);
		settle(1000);
		assertNotNull(ImageLoader.getInstance(app).getBitmap("http://" + icon));
	}

	@Test
	public void theDeleteApkBoxDecidesWhetherTheApkGoesAfterTheInstall() throws Exception {
		// Called before launch so the screen's boxes reflect the server's defaults; with them the
		// save-APK box starts unchecked.
		MarketApi.checkVersion(app, "0"); // the server's default keeps the APK
		SetActivity set = launch(SetActivity.class, new Intent(app, SetActivity.class));
		assertFalse(box(set, R.id.savebao_cb).isChecked());
		// The path the test expects the update row's download to write, checked before and after
		// each install.
		File apk = new File(MarketApi.DOWNLOAD_DIR + "ID_1001.apk");
		// Two rounds: the first click ticks the box and the install must remove the APK; the
		// second unticks it and the APK must survive. delete names the box state after each click.
		for (boolean delete : new boolean[] { true, false }) {
			box(set, R.id.savebao_cb).performClick();
			// Each round downloads the update again, so the APK exists before every install
			// whatever the previous round did.
			DownloadTest.updateRow().findViewById(R.id.new_pog_btn).performClick();
			settle(2000);
			assertTrue(apk.exists());
			// Simulates the package install and its broadcast, which is what makes the app keep or
			// delete the file according to the box.
			DownloadTest.installAndAnnounce("com.demo.xiaoxiao", 21, "消消乐");
			settle(1000);
			assertEquals(!delete, apk.exists());
		}
		// Removes the file the second round kept, so no later test starts with it already
		// downloaded.
		apk.delete();
	}

	@Test
	public void clearingTheCacheResetsTheSwitches() throws Exception {
		SetActivity set = launch(SetActivity.class, new Intent(app, SetActivity.class));
		box(set, R.id.nopic_cb).performClick();
		// clear_rl only opens a confirmation AlertDialog; the clearing starts from its positive
		// button.
		set.findViewById(R.id.clear_rl).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1000);

		// Besides the success toast, the clearing puts noshowpic back to "0", and the open
		// screen's box follows without a relaunch.
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("0", PreferenceHelper.getInstance(app).getValue("noshowpic"));
		assertFalse(box(set, R.id.nopic_cb).isChecked());
	}

	@Test
	public void clearingTheCacheKeepsTheGoldTheUserCentreShows() throws Exception {
		// The user centre first shows the gold the server returns for the logged-in account.
		login("test01", "123456");
		settle(2000);
		UserManagerActivity centre = launch(UserManagerActivity.class, new Intent(app, UserManagerActivity.class));
		settle(1000);
		String gold = ((TextView) centre.findViewById(R.id.user_coinnum_tv)).getText().toString();
		assertEquals("550", gold);

		SetActivity set = launch(SetActivity.class, new Intent(app, SetActivity.class));
		set.findViewById(R.id.clear_rl).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1000);
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());

		// With the server stopped the centre cannot refetch, so the gold it shows must come from
		// stored account data that the cache clearing left in place.
		server.stop(); // offline, the centre shows the stored account
		centre = launch(UserManagerActivity.class, new Intent(app, UserManagerActivity.class));
		settle(1500);
		assertEquals(gold, ((TextView) centre.findViewById(R.id.user_coinnum_tv)).getText().toString());
	}

	@Test
	public void aboutShowsTheVersionAndOpensAgreementHelpAndLinks() throws Exception {
		AboutProductActivity about = launch(AboutProductActivity.class, new Intent(app, AboutProductActivity.class));
		assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.app_version_tv)).getText().toString());

		// Each row holds a view id name, the expected title and the asset file. Ids are resolved
		// by name with getIdentifier, so a renamed id fails here and not at compile time.
		String[][] pages = { { "agreement_tv", "用户协议", "android_store_deal.html" },
				{ "help_tv", "帮助", "android_store_help.html" } };
		for (String[] page : pages) {
			about.findViewById(about.getResources().getIdentifier(page[0], "id", app.getPackageName())).performClick();
			DealandHelpActivity shown = Robolectric.buildActivity(DealandHelpActivity.class,
					shadowOf(about).getNextStartedActivity()).setup().get();
			assertEquals(page[1], ((TextView) shown.findViewById(R.id.title_search_titleTv)).getText().toString());
			assertEquals("file:///android_asset/" + page[2],
					shadowOf((android.webkit.WebView) shown.findViewById(R.id.deal_url_webView)).getLastLoadedUrl());
			// The WebView shadow only records the URL it was given, so this separately proves the
			// asset file exists.
			assertNotNull(app.getAssets().open(page[2]));
		}

		// The link row starts a VIEW intent whose URL is exactly the text shown beside it.
		about.findViewById(R.id.weibo_rl).performClick();
		Intent weibo = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, weibo.getAction());
		assertEquals(((TextView) about.findViewById(R.id.weibo_detail_tv)).getText().toString(), weibo.getDataString());
		assertTrue(weibo.getDataString().startsWith("http"));
	}
}
