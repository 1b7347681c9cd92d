/*
 * Covers the gold features for a logged-in user and for nobody logged in: tasks and their reward
 * toasts, the gold log, the exchange mall and its dialogs, my gifts, and messages with their
 * unread dots. The overridden login waits 2000 ms after the base login, so the login task's toast
 * can be read at once. list() settles 1500 ms before each lookup, so it can also re-read a list
 * after a lifecycle change. row() asks the adapter for a fresh view each time, so a row read after
 * a change reflects the adapter's data at that moment. Server-side effects are checked through
 * server.reportCount.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.manager.DownloadTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Gold: tasks and their reports, the gold log, the exchange mall, my gifts, and messages. */
@RunWith(RobolectricTestRunner.class)
public class GoldTest extends MarketTest {

	/** Logs in, then waits for the login task's report and reward too. */
	@Override
	protected void login(String account, String password) throws Exception {
		super.login(account, password);
		settle(2000);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Settling before the lookup means every call sees the list after its latest load. The lookup
	 * itself does not depend on the wait.
	 */
	private static ListView list(Activity screen, int id) throws Exception {
		settle(1500);
		return (ListView) screen.findViewById(id);
	}

	/**
	 * Passing a null convertView makes the adapter build a new row on each call; the row is not
	 * attached to the list. Clicks on it still run the listeners the adapter set. A state change
	 * is therefore checked by calling row again, as the messages test does.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Returns as soon as the activity is launched, without waiting. Callers that need loaded data
	 * pass the result to list().
	 */
	private <T extends Activity> T open(Class<T> type) {
		return launch(type, new Intent(app, type));
	}

	@Test
	public void doneTasksAreReportedOnceWithARewardAndShowInTheGoldLog() throws Exception {
		// Logging in as test01 completes the login task. The latest toast is then the custom
		// reward view with its task_done_tip text.
		login("test01", "123456");
		View reward = ShadowToast.getLatestToast().getView();
		assertEquals("完成登录账号任务，获取奖励+50金币", text(reward, R.id.task_done_tip));

		ListView tasks = list(open(UserTaskActivity.class), R.id.new_lv);
		// Row 4, the login task, already reads "已完成". Row 0's button starts TaskDownloadActivity,
		// whose adapter holds three apps plus one more entry.
		assertEquals("已完成", text(row(tasks, 4), R.id.dotask_btn));
		row(tasks, 0).findViewById(R.id.dotask_btn).performClick();
		ListView apps = list(launch(TaskDownloadActivity.class, nextStarted(TaskDownloadActivity.class)), R.id.new_lv);
		assertEquals(3 + 1, apps.getAdapter().getCount());
		// Tapping the body of task row 1 opens a detail dialog, not a new screen.
		row(tasks, 1).findViewById(R.id.task_rl).performClick();
		assertEquals("浏览发现", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.task_name_tv));

		// Row 5 is the search task. Two searches in a row produce two taskreport calls on the
		// server.
		row(tasks, 5).findViewById(R.id.dotask_btn).performClick();
		SearchActivity search = launch(SearchActivity.class, nextStarted(SearchActivity.class));
		settle(1000);
		for (int i = 0; i < 2; i++) {
			SearchActivity.searchEditText.setText("音乐");
			search.findViewById(R.id.search_btn).performClick();
			settle(1000);
		}
		assertEquals(2, server.reportCount("taskreport"));

		// Balance 555. The log holds three entries plus one more. Row 0 is the later +5 from the
		// search task, drawn in get_gold_col, and row 1 is the +50 login reward.
		UserGoldActivity gold = open(UserGoldActivity.class);
		ListView log = list(gold, R.id.new_lv);
		assertEquals("555", text(gold.getWindow().getDecorView(), R.id.user_coinnum_tv));
		assertEquals(3 + 1, log.getAdapter().getCount());
		TextView earned = (TextView) row(log, 0).findViewById(R.id.user_gold_tv);
		assertEquals("+5", earned.getText().toString());
		assertEquals(app.getColor(R.color.get_gold_col), earned.getCurrentTextColor());
		assertEquals("完成每日任务搜索应用", text(row(log, 0), R.id.gold_detail_tv));
		assertEquals("+50", text(row(log, 1), R.id.user_gold_tv));
	}

	@Test
	public void theGoldLogKeepsOneFooterWhenTheUserComesBack() throws Exception {
		login("test01", "123456");
		ActivityController<UserGoldActivity> screen = Robolectric
				.buildActivity(UserGoldActivity.class, new Intent(app, UserGoldActivity.class)).setup();
		ListView log = list(screen.get(), R.id.new_lv);
		assertEquals(2 + 1, log.getAdapter().getCount());
		assertEquals("+50", text(row(log, 0), R.id.user_gold_tv));
		// After each of the two stop/restart cycles, the log still holds 2 + 1 entries and exactly
		// one footer. Returning to the screen must not append another footer or duplicate the
		// rows.
		for (int i = 0; i < 2; i++) {
			screen.pause().stop();
			screen.restart().start().resume();
			log = list(screen.get(), R.id.new_lv);
			assertEquals(2 + 1, log.getAdapter().getCount());
			assertEquals(1, log.getFooterViewsCount());
		}
	}

	@Test
	public void theDownloadTaskPaysOnTheInstallOfItsLastApp() throws Exception {
		// Starts the download task from task row 0 and taps download on its three apps.
		login("test01", "123456");
		ListView tasks = list(open(UserTaskActivity.class), R.id.new_lv);
		row(tasks, 0).findViewById(R.id.dotask_btn).performClick();
		ListView apps = list(launch(TaskDownloadActivity.class, nextStarted(TaskDownloadActivity.class)), R.id.new_lv);
		for (int i = 0; i < 3; i++) {
			row(apps, i).findViewById(R.id.new_pog_btn).performClick();
		}
		settle(3000);
		// Each package is installed and announced in turn, 1500 ms apart. The toast read after the
		// last install shows the download task's +20 reward.
		String[][] installs = { { "com.demo.qingli", "手机清理大师" }, { "com.demo.weiliao", "微聊" }, { "com.demo.tianqi", "天气通" } };
		for (String[] installed : installs) {
			DownloadTest.installAndAnnounce(installed[0], 1, installed[1]);
			settle(1500);
		}
		View reward = ShadowToast.getLatestToast().getView();
		assertEquals("完成下载任务任务，获取奖励+20金币", text(reward, R.id.task_done_tip));
	}

	@Test
	public void exchangesWithEnoughGoldGiveTheirCodesWhichShowInMyGifts() throws Exception {
		// Item 0's body opens a detail dialog. Its exchange button asks for a contact number in an
		// AlertDialog. The 7-digit "1380000" is refused with a toast, and the 11-digit
		// "13800000000" is accepted.
		login("test01", "123456");
		ListView items = list(open(UserExchangeActivity.class), R.id.new_lv);
		row(items, 0).findViewById(R.id.exchange_rl).performClick();
		View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("话费充值卡 10 元", text(detail, R.id.exchange_name_tv));
		detail.findViewById(R.id.doexchange_btn).performClick();
		AlertDialog phone = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) phone.findViewById(R.id.et_contactway)).setText("1380000");
		phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertEquals("联系方式填写错误", ShadowToast.getTextOfLatestToast());
		((EditText) phone.findViewById(R.id.et_contactway)).setText("13800000000");
		phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1000);
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
		// After the exchange, the detail's remaining count reads "4". Pressing exchange again
		// shows a code dialog whose tv_key is "无" for this item.
		assertEquals("4", text(detail, R.id.exchange_remain_tv));
		detail.findViewById(R.id.doexchange_btn).performClick();
		settle(1000);
		assertEquals("无", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_key));

		// Item 1 is exchanged straight from its row button, which then reads "查看". A second press
		// shows its code, which begins with "DH8002-".
		View card = row(items, 1);
		card.findViewById(R.id.doexchange_btn).performClick();
		settle(1000);
		assertEquals("查看", text(card, R.id.doexchange_btn));
		card.findViewById(R.id.doexchange_btn).performClick();
		settle(1000);
		String key = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_key);
		assertEquals("DH8002-", key.substring(0, 7));

		// My gifts shows the two exchanged items plus one more entry, with the video card in row
		// 0. Its button reopens the same code dialog.
		ListView gifts = list(open(MyGiftActivity.class), R.id.new_lv);
		assertEquals(2 + 1, gifts.getAdapter().getCount());
		assertEquals("视频会员周卡", text(row(gifts, 0), R.id.exchange_name_tv));
		row(gifts, 0).findViewById(R.id.doexchange_btn).performClick();
		settle(1000);
		View code = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(key, text(code, R.id.tv_key));
		// The copy button puts exactly the shown code on the system clipboard.
		code.findViewById(R.id.btncopy).performClick();
		assertEquals(key, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// The log's top entry is the -300 spent, drawn in use_gold_col. The balance left is 50.
		UserGoldActivity gold = open(UserGoldActivity.class);
		TextView used = (TextView) row(list(gold, R.id.new_lv), 0).findViewById(R.id.user_gold_tv);
		assertEquals("-300", used.getText().toString());
		assertEquals(app.getColor(R.color.use_gold_col), used.getCurrentTextColor());
		assertEquals("50", text(gold.getWindow().getDecorView(), R.id.user_coinnum_tv));
	}

	@Test
	public void anExchangeWithTooLittleGoldIsRefused() throws Exception {
		// test02 is expected to have too little gold for item 0.
		login("test02", "654321");
		ListView items = list(open(UserExchangeActivity.class), R.id.new_lv);
		// The latest AlertDialog is captured before the tap. assertSame then proves that no
		// contact prompt opened after "金币不足".
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		row(items, 0).findViewById(R.id.doexchange_btn).performClick();
		settle(1000);
		assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		// The refused exchange adds nothing to my gifts.
		assertEquals(0, list(open(MyGiftActivity.class), R.id.new_lv).getCount());
	}

	@Test
	public void withNobodyLoggedInTasksExchangesAndMyGiftsAskForTheLogin() throws Exception {
		// With nobody logged in, task row 0 shows a tip dialog. Its ok button starts LoginActivity
		// and does not start TaskDownloadActivity.
		ListView tasks = list(open(UserTaskActivity.class), R.id.new_lv);
		row(tasks, 0).findViewById(R.id.dotask_btn).performClick();
		View tip = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		tip.findViewById(R.id.okbtn).performClick();
		assertNotNull(nextStarted(LoginActivity.class));
		assertNull(nextStarted(TaskDownloadActivity.class));

		// An exchange from row 2 shows the same kind of tip, and its ok button leads to login.
		ListView items = list(open(UserExchangeActivity.class), R.id.new_lv);
		row(items, 2).findViewById(R.id.doexchange_btn).performClick();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.okbtn).performClick();
		assertNotNull(nextStarted(LoginActivity.class));

		// My gifts shows an AlertDialog on start; its positive button starts LoginActivity.
		open(MyGiftActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertNotNull(nextStarted(LoginActivity.class));
	}

	@Test
	public void messagesListOpenAndMarkReadAndDeleteAndTheRedDotFollows() throws Exception {
		// test01 has unread messages, so the user centre shows the hasnewmsg_img dot.
		login("test01", "123456");
		UserManagerActivity centre = open(UserManagerActivity.class);
		settle(1000);
		assertEquals(View.VISIBLE, centre.findViewById(R.id.hasnewmsg_img).getVisibility());

		// Three messages; row 0 starts with its red point visible.
		ListView messages = list(open(MyMessageActivity.class), R.id.user_msgs);
		assertEquals(3, messages.getAdapter().getCount());
		View text = row(messages, 0);
		assertEquals(View.VISIBLE, text.findViewById(R.id.iv_red_point).getVisibility());
		// Opening a text message shows it in a dialog and marks it read. A freshly built row 0 has
		// its red point GONE.
		text.findViewById(R.id.msg_rl).performClick();
		settle(1000);
		View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("系统维护通知", text(shown, R.id.new_load_tv));
		assertEquals(View.GONE, row(messages, 0).findViewById(R.id.iv_red_point).getVisibility());
		assertEquals("系统维护通知", text(row(messages, 0), R.id.msg_title));

		// Row 1 opens WebviewToShowActivity with the message title passed as the titlename extra.
		row(messages, 1).findViewById(R.id.msg_rl).performClick();
		settle(1000);
		Intent web = nextStarted(WebviewToShowActivity.class);
		assertEquals("下载赢金币活动开启", web.getStringExtra("titlename"));
		// cancel_rl deletes row 2. The current list and a newly opened message screen both hold
		// two messages afterwards.
		row(messages, 2).findViewById(R.id.cancel_rl).performClick();
		settle(1000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, messages.getAdapter().getCount());
		assertEquals(2, list(open(MyMessageActivity.class), R.id.user_msgs).getAdapter().getCount());

		// After the first two messages were opened and the third deleted, a new user centre hides
		// the dot.
		centre = open(UserManagerActivity.class);
		settle(1000);
		assertEquals(View.GONE, centre.findViewById(R.id.hasnewmsg_img).getVisibility());
	}
}
