/*
 * Checks the market's launch path. StartAppActivity, started from the launcher intent, shows the
 * agreement panel on a first run or the splash on a later one and then moves on to MainActivity.
 * MainActivity hosts four tab activities and a sliding side menu. PreferenceHelper's first-enter
 * flag decides which start path is taken: the agreement path clears it, and the later-run test
 * clears it by hand before launching. Server report counters and stored preference values confirm
 * what the start reported and saved.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.util.PreferenceHelper;
import com.evletix.view.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: the splash or the agreement, then the main screen with its tabs and side menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends MarketTest {

	private StartAppActivity startFromLauncher() {
		// Uses the package's real launcher intent, so the manifest's launcher entry is what gets
		// started.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return launch(StartAppActivity.class, launcher);
	}

	@Test
	public void firstRunShowsTheAgreementAndGoesOnOnlyOnceItIsTicked() throws Exception {
		StartAppActivity start = startFromLauncher();
		assertEquals(View.VISIBLE, start.findViewById(R.id.tips_rl).getVisibility());

		// Without the tick the start button toasts and starts nothing; the two clicks after it
		// lead to exactly one agreementCount0 report.
		start.findViewById(R.id.iv_start_appstore).performClick();
		settle(1000);
		assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(MainActivity.class));
		start.findViewById(R.id.guide_select_tv2).performClick();
		start.findViewById(R.id.cancel_btn).performClick();
		settle(500);
		assertEquals(1, server.reportCount("agreementCount0"));

		((CheckBox) start.findViewById(R.id.agree_check)).setChecked(true);
		start.findViewById(R.id.iv_start_appstore).performClick();
		settle(1000);
		assertEquals(1, server.reportCount("agreementCount1"));
		MainActivity main = launch(MainActivity.class, nextStarted(MainActivity.class));
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		assertFalse(PreferenceHelper.getInstance(app).isFirstEnter());
	}

	@Test
	public void laterRunGoesFromTheSplashToMainAndStoresTheServerConfig() throws Exception {
		PreferenceHelper.getInstance(app).setFirstEnter(false);
		StartAppActivity start = startFromLauncher();
		// With first enter off, the agreement panel is gone and the splash icon shows; after a
		// second the start has launched MainActivity and finished itself.
		assertEquals(View.GONE, start.findViewById(R.id.tips_rl).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.starticon).getVisibility());
		settle(1000);

		assertNotNull(nextStarted(MainActivity.class));
		assertTrue(start.isFinishing());
		PreferenceHelper prefs = PreferenceHelper.getInstance(app);
		// Only non-emptiness is checked for these two values.
		assertFalse(prefs.getValue("DEVICEID").isEmpty());
		assertFalse(prefs.getValue("TITLE_ONE").isEmpty());
		assertEquals("haveDone", prefs.getValue("App_isfirstin"));
	}

	@Test
	public void bottomTabsShowTheirActivitiesAndSecondBackLeaves() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		// buttons and screens are parallel arrays: clicking buttons[i] must make screens[i] the
		// current tab activity.
		int[] buttons = { R.id.bottom_sort, R.id.bottom_specific, R.id.bottom_manager, R.id.bottom_homepage };
		Class<?>[] screens = { SortActivity.class, RecreationActivity.class, ManagerActivity.class, RecommendActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			settle(200);
			assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
		}

		// The first back press only toasts; a second press right after it finishes the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(100);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void sideMenuOpensAndShutsAndItsRowsWorkOnlyWhileOpen() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		View menuButton = main.findViewById(R.id.tile_btn_retrun);
		// While the menu is closed its rows ignore clicks, so no SetActivity starts.
		main.findViewById(R.id.menu_set).performClick();
		assertNull(nextStarted(SetActivity.class));

		menuButton.performClick();
		// leftSlide is a static flag on SlidingMenu that records the menu's open state.
		assertTrue(SlidingMenu.leftSlide);
		assertTrue(main.findViewById(R.id.slidingMenu).isShown());
		main.findViewById(R.id.menu_set).performClick();
		assertNotNull(nextStarted(SetActivity.class));

		menuButton.performClick();
		assertFalse(SlidingMenu.leftSlide);
		// A row click with the menu shut again is checked only through the account text staying
		// visible.
		main.findViewById(R.id.menu_computer_conn).performClick();
		assertEquals(View.VISIBLE, ((TextView) main.findViewById(R.id.user_account_tv)).getVisibility());
	}
}
