/*
 * Drives the download buttons on the update list, the download manager and a category list against
 * the test server, then checks the file on disk, the task's status in FileDao and SoftCache, the
 * server's report counts and the intents that get started. The static helpers put fake installed
 * packages into Robolectric's package manager and open the update screen, and other tests call
 * them too. After each test every download is paused and the 1001 file is deleted, so no download
 * thread carries over into the next test.
 */
package com.evletix.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.activity.AdSoftListActivity;
import com.evletix.activity.DownloadManageActivity;
import com.evletix.activity.MainActivity;
import com.evletix.activity.SoftInfoActivity;
import com.evletix.activity.UpdateManageActivity;
import com.evletix.application.GloableReceiver;
import com.evletix.download.FileDao;
import com.evletix.model.SoftItem;
import com.evletix.util.AppConfig;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import marketstub.MarketServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/**
 * Download buttons: mostly the update list's row for an installed app the stand-in has a newer
 * version of. Ranged download to the end, pause and resume, cancel in the download manager, the
 * installer, the install broadcast and the badge, the signature prompt, resuming when the
 * network is back, and opening an installed app.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends MarketTest {
	/**
	 * Every helper installs this package as app 1001, the one the update list offers a newer
	 * version of.
	 */
	private static final String PKG = "com.demo.xiaoxiao";
	/**
	 * The path where the app writes app 1001's download. Tests compare its bytes with the server's
	 * copy and check that it is deleted.
	 */
	private final File apk = new File(MarketApi.DOWNLOAD_DIR + "ID_1001.apk");

	/**
	 * Pausing first and waiting 600 ms lets download threads stop writing before the file is
	 * removed. Otherwise a thread could recreate the file for the next test.
	 */
	@After
	public void removeDownloads() throws Exception {
		DownloadManager.getInstance(app).pauseAllDownloads();
		settle(600);
		apk.delete();
	}

	/** A user's app on the device, signed as the stand-in's copies are, as the package manager lists it. */
	public static void install(String pkg, int versionCode, String label) {
		// Signs with the package name's bytes and uses flags 0, so the app is listed as a user app
		// whose signature matches the server's copy.
		install(pkg, versionCode, label, 0, pkg);
	}

	/**
	 * signer's bytes become the only signature. Any other signer, such as "another key", makes the
	 * market see a signature mismatch.
	 */
	public static void install(String pkg, int versionCode, String label, int flags, String signer) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		// versionName is derived from the code, e.g. 21 gives "21.0".
		info.versionName = versionCode + ".0";
		info.signatures = new Signature[] { new Signature(signer.getBytes()) };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Both source paths are set to the same fake base.apk under /data/app/<pkg>.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/data/app/" + pkg + "/base.apk";
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		// The package manager shadow now lists the package, so later queries for installed apps
		// return it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Installs the app and tells the market, as the package installer's broadcast does. */
	public static void installAndAnnounce(String pkg, int versionCode, String label) {
		install(pkg, versionCode, label);
		// Robolectric registers the manifest receiver without its filter's data scheme, so the
		// package installer's broadcast is addressed to the receiver, as the system delivers it.
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
				.setClassName(app, GloableReceiver.class.getName()));
	}

	/** The update list's row for app 1001, installed at version 1. */
	public static View updateRow() throws Exception {
		return updateRow(PKG);
	}

	/**
	 * Installs version 1 signed by signer, opens the update screen and waits 1.5 s for its list to
	 * load. Returns the first row, which is null if the list is still empty.
	 */
	private static View updateRow(String signer) throws Exception {
		install(PKG, 1, "消消乐", 0, signer);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateManageActivity.class);
		UpdateManageActivity updates = launch(UpdateManageActivity.class, intent);
		settle(1500);
		return ((ListView) updates.findViewById(R.id.new_lv)).getChildAt(0);
	}

	/**
	 * Reads the text of the row's main download button. The tests follow each download's state
	 * through this text.
	 */
	private static String button(View row) {
		return ((TextView) row.findViewById(R.id.new_pog_btn)).getText().toString();
	}

	/**
	 * Fetches the APK the server serves, which is the reference the downloaded file must match
	 * byte for byte.
	 */
	private byte[] standInApk() throws Exception {
		InputStream in = new URL(server.getBaseUrl() + "files/apk/1001.apk").openStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	@Test
	public void downloadRunsToTheEndIsReportedAndOpensTheInstaller() throws Exception {
		View row = updateRow();
		assertEquals("更新", button(row));
		row.findViewById(R.id.new_pog_btn).performClick();
		settle(2000);

		// Once the download finishes, the same button shows the install label.
		assertEquals("安装", button(row));
		assertArrayEquals(standInApk(), Files.readAllBytes(apk.toPath()));
		assertEquals("5", FileDao.getInstance(app).getFile("1001").getStatus());
		// The download must be reported to the server once for each of the two report kinds, not
		// once per chunk or retry.
		assertEquals(1, server.reportCount("queryDown"));
		assertEquals(1, server.reportCount("downReport0"));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
	}

	@Test
	public void pauseThenResumeCompletesTheFileWithARangedRequest() throws Exception {
		View row = updateRow();
		// Throttling the server's file rate keeps the download running long enough to pause it
		// part way.
		server.setFileRate(32 * 1024);
		row.findViewById(R.id.new_pog_btn).performClick();
		settle(1200);
		assertEquals("暂停", button(row));
		row.findViewById(R.id.new_pog_btn).performClick();
		settle(1000);

		assertEquals("继续", button(row));
		long paused = apk.length();
		// The row shows progress as a percent in the bar's secondary progress, which must be
		// strictly between 0 and 100 while paused.
		int percent = ((ProgressBar) row.findViewById(R.id.new_download_progress)).getSecondaryProgress();
		assertTrue(paused > 0 && paused < standInApk().length);
		assertTrue(percent > 0 && percent < 100);
		// The throttle is lifted before resuming, so the rest of the file arrives within the 2 s
		// settle.
		server.setFileRate(0);
		row.findViewById(R.id.new_pog_btn).performClick();
		settle(2000);

		assertEquals("安装", button(row));
		assertArrayEquals(standInApk(), Files.readAllBytes(apk.toPath()));
		List<String> asked = server.fileRequests();
		// Resuming asks for a range from the paused length up to the full length. For example,
		// pausing at 40000 of 100000 bytes gives "bytes=40000-100000".
		assertTrue(asked.toString(), asked.contains("/files/apk/1001.apk bytes=" + paused + "-" + standInApk().length));
	}

	@Test
	public void cancelInTheDownloadManagerRemovesTheTaskAndItsFile() throws Exception {
		View row = updateRow();
		server.setFileRate(32 * 1024);
		row.findViewById(R.id.new_pog_btn).performClick();
		settle(800);
		DownloadManageActivity downloads = launch(DownloadManageActivity.class, new Intent(app, DownloadManageActivity.class));
		settle(500);
		View task = ((ListView) downloads.findViewById(R.id.new_lv)).getChildAt(0);
		assertEquals("暂停", button(task));
		// The selector opens the task's options: the first option opens the details screen, and
		// the second asks to confirm cancelling.
		task.findViewById(R.id.show_selector).performClick();
		task.findViewById(R.id.showapps_opt_one).performClick();
		SoftItem details = nextStarted(SoftInfoActivity.class).getParcelableExtra("softItem");
		// The details screen gets the task's id, 1001, through the SoftItem's version field.
		assertEquals("1001", details.getVersion());
		task.findViewById(R.id.showapps_opt_two).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(1000);

		// new_load_tv becomes visible once the download list is empty.
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.new_load_tv).getVisibility());
		// Cancelling has to clear the task in all three places: the in-memory cache, the FileDao
		// table and the partial file.
		assertNull(SoftCache.getInstance(app).getCachedTask("1001"));
		assertTrue(FileDao.getInstance(app).getAll().isEmpty());
		assertFalse(apk.exists());
	}

	@Test
	public void packageAddedMarksTheTaskInstalledReportsItAndUpdatesTheBadge() throws Exception {
		install(PKG, 1, "消消乐");
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle(1500);
		TextView badge = (TextView) main.findViewById(R.id.count);
		assertEquals("1", badge.getText().toString());
		main.findViewById(R.id.bottom_manager).performClick();
		settle(500);
		// The manager tab runs inside MainActivity's LocalActivityManager, so its views are found
		// through the current child activity's window.
		View manager = main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
		TextView updatesCount = (TextView) ((ViewGroup) manager.findViewById(R.id.updatell)).getChildAt(1);
		assertEquals("1", updatesCount.getText().toString());
		// With nothing downloading yet, the download count next to the updates count is not shown.
		assertFalse(((ViewGroup) manager.findViewById(R.id.downloadll)).getChildAt(1).isShown());
		View row = updateRow();
		row.findViewById(R.id.new_pog_btn).performClick();
		settle(2000);
		// The badge goes from 1 to 2 once the update has finished downloading.
		assertEquals("2", badge.getText().toString());

		// Version 21 is above the installed version 1, so the package-added broadcast completes
		// the update.
		installAndAnnounce(PKG, 21, "消消乐");
		settle(1000);

		// The installed status "6" must be written to both the cache and FileDao. The badge drops
		// back to 1, and the APK is deleted.
		assertEquals("6", SoftCache.getInstance(app).getCachedTask("1001").getStatus());
		assertEquals("6", FileDao.getInstance(app).getFile("1001").getStatus());
		assertEquals(1, server.reportCount("downReport1"));
		assertEquals("1", badge.getText().toString());
		assertFalse(apk.exists());
	}

	@Test
	public void anUpdateSignedWithAnotherKeyAsksToUninstallTheInstalledApp() throws Exception {
		// The installed copy is signed differently from the server's, so the row shows the
		// signature warning before anything is clicked.
		View row = updateRow("another key");
		assertEquals(View.VISIBLE, row.findViewById(R.id.signdiftip).getVisibility());
		row.findViewById(R.id.new_pog_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.signdif_tip), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming lets the download go ahead. When it ends, a second prompt with the same
		// message offers to uninstall the installed app first.
		settle(2000);

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.signdif_tip), shadowOf(prompt).getMessage().toString());
		assertEquals("卸载", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:" + PKG), uninstall.getData());
	}

	@Test
	public void updateAllAsksOnceForUpdatesSignedWithAnotherKeyAndStartsThemAll() throws Exception {
		// Two apps are now installed and both are signed with "another key", so both update rows
		// carry the mismatch.
		install("com.demo.baoshi", 1, "宝石", 0, "another key");
		View screen = updateRow("another key").getRootView();
		assertEquals(2, ((ListView) screen.findViewById(R.id.new_lv)).getCount());
		int shown = ShadowDialog.getShownDialogs().size();
		screen.findViewById(R.id.onceupdate).performClick();

		// Update all shows exactly one new dialog for both mismatched apps, not one per app.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.signdif_tip), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(2000);
		List<String> asked = server.fileRequests();
		assertTrue(asked.toString(), asked.contains("/files/apk/1001.apk"));
		assertTrue(asked.toString(), asked.contains("/files/apk/1002.apk"));
		// The @After step only deletes app 1001's file, so app 1002's download is removed here.
		new File(MarketApi.DOWNLOAD_DIR + "ID_1002.apk").delete();
	}

	@Test
	public void autoInstallWithoutRootOpensTheSystemInstaller() throws Exception {
		// Automatic install is forced on through the preference. Without root the finished
		// download still opens the system installer, just as when the setting is off.
		PreferenceHelper.getInstance(app).putValue(AppConfig.autoInstall, "1");
		View row = updateRow();
		row.findViewById(R.id.new_pog_btn).performClick();
		settle(2000);

		assertEquals("安装", button(row));
		assertEquals("5", FileDao.getInstance(app).getFile("1001").getStatus());
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
	}

	@Test
	public void connectivityBackResumesADownloadTheNetworkBroke() throws Exception {
		View row = updateRow();
		// The port is kept so the server can be restarted at the same address, and the URLs the
		// app already holds stay valid.
		int port = server.getPort();
		server.stop();
		row.findViewById(R.id.new_pog_btn).performClick();
		// With the server down the download fails; the row offers a retry and a network error
		// toast is shown.
		settle(4500);
		assertEquals("重试", button(row));
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

		server = MarketServer.start(port);
		// The connectivity broadcast alone has to restart the failed download, because the row is
		// not clicked again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle(2000);
		assertEquals("安装", button(row));
		assertArrayEquals(standInApk(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void anInstalledAppsButtonInAListOpensIt() throws Exception {
		install(PKG, 21, "消消乐");
		ComponentName launcher = new ComponentName(PKG, PKG + ".Main");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a launcher activity for the installed package so that a launch intent for it
		// resolves.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		// Opens the category list for the given listtype, cateId and title, whose first row is app
		// 1001. Since version 21 is installed, its button shows the open label.
		Intent category = new Intent(app, AdSoftListActivity.class).putExtra("listtype", "6")
				.putExtra("cateId", "8020101").putExtra("titleName", "休闲");
		AdSoftListActivity list = launch(AdSoftListActivity.class, category);
		settle(1500);
		View row = ((ListView) list.findViewById(R.id.new_lv)).getChildAt(0);
		assertEquals("打开", button(row));
		row.findViewById(R.id.new_pog_btn).performClick();

		// Clicking the open button starts the package's launcher activity.
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
	}
}
