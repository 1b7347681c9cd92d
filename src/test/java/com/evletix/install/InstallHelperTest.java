/*
 * Runs on a host with no su, where InstallHelper should report neither root nor root permission.
 * With no root, the settings checkbox for automatic install must stay off, and
 * DownloadManager.finishDownload must send the finished file to the system installer as a VIEW
 * intent for an APK.
 */
package com.evletix.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.CheckBox;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.activity.SetActivity;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.manager.DownloadTask2;
import com.evletix.util.AppConfig;
import com.evletix.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A device without root: silent install can't be switched on, and a finished download opens the
 * system installer instead.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallHelperTest extends MarketTest {

	@Test
	public void withoutRootAFinishedDownloadOpensTheSystemInstaller() throws Exception {
		InstallHelper helper = InstallHelper.getInstance();
		// Each of these three must be false on the host, because every later step depends on the
		// no-root path being taken.
		assertFalse(helper.isRooted());
		assertFalse(helper.hasRootPermission());
		assertFalse(helper.runShell("id").isSuccess());

		// The settings screen refuses to turn automatic install on.
		SetActivity settings = Robolectric.buildActivity(SetActivity.class).setup().get();
		CheckBox autoInstall = (CheckBox) settings.findViewById(R.id.auto_install);
		// The click is processed through the main looper before the check, so any dialog or
		// preference write that runs after it has already happened.
		autoInstall.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(autoInstall.isChecked());
		assertNotEquals("1", PreferenceHelper.getInstance(settings).getValue(AppConfig.autoInstall));

		// A finished download is then handed to the system installer.
		Properties config = new Properties();
		// This properties file on the test classpath names the app's resource APK. Its path gives
		// a real APK file to stand in for a downloaded one.
		config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
		File apk = new File(MyApp.getInstance().getFilesDir(), "app.apk");
		// Files.copy throws if app.apk already exists, so the test expects a fresh files
		// directory.
		Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), apk.toPath());
		DownloadTask2 task = new DownloadTask2();
		task.setId("1");
		// The task's file path goes through setIconUrl, and the installer intent's data is later
		// compared against it.
		task.setIconUrl(apk.getPath());
		task.setExtraInfo("1");
		task.setStatus("3");
		// Starts made while the settings screen was launched are cleared, so the next started
		// intent can only be the installer.
		Shadows.shadowOf(MyApp.getInstance()).clearNextStartedActivities();
		DownloadManager.getInstance(MyApp.getInstance()).finishDownload(task);

		Intent install = Shadows.shadowOf(MyApp.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getPath(), install.getDataString());
	}
}
