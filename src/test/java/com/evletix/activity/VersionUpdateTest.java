/*
 * Tests the market updating itself: the side menu's check-update row starts
 * VersionUpdateDialogActivity, which asks the local server for the market's version and then
 * offers the update or says there is none. checkFromTheSideMenu drives that path and clears the
 * started-activity queue, so a later getNextStartedActivity returns only what the dialog started.
 * The update is installed only when the downloaded archive and the installed package carry the
 * same signature, which Robolectric cannot supply, so signInstalledAndUpdateAlike sets both. Each
 * test sets the server's offered version, if any, before the check.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.util.MarketApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The market's self-update: the side menu's check, the dialog, the download and the install. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest extends MarketTest {
	/** Where the market saves its update; the path stays the same for every test of this class. */
	private static final String UPDATE = MarketApi.APP_UPDATE_DIR + "zmappstore.apk";

	private VersionUpdateDialogActivity checkFromTheSideMenu() throws Exception {
		// Deleting first means the later length check proves that this test's own download wrote
		// the file.
		new File(UPDATE).delete(); // an earlier test's download
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		main.findViewById(R.id.tile_btn_retrun).performClick();
		main.findViewById(R.id.menu_checkupdate).performClick();
		VersionUpdateDialogActivity dialog = launch(VersionUpdateDialogActivity.class,
				nextStarted(VersionUpdateDialogActivity.class));
		settle(1000);
		// Clears the side menu's start of the dialog, so the next started activity a test reads is
		// the install intent.
		shadowOf(app).clearNextStartedActivities();
		return dialog;
	}

	private static String text(VersionUpdateDialogActivity dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric's device gives the installed app no signature and can't read one from an APK, so
	 * the test says what a device would find: the installed market and the downloaded update are
	 * signed with the same key.
	 */
	private void signInstalledAndUpdateAlike() {
		PackageManager pm = app.getPackageManager();
		// Any byte array works as long as both sides use the same one, because signatures compare
		// by their bytes.
		Signature release = new Signature(new byte[] { 1, 2, 3, 4 });
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { release };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { release };
		// Registered under the update's path, so reading the archive info for that file returns
		// this package name and signature.
		shadowOf(pm).setPackageArchiveInfo(UPDATE, archive);
	}

	private static void assertInstalls(Intent install) {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + UPDATE, install.getDataString());
		assertTrue(new File(UPDATE).length() > 0);
	}

	@Test
	public void aNewerVersionIsShownDownloadedThenInstalled() throws Exception {
		// The server offers version 2.0 with code 2 and this note; the dialog shows the note and
		// ends its version line with 2.0.
		server.setMarketUpdate("2.0", 2, "修复若干问题");
		signInstalledAndUpdateAlike();
		VersionUpdateDialogActivity dialog = checkFromTheSideMenu();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.please_update_rl).getVisibility());
		assertEquals("修复若干问题", text(dialog, R.id.please_update_tip));
		assertTrue(text(dialog, R.id.new_old_version_tv).endsWith("2.0"));

		dialog.findViewById(R.id.update_btn).performClick();
		settle(2000);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_progress_rl).getVisibility());
		// After the download the progress panel reads 100%, and the dialog finishes itself once
		// the install has started.
		assertEquals("100%", text(dialog, R.id.progress_percent_tv));
		assertTrue(dialog.isFinishing());
		assertInstalls(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anUpdateNotSignedLikeTheMarketIsRefusedAndCanBeRetried() throws Exception {
		server.setMarketUpdate("2.0", 2, "修复若干问题");
		// Without matching signatures the finished download is refused: a failure toast, the
		// button turns into retry, and no install starts.
		VersionUpdateDialogActivity dialog = checkFromTheSideMenu();
		dialog.findViewById(R.id.update_btn).performClick();
		settle(2000);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertEquals("重试", text(dialog, R.id.update_btn));
		assertNull(shadowOf(app).getNextStartedActivity());

		signInstalledAndUpdateAlike();
		// After the signatures are made alike, retry downloads again and this time installs.
		dialog.findViewById(R.id.update_btn).performClick();
		settle(2000);
		assertInstalls(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutANewerVersionTheDialogSaysItIsTheLatest() throws Exception {
		// With no update set on the server, the no-update panel shows, and its button closes the
		// dialog.
		VersionUpdateDialogActivity dialog = checkFromTheSideMenu();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.no_update_rl).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.please_update_rl).getVisibility());
		dialog.findViewById(R.id.known_btn).performClick();
		assertTrue(dialog.isFinishing());
	}
}
