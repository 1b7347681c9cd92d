/*
 * Drives one launch end to end on Robolectric. It starts the splash with the package's launch
 * intent and passes the agreement panel when it shows. It then follows the splash's start request
 * to the main screen. There it prints the bottom tab labels, the search hint, the updates badge
 * and every visible text of the current tab, and saves a screenshot. It asserts nothing, so it
 * fails only when an exception is thrown.
 */
package com.evletix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.evletix.activity.MainActivity;
import com.evletix.activity.StartAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the program on Robolectric against the market server stand-in, the way the
 * launcher starts it, and shows what the main screen shows (mvn -q test -Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends MarketTest {

	@Test
	public void launch() throws Exception {
		System.out.println("Market server stand-in at " + server.getBaseUrl());
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		StartAppActivity start = launch(StartAppActivity.class, launcher);
		// When the agreement panel is visible, the box must be ticked before the start button is
		// clicked for the splash to go on.
		if (start.findViewById(R.id.tips_rl).getVisibility() == View.VISIBLE) {
			System.out.println("First run: the agreement shows; ticking it and going on.");
			((CheckBox) start.findViewById(R.id.agree_check)).setChecked(true);
			start.findViewById(R.id.iv_start_appstore).performClick();
		}
		// Settling lets background work and posted callbacks run, so the splash's start request is
		// recorded before nextStarted reads it.
		settle(1500);
		Intent next = nextStarted(MainActivity.class);
		if (next == null) {
			System.out.println("The splash did not open the main screen.");
			return;
		}
		// Robolectric records startActivity calls without performing them, so the main screen is
		// built from the recorded intent.
		MainActivity main = launch(MainActivity.class, next);
		// Six seconds give the home page's requests time to answer and their results time to reach
		// the views.
		settle(6000);
		TabHost tabs = main.getTabHost();
		System.out.println("Bottom tabs:");
		for (int id : new int[] { R.id.bottom_homepage, R.id.bottom_sort, R.id.bottom_specific, R.id.bottom_manager }) {
			System.out.println("  " + ((TextView) main.findViewById(id)).getText());
		}
		System.out.println("Search box hint: " + ((EditText) main.findViewById(R.id.tab_top_et)).getHint());
		TextView badge = (TextView) main.findViewById(R.id.count);
		System.out.println("Updates badge: " + (badge.isShown() ? badge.getText() : "none"));
		System.out.println("Current tab: " + tabs.getCurrentTabTag() + ", showing:");
		StringBuilder texts = new StringBuilder();
		collectTexts(tabs.getCurrentView(), texts);
		System.out.println(texts);
		writePng(main, new File("target/launch.png"));
		System.out.println("Wrote target/launch.png");
	}

	private static void collectTexts(View view, StringBuilder out) {
		// Hidden views and their whole subtrees are skipped, so only what a user could see is
		// printed. Blank texts are dropped after trimming, and each kept text goes on its own
		// indented line.
		if (view == null || !view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append("  ").append(text.toString().trim()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}

	private static void writePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. The class's NATIVE graphics mode is
		// what lets Robolectric draw real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
