/*
 * Walks the category tab hosted in MainActivity through its two fragment pages, the category
 * detail screens and the wallpaper flow, against the stub server. openCategoryTab clicks the
 * bottom tab and takes the embedded activity from the LocalActivityManager. row finds a category
 * row in one fragment page by its title. shown gathers the non-blank texts that fresh adapter
 * items show under given ids, and marked reads a grid cell's text colour as its selected state.
 * The wallpaper test follows one path from the category list, to a file on disk, to the wallpaper
 * read back from the WallpaperManager shadow.
 */
package com.evletix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.host.KeptWallpaper;
import com.evletix.manager.ImageLoader;
import com.evletix.util.MarketApi;

import marketstub.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The category tab: game and app categories, a category's apps, and the wallpapers (category 849). */
@RunWith(RobolectricTestRunner.class)
public class SortTest extends MarketTest {

	private SortActivity openCategoryTab() throws Exception {
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		main.findViewById(R.id.bottom_sort).performClick();
		settle(2000);
		// The category screen is an embedded activity, so it is read from MainActivity's
		// LocalActivityManager instead of being launched on its own.
		return (SortActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** The texts that each item of the list or grid shows in the view with that id, in order. */
	private static List<String> shown(AbsListView list, int... textIds) {
		// Every item is built fresh from the adapter, including items that are not laid out. Ids
		// an item lacks and blank texts are skipped. Per item the ids are read in the given order,
		// so three rows read with tv1 and tv2 give six texts: row 0 left, row 0 right, row 1 left,
		// and so on.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			for (int id : textIds) {
				TextView text = (TextView) item.findViewById(id);
				if (text != null && text.getText().toString().trim().length() > 0) {
					texts.add(text.getText().toString().trim());
				}
			}
		}
		return texts;
	}

	/** The category row of the page's list that shows the name. */
	private static View row(SortActivity sort, int page, String name) {
		// page is the fragment index. Page 0 holds the game categories and page 1 the app
		// categories, which the first test reaches after clicking neck_title2.
		AbsListView list = (AbsListView) sort.fragments.get(page).getView().findViewById(R.id.new_lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) item.findViewById(R.id.sort_lv_head_tv);
			if (title != null && title.getText().toString().trim().equals(name)) {
				return item;
			}
		}
		// Throwing here, rather than returning null, makes a missing category fail with its name
		// in the message.
		throw new AssertionError("no category " + name);
	}

	private static AbsListView view(android.app.Activity screen, int id) {
		return (AbsListView) screen.findViewById(id);
	}

	private static boolean marked(AbsListView grid, int position) {
		// Selection is judged only by a white text colour. Because it uses getChildAt, the grid
		// must be laid out and the cell at that position must exist as a child, unlike with shown.
		return ((TextView) grid.getChildAt(position)).getCurrentTextColor() == Color.WHITE;
	}

	@Test
	public void categoryTabListsGameCategoriesThenAppCategoriesUnderTheirAdGrids() throws Exception {
		SortActivity sort = openCategoryTab();
		View games = sort.fragments.get(0).getView();
		assertEquals(List.of("休闲益智", "动作冒险", "角色扮演"),
				shown((AbsListView) games.findViewById(R.id.new_lv), R.id.sort_lv_head_tv));
		assertEquals(List.of("消除", "棋牌", "跑酷", "射击", "仙侠", "策略"),
				shown((AbsListView) games.findViewById(R.id.new_lv), R.id.sort_head_item_tv1, R.id.sort_head_item_tv2));
		assertEquals(List.of("御剑江湖", "欢乐斗地主", "极速跑酷王"),
				shown((AbsListView) games.findViewById(R.id.sort_head_gd), R.id.sort_head_item_tv));

		// The second page's fragment view is read only after the neck_title2 click and the settle.
		sort.findViewById(R.id.neck_title2).performClick();
		settle(2000);
		View apps = sort.fragments.get(1).getView();
		assertEquals(List.of("影音娱乐", "实用工具", "社交通讯", "生活服务", "壁纸"),
				shown((AbsListView) apps.findViewById(R.id.new_lv), R.id.sort_lv_head_tv));
		assertEquals(List.of("微聊", "悦听音乐", "手机清理大师"),
				shown((AbsListView) apps.findViewById(R.id.sort_head_gd), R.id.sort_head_item_tv));
	}

	@Test
	public void categoryOpensItsAppsAndASubCategoryNarrowsThem() throws Exception {
		row(openCategoryTab(), 0, "休闲益智").findViewById(R.id.sort_lv_ll).performClick();
		settle(500);
		// nextStarted returns the intent the row click started, and launching it runs the detail
		// screen with exactly those extras.
		SortDetailActivity detail = launch(SortDetailActivity.class, nextStarted(SortDetailActivity.class));
		settle(2000);
		AbsListView subs = view(detail, R.id.sort_detail_head_layout);
		// The sub-category grid starts with one extra cell before the two sub-categories. That
		// cell is marked at first, and all four apps are listed.
		assertEquals(List.of("全部", "消除", "棋牌"), shown(subs, R.id.sort_head_item_tv));
		assertTrue(marked(subs, 0));
		assertEquals(List.of("欢乐斗地主", "开心消消乐园", "宝石迷阵传说", "中国象棋大师"),
				shown(view(detail, R.id.new_lv), R.id.new_soft_name));

		// Picking the second sub-category (cell 2) cuts the list from four apps to two and moves
		// the mark from cell 0 to cell 2.
		subs.getChildAt(2).performClick();
		settle(2000);
		assertEquals(List.of("欢乐斗地主", "中国象棋大师"), shown(view(detail, R.id.new_lv), R.id.new_soft_name));
		assertTrue(marked(subs, 2));
		assertFalse(marked(subs, 0));
	}

	@Test
	public void eachCategoryScreenAlsoShowsTheOtherOnesLaunch() throws Exception {
		row(openCategoryTab(), 0, "休闲益智").findViewById(R.id.sort_lv_ll).performClick();
		settle(500);
		// The same category intent is reused with only its class swapped. The on-ad screen lists
		// the sub-categories without the extra first cell but still shows all four apps.
		Intent byCategory = nextStarted(SortDetailActivity.class).setClass(app, SortDetailOnAdActivity.class);
		SortDetailOnAdActivity onAd = launch(SortDetailOnAdActivity.class, byCategory);
		settle(2000);
		assertEquals(List.of("消除", "棋牌"), shown(view(onAd, R.id.sort_detail_head_layout), R.id.sort_head_item_tv));
		assertEquals(List.of("欢乐斗地主", "开心消消乐园", "宝石迷阵传说", "中国象棋大师"),
				shown(view(onAd, R.id.new_lv), R.id.new_soft_name));

		// When opened by template id instead, the detail screen has no extra cell, marks the first
		// sub-category and shows only its two apps.
		Intent byTemplet = new Intent(app, SortDetailActivity.class).putExtra("listtype", "8")
				.putExtra("templetId", "80201").putExtra("entermarkettype", "7").putExtra("cateName", "休闲益智");
		SortDetailActivity detail = launch(SortDetailActivity.class, byTemplet);
		settle(2000);
		AbsListView subs = view(detail, R.id.sort_detail_head_layout);
		assertEquals(List.of("消除", "棋牌"), shown(subs, R.id.sort_head_item_tv));
		assertTrue(marked(subs, 0));
		assertEquals(List.of("开心消消乐园", "宝石迷阵传说"), shown(view(detail, R.id.new_lv), R.id.new_soft_name));
	}

	@Test
	public void wallpapersFromCategoriesToAListToDetailThenDownloadedAndSet() throws Exception {
		row(openCategoryTab(), 1, "壁纸").findViewById(R.id.sort_lv_ll).performClick();
		settle(500);
		WallpagerSortActivity categories = launch(WallpagerSortActivity.class, nextStarted(WallpagerSortActivity.class));
		settle(2000);
		AbsListView pairs = view(categories, R.id.new_lv);
		assertEquals(List.of("风景", "动漫", "萌宠", "简约"), shown(pairs, R.id.wallpagename_left, R.id.wallpagename_right));

		// Clicking the right half of the first pair, the second category, opens the list with cell
		// 1 marked.
		pairs.getChildAt(0).findViewById(R.id.wallpage_right_ll).performClick();
		WallpagerListActivity list = launch(WallpagerListActivity.class, nextStarted(WallpagerListActivity.class));
		settle(2000);
		AbsListView subs = view(list, R.id.sort_detail_head_layout);
		assertEquals(List.of("风景", "动漫", "萌宠", "简约"), shown(subs, R.id.sort_head_item_tv));
		assertTrue(marked(subs, 1));
		subs.getChildAt(2).performClick();
		settle(2000);
		// Three wallpapers of 萌宠: two rows, the second with its left cell only.
		AbsListView wallpapers = view(list, R.id.new_lv);
		// The adapter counts one more item than there are wallpaper rows. Three wallpapers fill
		// two rows, since (3 + 1) / 2 = 2.
		assertEquals(2, wallpapers.getAdapter().getCount() - 1);
		View lastRow = wallpapers.getAdapter().getView(1, null, wallpapers);
		// With INVISIBLE rather than GONE, the empty right cell keeps its space in the row.
		assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.item_body2).getVisibility());

		lastRow.findViewById(R.id.item_body1).performClick();
		WallpaperDetailActivity detail = launch(WallpaperDetailActivity.class, nextStarted(WallpaperDetailActivity.class));
		settle(1000);
		assertEquals("仓鼠吃瓜子", ((TextView) detail.findViewById(R.id.title_search_titleTv)).getText());
		TextView button = (TextView) detail.findViewById(R.id.download_normal);
		assertEquals("下载壁纸", button.getText());
		// relativeLayout1 does two jobs. The first click downloads the wallpaper and relabels
		// download_normal, and the next click sets the wallpaper.
		detail.findViewById(R.id.relativeLayout1).performClick();
		settle(2000);
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
		assertEquals("设为壁纸", button.getText());
		byte[] full = MarketServer.class.getResourceAsStream("/marketstub/wall.png").readAllBytes();
		// The saved wp5009.png in WALLPAPER_DIR must match the server's wall.png byte for byte.
		assertArrayEquals(full, Files.readAllBytes(new File(MarketApi.WALLPAPER_DIR + "wp5009.png").toPath()));

		detail.findViewById(R.id.relativeLayout1).performClick();
		settle(2000);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// KeptWallpaper is extracted as the WallpaperManager's shadow, and the home bitmap it
		// holds must be 180 px wide.
		KeptWallpaper wallpaper = Shadow.extract(WallpaperManager.getInstance(app));
		assertEquals(180, wallpaper.getHomeBitmap().getWidth());
	}

	@Test
	public void failedWallpaperDownloadSaysSoAndStaysADownload() throws Exception {
		Intent intent = new Intent(app, WallpaperDetailActivity.class).putExtra("WallTitle", "无此壁纸")
				.putExtra("WallDownUrl", server.getBaseUrl().substring("http://".length()) + "files/img/none/wall.png");
		WallpaperDetailActivity detail = launch(WallpaperDetailActivity.class, intent);
		detail.findViewById(R.id.relativeLayout1).performClick();
		settle(2000);
		assertEquals("壁纸下载失败", ShadowToast.getTextOfLatestToast());
		assertEquals("下载壁纸", ((TextView) detail.findViewById(R.id.download_normal)).getText());
		// After a failed download the button keeps its download label, and the ImageLoader holds
		// nothing cached under that url.
		assertFalse(ImageLoader.getInstance(app).isImageCached(intent.getStringExtra("WallDownUrl")));
	}
}
