/*
 * Checks the manager tab's tools grid. An installed plugin package is started by an intent whose
 * action is its package name and which carries the market id and version name from resources. A
 * tool whose package is absent is downloaded instead, with FileDao tracking the download state.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.download.FileDao;
import com.evletix.manager.DownloadTask2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manager tab's tools grid: plugins from the market, started when installed, else downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ManagerToolsTest extends MarketTest {

	@Test
	public void anInstalledPluginStartsByItsActionAndAMissingOneDownloads() throws Exception {
		// Registers a minimal PackageInfo for com.demo.qingli with the shadow package manager.
		// Both source dirs point at this app's own code path.
		PackageInfo cleaner = new PackageInfo();
		cleaner.packageName = "com.demo.qingli";
		cleaner.applicationInfo = new ApplicationInfo();
		cleaner.applicationInfo.packageName = cleaner.packageName;
		cleaner.applicationInfo.sourceDir = cleaner.applicationInfo.publicSourceDir = app.getPackageCodePath();
		shadowOf(app.getPackageManager()).installPackage(cleaner);

		ManagerActivity manager = launch(ManagerActivity.class, new Intent(app, ManagerActivity.class));
		settle(1500);
		// The first grid row holds two tools side by side: channel 1 is the installed cleaner and
		// channel 2 is not installed.
		View row = ((ListView) manager.findViewById(R.id.new_lv)).getChildAt(0);
		assertEquals("手机清理大师", ((TextView) row.findViewById(R.id.tv_channel1)).getText().toString());
		assertEquals("文件管家", ((TextView) row.findViewById(R.id.tv_channel2)).getText().toString());

		row.findViewById(R.id.ll_channel_item1).performClick();
		Intent plugin = shadowOf(manager).getNextStartedActivity();
		assertEquals("com.demo.qingli", plugin.getAction());
		assertEquals(app.getString(R.string.marketid), plugin.getStringExtra("markId"));
		assertEquals(app.getString(R.string.versionName), plugin.getStringExtra("versionName"));

		// Tapping the missing tool starts a download. After 1500 ms its file 1018 is recorded as
		// downloaded, while id 1017 has no status at all.
		row.findViewById(R.id.ll_channel_item2).performClick();
		settle(1500);
		assertEquals(DownloadTask2.STATE_DOWNLOADED, FileDao.getInstance(app).getFile("1018").getStatus()); // downloaded
		assertNull(FileDao.getInstance(app).getFile("1017").getStatus());
	}
}
