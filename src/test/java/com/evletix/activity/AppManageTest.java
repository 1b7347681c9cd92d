/*
 * Drives the update, ignored-update and installed-app screens under Robolectric, after putting
 * packages in place with DownloadTest.install. The update list is checked to hold one row out of
 * three installed packages. Ignoring that row stores its version under an IGNORE_ preference key,
 * and un-ignoring it from the ignored list empties that key again. One-key update is checked
 * through each cached task's status and the server's download report count. The installed-apps
 * screen is driven through uninstall, a package-removed broadcast and the root-only path for
 * system apps.
 */
package com.evletix.activity;

import static com.evletix.manager.DownloadTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.application.GloableReceiver;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.SoftCache;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The update list (from checkUpdate), ignoring updates, one-key update and the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppManageTest extends MarketTest {

	/**
	 * Runs after every test. It pauses all downloads and settles before deleting the APKs, so the
	 * files go only once the downloads have been told to stop.
	 */
	@After
	public void removeDownloads() throws Exception {
		DownloadManager.getInstance(app).pauseAllDownloads();
		settle(600);
		// Each path is MarketApi.DOWNLOAD_DIR + "ID_" + id + ".apk". Ids 1001 and 1004 are the two
		// tasks that oneKeyUpdateDownloadsEveryUpdate checks.
		for (String id : new String[] { "1001", "1004" }) {
			new File(MarketApi.DOWNLOAD_DIR + "ID_" + id + ".apk").delete();
		}
	}

	/**
	 * Throws ClassCastException if the view found is not a TextView, and NullPointerException if
	 * no view under parent has that id.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static ListView list(View parent, int id) {
		return (ListView) parent.findViewById(id);
	}

	/**
	 * Each call launches a new activity and waits 1500 ms before returning it. The tests call it
	 * again to see what a freshly started screen loads from stored state.
	 */
	private UpdateManageActivity updates() throws Exception {
		UpdateManageActivity updates = launch(UpdateManageActivity.class, new Intent(app, UpdateManageActivity.class));
		settle(1500);
		return updates;
	}

	@Test
	public void updatesListOnlyNewerAppsAndIgnoringMovesOneToTheIgnoredList() throws Exception {
		// Of these three installs, only 消消乐 is expected to produce a row on the update screen.
		install("com.demo.xiaoxiao", 1, "消消乐");
		install("com.demo.baoshi", 142, "宝石迷阵");
		install("com.other.app", 1, "别处的应用");
		UpdateManageActivity updates = updates();
		ListView rows = list(updates.getWindow().getDecorView(), R.id.new_lv);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getChildAt(0);
		assertEquals("消消乐", text(row, R.id.new_soft_name));
		// On this screen the new_soft_size field shows the version name "2.1.0". The same value is
		// stored as the ignore mark below.
		assertEquals("2.1.0", text(row, R.id.new_soft_size));

		// Opening the row's selector and tapping its fourth option ignores the update. The row
		// leaves the list, successlay turns GONE once no rows are left, and updatecount reads "1".
		row.findViewById(R.id.show_selector).performClick();
		row.findViewById(R.id.showapps_opt_four).performClick();
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(View.GONE, updates.findViewById(R.id.successlay).getVisibility());
		assertEquals("1", text(updates.getWindow().getDecorView(), R.id.updatecount));
		// The ignore is kept as the preference IGNORE_<package> = ignored version name. A newly
		// launched update screen (next line) therefore still shows no rows.
		assertEquals("2.1.0", PreferenceHelper.getInstance(app).getValue("IGNORE_com.demo.xiaoxiao"));
		assertEquals(0, list(updates().getWindow().getDecorView(), R.id.new_lv).getAdapter().getCount());

		ArrayList<View> ignored = new ArrayList<View>();
		// The entry to the ignored list is found by its visible text "已忽略" rather than by id. Its
		// click is expected to start IgnoreUpdateActivity.
		updates.getWindow().getDecorView().findViewsWithText(ignored, "已忽略", View.FIND_VIEWS_WITH_TEXT);
		ignored.get(0).performClick();
		IgnoreUpdateActivity ignoreList = launch(IgnoreUpdateActivity.class, nextStarted(IgnoreUpdateActivity.class));
		settle(500);
		View ignoredRow = list(ignoreList.getWindow().getDecorView(), R.id.new_lv).getChildAt(0);
		assertEquals("消消乐", text(ignoredRow, R.id.new_soft_name));
		// The ignored row's button un-ignores the update and empties the IGNORE_ key to "". A
		// fresh update screen then lists the row again.
		ignoredRow.findViewById(R.id.new_pog_btn).performClick();
		assertEquals(View.VISIBLE, ignoreList.findViewById(R.id.new_load_tv).getVisibility());
		assertEquals("", PreferenceHelper.getInstance(app).getValue("IGNORE_com.demo.xiaoxiao"));
		assertEquals(1, list(updates().getWindow().getDecorView(), R.id.new_lv).getAdapter().getCount());
	}

	@Test
	public void oneKeyUpdateDownloadsEveryUpdate() throws Exception {
		// Two installed packages with updates give the header total "0.3MB" before anything is
		// downloaded.
		install("com.demo.xiaoxiao", 1, "消消乐");
		install("com.demo.xiangqi", 1, "象棋");
		UpdateManageActivity updates = updates();
		assertEquals("一键更新需要：0.3MB", text(updates.getWindow().getDecorView(), R.id.onceupdatesize));
		// After the tap and 2500 ms, both cached tasks report status "5". The server has also
		// received one downReport0 per app, two in all.
		updates.findViewById(R.id.onceupdate).performClick();
		settle(2500);

		assertEquals("5", SoftCache.getInstance(app).getCachedTask("1001").getStatus());
		assertEquals("5", SoftCache.getInstance(app).getCachedTask("1004").getStatus());
		assertEquals(2, server.reportCount("downReport0"));
	}

	@Test
	public void installedAppsListTheUserAndSystemAppsAndUninstallGoesToTheSystemOrNeedsRoot() throws Exception {
		// One user app and one app flagged ApplicationInfo.FLAG_SYSTEM. The screen's pager shows
		// user apps on page 0 and system apps on page 1.
		install("com.demo.xiaoxiao", 21, "消消乐");
		install("com.vendor.camera", 3, "相机", ApplicationInfo.FLAG_SYSTEM, "vendor");
		InstalledManagerActivity installed = launch(InstalledManagerActivity.class,
				new Intent(app, InstalledManagerActivity.class));
		settle(1000);
		ViewGroup pages = (ViewGroup) installed.findViewById(R.id.sort_vPager);
		ListView userApps = list(pages.getChildAt(0), R.id.mainlist_lv);
		assertEquals(1, userApps.getAdapter().getCount());
		View row = userApps.getChildAt(0);
		assertEquals("消消乐", text(row, R.id.new_soft_name));
		// A user app's uninstall button starts ACTION_DELETE with a package: URI instead of
		// removing the app itself.
		row.findViewById(R.id.new_pog_btn).performClick();
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.demo.xiaoxiao"), uninstall.getData());
		// The test removes the package from the shadow package manager and sends
		// ACTION_PACKAGE_REMOVED straight to GloableReceiver. After 200 ms the user list has no
		// rows left.
		shadowOf(app.getPackageManager()).deletePackage("com.demo.xiaoxiao");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, uninstall.getData())
				.setClassName(app, GloableReceiver.class.getName()));
		settle(200);
		assertEquals(0, userApps.getAdapter().getCount());

		// Switches to the system page by tapping its title.
		installed.findViewById(R.id.neck_title2).performClick();
		ListView systemApps = list(pages.getChildAt(1), R.id.mainlist_lv);
		View systemRow = systemApps.getChildAt(0);
		assertNotNull(systemRow);
		assertEquals("相机", text(systemRow, R.id.new_soft_name));
		// For a system app, the button shows a toast saying root is missing rather than starting
		// an uninstall intent.
		systemRow.findViewById(R.id.new_pog_btn).performClick();
		settle(200);
		assertEquals("手机未获取root权限,无法使用", ShadowToast.getTextOfLatestToast());
	}
}
