/*
 * Drives the home tab hosted inside MainActivity: three list fragments switched by their tab
 * titles, the first list's header ads, paging when a list is dragged to its end, the first-run
 * recommend pack dialog, and the no-network fail view. home() launches MainActivity and returns
 * the current child activity from its LocalActivityManager. page() taps a tab and reads that
 * fragment's list. scrollToEnd() feeds real touch events, so the list's own scroll handling sees
 * the end.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.PreferenceHelper;
import com.evletix.view.GalleryFlow;
import com.evletix.view.IndicationDotList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The home tab: its three lists, their header ads and paging, the first-run recommend pack, the fail view. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends MarketTest {
	/**
	 * Tab title ids in fragment order; page(i) taps TABS[i] and reads fragments.get(i).
	 */
	private static final int[] TABS = { R.id.neck_title1, R.id.neck_title2, R.id.neck_title3 };

	/**
	 * With packShown true, RECOM_LIST_ISSHOW is set to "1" before launch. With false it stays
	 * unset, which is the first-run case where the recommend pack dialog appears.
	 */
	private RecommendActivity home(boolean packShown) throws Exception {
		if (packShown) {
			PreferenceHelper.getInstance(app).putValue("RECOM_LIST_ISSHOW", "1");
		}
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle(3000);
		// The cast assumes the home tab is the current child activity after 3000 ms.
		return (RecommendActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static ListView page(RecommendActivity home, int index) throws Exception {
		home.findViewById(TABS[index]).performClick();
		settle(2000);
		return (ListView) home.fragments.get(index).getView().findViewById(R.id.mainlist_lv);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The list at its end, then a finger drag that comes to rest there. */
	private static void scrollToEnd(ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		settle(200);
		// DOWN at y=300, then ten MOVEs of 20 px upward, 500 ms apart, reaching y=100 at 5000 ms.
		// UP follows at 6000 ms without further movement, so the drag ends at rest.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 100, 300 - i * 20, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 100, 100, 0));
		settle(2000);
	}

	@Test
	public void eachListShowsItsPageAndScrollingToTheEndLoadsTheNext() throws Exception {
		RecommendActivity home = home(true);
		// 精品推荐 by score with all its header ads; 新品上架 newest first with its banner and
		// columns; 装机必备 grouped by category under each group's name
		String[] first = { "微聊", "极速跑酷王", "手机清理大师" };
		int[] columns = { View.VISIBLE, View.VISIBLE, View.GONE };
		int[] headers = { View.VISIBLE, View.GONE, View.GONE };
		for (int i = 0; i < 3; i++) {
			ListView list = page(home, i);
			// Each list's adapter holds 28 entries: 26 items plus two extra. After the drag, the
			// fragment's own adapter reports 30, showing that the next page was appended.
			assertEquals(26, list.getAdapter().getCount() - 2);
			assertEquals(first[i], text(list.getChildAt(1), R.id.new_soft_name));
			assertEquals(columns[i], list.findViewById(R.id.lay2).getVisibility());
			assertEquals(headers[i], list.findViewById(R.id.advertisement_head).getVisibility());
			scrollToEnd(list);
			assertEquals(30, home.fragments.get(i).adapter.getCount());
		}
		ListView list = page(home, 0);
		// Only the first tab has the header ads. They show three indicator dots, and the fourth
		// column is named "清理加速".
		assertEquals(3, ((IndicationDotList) list.findViewById(R.id.index_indication)).getCount());
		assertEquals("清理加速", text(list, R.id.cloumn_tv_four));

		list = page(home, 2);
		// At the top of the grouped tab, row 1 carries the group header "实用工具". Row 2 belongs to
		// the same group and hides its headline layout.
		list.setSelection(0);
		settle(200);
		assertEquals("实用工具", text(list.getChildAt(1), R.id.listhead_tv));
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.headline_layout_rl).getVisibility());
		list.setSelection(27); // the next page's first row starts its group
		settle(200);
		assertEquals("动作冒险", text(list.getChildAt(0), R.id.listhead_tv));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.headline_layout_rl).getVisibility());
	}

	@Test
	public void rowsAndHeaderAdsOpenWhatTheyName() throws Exception {
		// For each tab, tapping row 1's body starts SoftInfoActivity with a softItem parcel whose
		// app name matches the row.
		RecommendActivity home = home(true);
		for (int i = 0; i < 3; i++) {
			View row = page(home, i).getChildAt(1);
			row.findViewById(R.id.new_item_body).performClick();
			SoftItem app = nextStarted(SoftInfoActivity.class).getParcelableExtra("softItem");
			assertEquals(text(row, R.id.new_soft_name), app.getAppName());
		}

		ListView list = page(home, 0);
		// The header ads each open a different target. The fourth column opens SoftInfoActivity
		// with version "1017". The third column opens AdSoftListActivity with listtype "6" and
		// templetId "80103". The second head image opens AdWallpagerListActivity with selectedId
		// "84901".
		list.findViewById(R.id.cloumn_rl_four).performClick();
		assertEquals("1017", ((SoftItem) nextStarted(SoftInfoActivity.class).getParcelableExtra("softItem")).getVersion());
		list.findViewById(R.id.cloumn_rl_three).performClick();
		Intent category = nextStarted(AdSoftListActivity.class);
		assertEquals("6", category.getStringExtra("listtype"));
		assertEquals("80103", category.getStringExtra("templetId"));
		list.findViewById(R.id.head_img_two).performClick();
		assertEquals("84901", nextStarted(AdWallpagerListActivity.class).getStringExtra("selectedId"));
		GalleryFlow gallery = (GalleryFlow) list.findViewById(R.id.galleryFlow);
		// Position 302 is passed with a null view and id 0, and opens the web view titled "下载赢金币".
		gallery.performItemClick(null, 302, 0);
		assertEquals("下载赢金币", nextStarted(WebviewToShowActivity.class).getStringExtra("titlename"));
	}

	@Test
	public void recommendPackShowsOnTheFirstRunOnlyAndQueuesTheChosenApps() throws Exception {
		// On first run the pack dialog shows four apps, and its one-key button totals "0.88MB".
		home(false);
		settle(1000);
		Dialog pack = ShadowDialog.getLatestDialog();
		assertTrue(pack.isShowing());
		GridView grid = (GridView) pack.findViewById(R.id.recomlist_gridview);
		assertEquals(4, grid.getChildCount());
		TextView oneKey = (TextView) pack.findViewById(R.id.recom_oncedown);
		assertEquals("一键下载(0.88MB)", oneKey.getText().toString());

		View weather = grid.getChildAt(1);
		assertEquals("天气通", text(weather, R.id.recom_tvname));
		// Tapping 天气通 deselects it, and the total drops to "0.69MB". One-key then closes the
		// dialog and queues exactly the three remaining ids in SoftCache.
		weather.performClick();
		assertEquals("一键下载(0.69MB)", oneKey.getText().toString());
		oneKey.performClick();
		settle(500);
		assertFalse(pack.isShowing());
		Set<String> queued = new HashSet<String>(SoftCache.getInstance(app).getCachedTasks().keySet());
		assertEquals(new HashSet<String>(Arrays.asList("1021", "1024", "1001")), queued);

		// The preference now marks the pack as shown. A second launch opens no new dialog, so the
		// latest dialog is still the old one.
		launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle(3000);
		assertSame(pack, ShadowDialog.getLatestDialog());
	}

	@Test
	public void withNoNetworkAListShowsItsFailViewRetryReloadsAndTheCacheServesTheNextStart() throws Exception {
		// The real network info is kept so it can be restored later, and the active network is set
		// to null.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RecommendActivity home = home(true);
		// Counting down from tab 2 leaves tab 0 selected for the retry below. Every tab shows the
		// fail view with the network error text.
		for (int i = 2; i >= 0; i--) {
			View root = home.fragments.get(i).getView();
			page(home, i);
			assertEquals(View.VISIBLE, root.findViewById(R.id.faillay).getVisibility());
			assertEquals("网络连接失败，请检查网络设置", text(root, R.id.net_err_text));
		}
		View root = home.fragments.get(0).getView();
		// With no network, the error button opens the Wi-Fi settings screen instead of retrying.
		root.findViewById(R.id.net_err_button).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// With the network restored, the same button reloads the list. The fail view hides, and
		// the list holds 28 entries: 26 items plus two.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		root.findViewById(R.id.net_err_button).performClick();
		settle(2000);
		assertEquals(View.GONE, root.findViewById(R.id.faillay).getVisibility());
		assertEquals(28, ((ListView) root.findViewById(R.id.mainlist_lv)).getCount());

		// With the network off again, a new home screen still shows 微聊 first, served from the
		// cache the previous load left.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		home = home(true);
		assertEquals("微聊", text(page(home, 0).getChildAt(1), R.id.new_soft_name));
	}
}
