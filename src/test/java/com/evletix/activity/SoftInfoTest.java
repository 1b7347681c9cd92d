/*
 * Exercises the app detail screen and the screens it opens, against MarketTest's local server,
 * whose canned data supplies every expected name, count and code. open fetches a search result
 * through MarketApi and launches SoftInfoActivity with it as a search row would. It keeps the
 * controller in detailScreen so a test can pause and resume the detail to force a reload. Helpers
 * read texts, badge drawables and the favourite icon out of the view tree, and dialog returns the
 * newest dialog. Tests chain clicks, settle waits and intents taken from nextStarted, and later
 * steps rely on server state left by earlier ones, such as a login, a vote or a claimed gift.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.manager.DownloadTest;
import com.evletix.manager.SoftCache;
import com.evletix.model.SoftItem;
import com.evletix.util.MarketApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app detail and what it opens: comments, favourites, report, gifts, strategies, tags. */
@RunWith(RobolectricTestRunner.class)
public class SoftInfoTest extends MarketTest {

	/**
	 * Overwritten by each open call, so it always refers to the most recently opened detail; the
	 * gift test pauses and resumes it to make the detail reload its gifts.
	 */
	private ActivityController<SoftInfoActivity> detailScreen;

	/** Opens the detail as a search result row does, with the row's item. */
	private SoftInfoActivity open(String keyword) throws Exception {
		// The keyword must match at least one app on the server, or get(0) throws.
		SoftItem item = MarketApi.searchBigApps(app, keyword, 0, 26, "", "", "", "").get(0);
		// The extras mirror a search row: the item as a Parcelable, plus sequenceId and position
		// as strings.
		Intent intent = new Intent(app, SoftInfoActivity.class).putExtra("softItem", (Parcelable) item)
				.putExtra("sequenceId", "0").putExtra("position", "1");
		// setup runs the activity through create, start and resume; settle then lets the screen's
		// network loads finish before anything is read.
		detailScreen = Robolectric.buildActivity(SoftInfoActivity.class, intent).setup();
		settle(1500);
		return detailScreen.get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts of the views with this id under parent, in order. */
	private static List<String> texts(View parent, int id) {
		List<String> found = new ArrayList<String>();
		// Depth-first walk: a view whose id matches is read as a TextView and not searched
		// further, and results come in child order, trimmed. For example, a list whose two rows
		// each hold one matching TextView yields two strings, first row first. Only existing
		// children are visited, so a ListView contributes just the rows it has laid out.
		if (parent.getId() == id) {
			found.add(((TextView) parent).getText().toString().trim());
		} else if (parent instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) parent).getChildAt(i), id));
			}
		}
		return found;
	}

	/** The drawable ids of the security badges, in order. */
	private static List<Integer> badges(Activity screen) {
		// The badges are ImageSpans inside the attribute text, and getSpans returns them in text
		// order.
		Spanned text = (Spanned) ((TextView) screen.findViewById(R.id.tv_attribute)).getText();
		List<Integer> ids = new ArrayList<Integer>();
		for (ImageSpan badge : text.getSpans(0, text.length(), ImageSpan.class)) {
			// Each span's source string must be the decimal resource id of its own drawable, so
			// the image and the source the screen set agree.
			assertEquals(badge.getSource(), "" + shadowOf(badge.getDrawable()).getCreatedFromResId());
			ids.add(shadowOf(badge.getDrawable()).getCreatedFromResId());
		}
		return ids;
	}

	private static int favouriteIcon(Activity screen) {
		// Reads the resource id the favourite button's drawable was created from, which tells the
		// on and off icons apart.
		return shadowOf(((ImageButton) screen.findViewById(R.id.shoucang)).getDrawable()).getCreatedFromResId();
	}

	private static Dialog dialog() {
		// Returns only the newest dialog, so a test that has opened another dialog since must call
		// this again instead of reusing an older result.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void detailShowsTheAppFromTheServerAndOpensItsTagsStrategiesAndRecommendations() throws Exception {
		// All expected values below come from the server's record for the first app matching the
		// keyword.
		SoftInfoActivity info = open("御剑");
		assertEquals("御剑江湖", text(info, R.id.soft_info_name));
		assertEquals(4.5f, ((RatingBar) info.findViewById(R.id.comment_star)).getRating(), 0);
		assertEquals("下载：25400次", text(info, R.id.soft_info_base_installcount));
		assertEquals("0.38M", text(info, R.id.soft_info_base_size));
		assertEquals("版本：3.2.1", text(info, R.id.soft_info_version));
		assertEquals("资费：免费", text(info, R.id.soft_info_fee));
		assertEquals("更新时间：2024-05-20", text(info, R.id.soft_info_updatetime));
		assertEquals("开发者：云海网络", text(info, R.id.soft_info_developer));
		assertEquals(3, ((Gallery) info.findViewById(R.id.soft_detail_img_ll)).getChildCount());
		int green = R.drawable.security_green;
		// Compare the app with ads in the report test, whose middle badge is orange.
		assertEquals(Arrays.asList(green, green, green), badges(info));
		assertEquals("御剑飞行，快意江湖。", text(info, R.id.soft_info_appinstrtext));
		assertEquals("活动期间下载指定应用即可领取金币。", text(info, R.id.soft_info_actmemo));
		assertEquals(Arrays.asList("御剑江湖新手礼包", "御剑江湖端午礼包"), texts(info.findViewById(R.id.gift_list), R.id.soft_info_gift_name));
		assertEquals(Arrays.asList("御剑江湖新手入门", "御剑江湖装备强化"), texts(info.findViewById(R.id.strategy_list), R.id.tv_strategy_context01));
		assertEquals("评论(2)", text(info, R.id.tv_comment_number));
		assertEquals(Arrays.asList("耗电有点快。", "御剑飞行太帅了！"), texts(info.findViewById(R.id.comment_list), R.id.tv_comment_context1));
		assertEquals(Arrays.asList("三国霸业", "仙域长歌", "部落守卫战"), texts(info.findViewById(R.id.detailrecll), R.id.softname));

		// The tag container's first child is a group whose first two children are the tag views.
		ViewGroup tags = (ViewGroup) ((ViewGroup) info.findViewById(R.id.soft_info_tags)).getChildAt(0);
		assertEquals(Arrays.asList("仙侠", "角色扮演"), Arrays.asList(((TextView) tags.getChildAt(0)).getText().toString().trim(),
				((TextView) tags.getChildAt(1)).getText().toString().trim()));
		// A tag click starts AdSoftListActivity titled with the tag and listing the apps that
		// carry it.
		tags.getChildAt(0).performClick();
		AdSoftListActivity tagged = launch(AdSoftListActivity.class, nextStarted(AdSoftListActivity.class));
		settle(1000);
		assertEquals("仙侠", text(tagged, R.id.title_search_titleTv));
		assertEquals(Arrays.asList("御剑江湖", "仙域长歌"), texts(tagged.findViewById(R.id.new_lv), R.id.new_soft_name));

		((ListView) info.findViewById(R.id.strategy_list)).getChildAt(1).performClick();
		settle(100);
		StrategyActivity strategy = launch(StrategyActivity.class, nextStarted(StrategyActivity.class));
		settle(100);
		assertEquals("御剑江湖装备强化", text(strategy, R.id.title_search_titleTv));
		assertEquals(server.getBaseUrl() + "page/strategy/4002.html",
				shadowOf((WebView) strategy.findViewById(R.id.deal_url_webView)).getLastLoadedUrl());

		((ViewGroup) info.findViewById(R.id.detailrecll)).getChildAt(0).performClick();
		assertEquals("三国霸业", ((SoftItem) nextStarted(SoftInfoActivity.class).getParcelableExtra("softItem")).getAppName());

		// The download button queues a task that SoftCache holds under the app's id; the
		// favourites test checks the same id.
		info.findViewById(R.id.new_pog_btn).performClick();
		settle(500);
		assertNotNull(SoftCache.getInstance(app).getCachedTask("1009"));
	}

	@Test
	public void commentsThatCannotBeFetchedShowTheRefreshLayout() throws Exception {
		SoftInfoActivity info = open("御剑");
		// The look-all link only supplies the intent; the server is stopped between taking it and
		// launching the comment screen, so that screen's first fetch fails.
		info.findViewById(R.id.tv_comment_look_all).performClick();
		Intent all = nextStarted(SoftCommentActivity.class);
		server.stop();
		SoftCommentActivity comments = launch(SoftCommentActivity.class, all);
		settle(1000);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.faillay).getVisibility());
		assertEquals("刷新", text(comments, R.id.net_err_button));
	}

	@Test
	public void commentsListVoteAndReplyAndAWrittenCommentNeedsTheAppAndALogin() throws Exception {
		SoftInfoActivity info = open("御剑");
		info.findViewById(R.id.tv_comment_look_all).performClick();
		Intent all = nextStarted(SoftCommentActivity.class);
		// The detail passes position "3" to the comment list, not the "1" the detail itself was
		// opened with.
		assertEquals("3", all.getStringExtra("position"));
		// The controller is kept so the comment screen can later be paused and resumed to reload
		// its list.
		ActivityController<SoftCommentActivity> screen = Robolectric.buildActivity(SoftCommentActivity.class, all).setup();
		SoftCommentActivity comments = screen.get();
		settle(1000);
		ListView list = (ListView) comments.findViewById(R.id.comment_lv);
		assertEquals(Arrays.asList("耗电有点快。", "御剑飞行太帅了！"), texts(list, R.id.tv_comment_context1));
		// The gates are checked in this state, with no login and the app not installed: writing
		// needs the app installed, and voting needs a login.
		comments.findViewById(R.id.comment_btn).performClick();
		settle(100);
		assertEquals("请先安装该应用后评论", ShadowToast.getTextOfLatestToast());
		list.getChildAt(0).findViewById(R.id.ibtn_good).performClick();
		settle(300);
		assertEquals("请先进行登录", ShadowToast.getTextOfLatestToast());

		login("test01", "123456");
		// The first good vote succeeds and the bad vote on the same comment is refused, so the
		// good counts read one on the first comment and zero on the second.
		list.getChildAt(0).findViewById(R.id.ibtn_good).performClick();
		settle(500);
		list.getChildAt(0).findViewById(R.id.ibtn_bad).performClick();
		settle(300);
		assertEquals("您已经参与过了，不能重复参与", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("1", "0"), texts(list, R.id.ibtn_good));
		// The talk button opens a reply dialog; after the reply the second comment's reply count
		// becomes 1, and tapping it again opens a dialog listing that reply.
		list.getChildAt(1).findViewById(R.id.ibtn_talk).performClick();
		settle(500);
		((EditText) dialog().findViewById(R.id.et_input_content)).setText("同感");
		dialog().findViewById(R.id.btn_commit).performClick();
		settle(500);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("0", "1"), texts(list, R.id.ibtn_talk));
		list.getChildAt(1).findViewById(R.id.ibtn_talk).performClick();
		settle(500);
		assertEquals(Arrays.asList("同感"), texts(dialog().findViewById(R.id.new_lv), R.id.comm_content));

		// Installing the app lifts the first gate, so the comment button now starts
		// MyCommentActivity.
		DownloadTest.installAndAnnounce("com.demo.yujian", 1, "御剑江湖");
		settle(100);
		comments.findViewById(R.id.comment_btn).performClick();
		MyCommentActivity write = launch(MyCommentActivity.class, nextStarted(MyCommentActivity.class));
		((EditText) write.findViewById(R.id.comment_edit)).setText("  ");
		write.findViewById(R.id.common_commit).performClick();
		settle(300);
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
		((RatingBar) write.findViewById(R.id.comment_star)).setRating(5);
		((EditText) write.findViewById(R.id.comment_edit)).setText("剧情不错");
		write.findViewById(R.id.common_commit).performClick();
		settle(1000);
		// the comment task's reward toast may follow
		assertTrue(ShadowToast.showedToast("发表成功"));
		assertTrue(write.isFinishing());
		// Pausing and resuming the kept controller makes the list refetch; the new comment comes
		// first, above the two older ones, under the logged-in account's name.
		screen.pause().resume();
		settle(1000);
		assertEquals(Arrays.asList("剧情不错", "耗电有点快。", "御剑飞行太帅了！"), texts(list, R.id.tv_comment_context1));
		assertEquals("小明", texts(list, R.id.tv_comment_username1).get(0));
	}

	@Test
	public void favouriteNeedsALoginTurnsOnAndOffAndTheListRemovesAndDownloadsAll() throws Exception {
		// The torch app is installed first, so the later download-all step has an installed
		// favourite to skip.
		DownloadTest.installAndAnnounce("com.demo.shoudian", 1, "手电筒");
		settle(100);
		SoftInfoActivity info = open("御剑");
		// Without a login the favourite button toasts and starts LoginActivity.
		info.findViewById(R.id.shoucang).performClick();
		settle(300);
		assertEquals("请先进行登录", ShadowToast.getTextOfLatestToast());
		assertNotNull(nextStarted(LoginActivity.class));

		login("test01", "123456");
		// Three clicks toggle the favourite on, off and on again, leaving this app a favourite;
		// the icon drawable shows each state.
		info.findViewById(R.id.shoucang).performClick();
		settle(500);
		assertTrue(ShadowToast.showedToast("收藏成功"));
		assertEquals(R.drawable.shoucang_t, favouriteIcon(info));
		info.findViewById(R.id.shoucang).performClick();
		settle(500);
		assertEquals(R.drawable.shoucang_f, favouriteIcon(info));
		info.findViewById(R.id.shoucang).performClick();
		settle(500);
		// Each open replaces detailScreen; the torch and music apps are added in that order, and
		// the list then shows the most recent favourite first.
		SoftInfoActivity torch = open("手电筒");
		torch.findViewById(R.id.shoucang).performClick();
		settle(500);
		SoftInfoActivity music = open("悦听音乐");
		music.findViewById(R.id.shoucang).performClick();
		settle(500);
		// opened again, the detail knows it is a favourite
		assertEquals(R.drawable.shoucang_t, favouriteIcon(open("御剑")));

		MyCollectActivity mine = launch(MyCollectActivity.class, new Intent(app, MyCollectActivity.class));
		settle(1000);
		ListView list = (ListView) mine.findViewById(R.id.new_lv);
		assertEquals(Arrays.asList("悦听音乐", "手电筒", "御剑江湖"), texts(list, R.id.new_soft_name));
		// cancel_rl on the first row removes that favourite and its row.
		list.getChildAt(0).findViewById(R.id.cancel_rl).performClick();
		settle(500);
		assertEquals(Arrays.asList("手电筒", "御剑江湖"), texts(list, R.id.new_soft_name));
		// the installed torch needs no download
		mine.findViewById(R.id.onceupdate).performClick();
		settle(500);
		assertNotNull(SoftCache.getInstance(app).getCachedTask("1009"));
		assertNull(SoftCache.getInstance(app).getCachedTask("1019"));
		assertNull(SoftCache.getInstance(app).getCachedTask("1015"));
	}

	@Test
	public void reportNeedsAReasonAndPostsTheCheckedOnes() throws Exception {
		// This keyword selects an app with ads.
		SoftInfoActivity info = open("好看");
		// an app with ads shows the orange badge for it
		assertEquals(Arrays.asList(R.drawable.security_green, R.drawable.security_orange, R.drawable.security_green), badges(info));
		info.findViewById(R.id.soft_info_jubao).performClick();
		Dialog report = dialog();
		// Confirming with nothing ticked only toasts and leaves the dialog open.
		report.findViewById(R.id.btn_sure).performClick();
		settle(100);
		assertEquals("请勾选举报项", ShadowToast.getTextOfLatestToast());
		assertTrue(report.isShowing());
		// One reason is ticked by tapping its label and another by setting its checkbox, so both
		// ways of ticking are covered. The server then receives the ticked indices, each followed
		// by a comma: here 2 and 5.
		report.findViewById(R.id.comm_tv2).performClick();
		((CheckBox) report.findViewById(R.id.comm_cb5)).setChecked(true);
		report.findViewById(R.id.btn_sure).performClick();
		settle(500);
		assertFalse(report.isShowing());
		assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.reportCount("reportSoft 2,5,"));
	}

	@Test
	public void aGiftCodeNeedsTheAppAndALoginIsShownAndCopiedAndASecondTryIsRefused() throws Exception {
		SoftInfoActivity info = open("御剑");
		ListView gifts = (ListView) info.findViewById(R.id.gift_list);
		gifts.getChildAt(0).performClick();
		settle(100);
		// The row's intent is kept and relaunched after the login, so the detail reloads with the
		// user's state.
		Intent row = nextStarted(GiftDetailActivity.class);
		GiftDetailActivity detail = launch(GiftDetailActivity.class, row);
		assertEquals("御剑江湖新手礼包", text(detail, R.id.tv_game_name));
		assertEquals("未领取", text(detail, R.id.tv_game_key));
		assertEquals("铜钱 ×10000，强化石 ×5", text(detail, R.id.tv_game_content));
		detail.findViewById(R.id.btn_get).performClick();
		settle(300);
		// The gates run in order: first the app must be installed, then the user must be logged
		// in.
		assertEquals("请先安装该应用后再进行领取", ShadowToast.getTextOfLatestToast());
		DownloadTest.installAndAnnounce("com.demo.yujian", 1, "御剑江湖");
		settle(100);
		detail.findViewById(R.id.btn_get).performClick();
		settle(300);
		assertEquals("请先进行登录", ShadowToast.getTextOfLatestToast());
		assertNotNull(nextStarted(LoginActivity.class));

		login("test01", "123456");
		detail = launch(GiftDetailActivity.class, row);
		// The remaining count is read before the claim and drops by one after it, for example
		// 50/50 becomes 49/50.
		String left = text(detail, R.id.tv_game_shengyu);
		detail.findViewById(R.id.btn_get).performClick();
		settle(500);
		String code = text(detail, R.id.tv_game_key);
		assertTrue(code, code.startsWith("LB2001-"));
		// The result dialog shows the code; its OK button copies the code to the clipboard and
		// finishes the detail.
		assertEquals("领取成功\n兑换码:" + code, ((TextView) dialog().findViewById(R.id.tv1)).getText().toString());
		assertEquals("剩余：50/50 → 49/50", left + " → " + text(detail, R.id.tv_game_shengyu));
		dialog().findViewById(R.id.okbtn).performClick();
		assertEquals(code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		assertTrue(detail.isFinishing());

		// The list row's own get button asks again, and the server's refusal appears in the same
		// result dialog.
		gifts.getChildAt(0).findViewById(R.id.btn_get_gift).performClick();
		settle(500);
		assertEquals("领取失败\n您已领取过该礼包", ((TextView) dialog().findViewById(R.id.tv1)).getText().toString());
		// back on the detail the gifts reload: the row and the gift show the user's code
		detailScreen.pause().resume();
		settle(500);
		// After the reload the row's button reads claimed, and the gift detail shows the user's
		// code in place of the unclaimed text.
		assertEquals("已领取", texts(gifts, R.id.btn_get_gift).get(0));
		gifts.getChildAt(0).performClick();
		settle(100);
		assertEquals(code, text(launch(GiftDetailActivity.class, nextStarted(GiftDetailActivity.class)), R.id.tv_game_key));
	}
}
