/*
 * Drives the account screens as a user would, by typing into fields and clicking buttons and
 * dialog buttons. It then checks the toasts, dialogs, requested activities and saved user that
 * follow. The tests rely on the server's accounts test01/123456 and test02/654321. settle after
 * each click lets a server call answer and its result reach the screen. Robolectric only records
 * activity starts, so each next screen is launched from the intent that nextStarted returns.
 */
package com.evletix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evletix.MarketTest;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.download.UserAccountStore;
import com.evletix.model.PersonInfo;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The user account: register, login and logout, password protection and recovery, password and info changes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends MarketTest {

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the saved user afresh on each call, so asserts see what the latest call stored.
	 */
	private PersonInfo user() {
		return PreferenceHelper.getInstance(app).loadUser(app);
	}

	@Test
	public void registerRefusesATakenAccountThenANewOneLogsOutAndInAgain() throws Exception {
		RegisterActivity register = launch(RegisterActivity.class, new Intent(app, RegisterActivity.class));
		// Clicking the row, not the box itself, is expected to tick the show-password box.
		register.findViewById(R.id.show_pwd_btn_ll).performClick();
		assertTrue(((CheckBox) register.findViewById(R.id.show_pwd_btn)).isChecked());
		// The agreement link swaps the form for a scroll view showing the bundled asset page, and
		// the title's back area swaps the form back.
		register.findViewById(R.id.deal_url_text).performClick();
		assertEquals(View.VISIBLE, register.findViewById(R.id.deal_scrollview).getVisibility());
		assertEquals("file:///android_asset/android_store_deal.html",
				shadowOf((WebView) register.findViewById(R.id.deal_url_webView)).getLastLoadedUrl());
		register.findViewById(R.id.title_search_backLl).performClick();
		assertEquals(View.VISIBLE, register.findViewById(R.id.register_scrollview).getVisibility());

		// The underscore breaks the 6-12 letters-or-digits account rule, so the format toast
		// appears after only a short settle.
		type(register, R.id.action_user_register_account, "new_01");
		type(register, R.id.action_user_register_password, "abc123");
		type(register, R.id.action_user_register_confirm_pwd, "abc123");
		register.findViewById(R.id.confirm_button).performClick();
		settle(100);
		assertEquals("账号格式为6-12位的字母、数字", ShadowToast.getTextOfLatestToast());
		// This account is well formed but already held by the server, so the refusal comes from
		// the server and needs the longer settle.
		type(register, R.id.action_user_register_account, "test01");
		register.findViewById(R.id.confirm_button).performClick();
		settle(1000);
		assertEquals("该账号已被注册", ShadowToast.getTextOfLatestToast());
		type(register, R.id.action_user_register_account, "newuser7");
		register.findViewById(R.id.confirm_button).performClick();
		settle(1000);
		// Accepting the success dialog is expected to request the protection screen with reqtype
		// "0". The new user is already saved by then.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertEquals("0", nextStarted(PwdProtectActivity.class).getStringExtra("reqtype"));
		assertEquals("newuser7", user().getUserName());

		UserManagerActivity centre = launch(UserManagerActivity.class, new Intent(app, UserManagerActivity.class));
		settle(1000);
		assertEquals("newuser7", text(centre, R.id.user_account_tv));
		// The stored account line starts with the user id, a comma, the account name and another
		// comma.
		assertTrue(UserAccountStore.readUserAccount().startsWith(user().getUserId() + ",newuser7,"));
		// Logout is expected to clear both the saved user id and the stored account line, and to
		// switch the centre to its logged-out look with no settle.
		centre.findViewById(R.id.user_exit).performClick();
		assertNull(user().getUserId());
		assertNull(UserAccountStore.readUserAccount());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.to_login_btn).getVisibility());
		assertEquals("未登录", text(centre, R.id.user_account_tv));

		// Emptying appStates first lets the last assert show that logging in fills it again in the
		// background.
		MyApp.appStates.clear();
		login("newuser7", "abc123");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("newuser7", user().getUserName());
		// The test expects the saved user's birthday field to hold the MD5 of the password just
		// used.
		assertEquals(MarketApi.md5("abc123"), user().getBirthday());
		settle(1000);
		assertFalse(MyApp.appStates.isEmpty());
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		// The refusal toast comes after a server round trip, and no user id is saved.
		login("test01", "wrong1");
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(user().getUserId());
	}

	@Test
	public void anEmptyFieldSendsNothing() throws Exception {
		login("test01", "");
		assertEquals("密码不可为空", ShadowToast.getTextOfLatestToast());
		// A single toast shows the empty password is caught on the screen, with no later result
		// toast from a request.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(user().getUserId());
	}

	@Test
	public void passwordProtectionRecoversThePasswordWithTheRightAnswerOnly() throws Exception {
		// Setting an answer needs a logged-in user. Spinner index 2 picks the question, and
		// recovery below must pick the same index.
		login("test02", "654321");
		launch(PersonInfoActivity.class, new Intent(app, PersonInfoActivity.class)).findViewById(R.id.pwdprotect_tv).performClick();
		PwdProtectActivity protect = launch(PwdProtectActivity.class, nextStarted(PwdProtectActivity.class));
		((Spinner) protect.findViewById(R.id.password_protected_questions_spinner)).setSelection(2);
		type(protect, R.id.password_protected_answer_edittext, "上海");
		protect.findViewById(R.id.confirm_button).performClick();
		settle(1000);
		assertEquals("密保设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(protect.isFinishing());
		// Clearing the stored account line lets the later login screen start as if logged out.
		UserAccountStore.clearUserAccount();

		LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.action_user_login_account, "test02");
		// Find-password uses the account typed on the login screen and requests the protection
		// screen with reqtype "1".
		login.findViewById(R.id.find_back_pwd_textview).performClick();
		Intent recover = nextStarted(PwdProtectActivity.class);
		assertEquals("1", recover.getStringExtra("reqtype"));
		PwdProtectActivity verify = launch(PwdProtectActivity.class, recover);
		((Spinner) verify.findViewById(R.id.password_protected_questions_spinner)).setSelection(2);
		// A wrong answer is expected to bring a dialog with the failed_to_call text. Accepting it
		// leaves the screen open for another try.
		type(verify, R.id.password_protected_answer_edittext, "北京");
		verify.findViewById(R.id.confirm_button).performClick();
		settle(1000);
		AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.failed_to_call), ((TextView) fail.findViewById(R.id.to_tel_service)).getText().toString());
		fail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);

		// The right answer brings the reset dialog, and the new password set there must then work
		// for a fresh login.
		type(verify, R.id.password_protected_answer_edittext, "上海");
		verify.findViewById(R.id.confirm_button).performClick();
		settle(1000);
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reset.findViewById(R.id.new_password)).setText("newpw99");
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1000);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());

		login("test02", "newpw99");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changingThePasswordChecksTheOldOneFirst() throws Exception {
		login("test01", "123456");
		launch(PersonInfoActivity.class, new Intent(app, PersonInfoActivity.class)).findViewById(R.id.resetpwd_tv).performClick();
		ResetPwdActivity change = launch(ResetPwdActivity.class, nextStarted(ResetPwdActivity.class));
		// The wrong old password is reported after only 100 ms of settling, against 1000 ms for
		// the accepted change.
		type(change, R.id.old_password, "654321");
		type(change, R.id.new_password, "abc789");
		type(change, R.id.confirm_new_pwd, "abc789");
		change.findViewById(R.id.confirm_button).performClick();
		settle(100);
		assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
		type(change, R.id.old_password, "123456");
		change.findViewById(R.id.confirm_button).performClick();
		settle(1000);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// A successful change is expected to replace the saved password hash too.
		assertEquals(MarketApi.md5("abc789"), user().getBirthday());
		UserAccountStore.clearUserAccount();
		login("test01", "abc789");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEditedNicknameShowsInThePersonalCentre() throws Exception {
		login("test01", "123456");
		UserManagerActivity centre = launch(UserManagerActivity.class, new Intent(app, UserManagerActivity.class));
		settle(1000);
		// The account row is expected to open personal info with the server's nickname filled in.
		centre.findViewById(R.id.user_accout_rl).performClick();
		PersonInfoActivity info = launch(PersonInfoActivity.class, nextStarted(PersonInfoActivity.class));
		assertEquals("小明", text(info, R.id.userinfo_et1));
		type(info, R.id.userinfo_et1, "大明");
		((CheckBox) info.findViewById(R.id.userinfo_et2)).setChecked(true);
		type(info, R.id.userinfo_et3, "13800000000");
		info.findViewById(R.id.confirm_button).performClick();
		settle(1000);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Relaunching the screen checks that the edits were saved, not just still typed. The
		// ticked gender box is expected to read as female.
		info = launch(PersonInfoActivity.class, new Intent(app, PersonInfoActivity.class));
		assertEquals("性别：女", text(info, R.id.userinfo_tip2));
		assertEquals("13800000000", text(info, R.id.userinfo_et3));
		// The main screen's nickname view is expected to follow the edit.
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle(500);
		assertEquals("大明", text(main, R.id.user_nickname_tv));
	}

	@Test
	public void switchingAccountShowsTheCurrentOneAndLogsInAnother() throws Exception {
		login("test01", "123456");
		// The changelogin extra is expected to give the screen its switch-account title and show
		// the account now logged in.
		LoginActivity change = launch(LoginActivity.class,
				new Intent(app, LoginActivity.class).putExtra("login_type", "changelogin"));
		assertEquals(app.getString(R.string.user_exchange), text(change, R.id.title_search_titleTv));
		assertEquals("test01", text(change, R.id.logined_useraccount_tv));
		type(change, R.id.action_user_login_account, "test01");
		type(change, R.id.user_login_password, "123456");
		change.findViewById(R.id.login_button).performClick();
		settle(100);
		// Logging in again as the current account is refused after only a short settle.
		assertEquals("请勿重复登录", ShadowToast.getTextOfLatestToast());
		type(change, R.id.action_user_login_account, "test02");
		type(change, R.id.user_login_password, "654321");
		change.findViewById(R.id.login_button).performClick();
		settle(1000);
		assertEquals("test02", user().getUserName());
		// The other account replaces the saved user, including its server-given id.
		assertEquals("10002", user().getUserId());
	}

	@Test
	public void theAccountHistoryDropdownPicksDeletesAndClears() throws Exception {
		login("test01", "123456");
		UserAccountStore.clearUserAccount();
		// Two logins in turn build the history. The dropdown is expected to list three rows, with
		// the latest account first.
		login("test02", "654321");
		LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.user_login_account_more).performClick();
		ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.login_items_lv);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("test02", rows.getAdapter().getItem(0));
		// Clicking the second row's text fills the account field with that account.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.item_text).performClick();
		settle(100);
		assertEquals("test01", text(login, R.id.action_user_login_account));

		login.findViewById(R.id.user_login_account_more).performClick();
		rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.login_items_lv);
		// Deleting row 0 removes test02 from the saved evletix_loginname value, leaving "test01,"
		// with its trailing comma.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.search_delete).performClick();
		settle(100);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("test01,", PreferenceHelper.getInstance(app).getValue("evletix_loginname"));
		// The row at index 1 of the two left is expected to clear the history, so the next open of
		// the dropdown only shows a toast.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.item_text).performClick();
		settle(100);
		login.findViewById(R.id.user_login_account_more).performClick();
		settle(100);
		assertEquals("没有用户登录的历史记录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePersonalCentreShowsTheAccountTopTasksAndItemsAndItsRows() throws Exception {
		// Logs in through MarketApi directly, skipping the login screen. The centre then gets 2 s
		// for its account, task and item requests.
		MarketApi.loginUser(app, "test01", "123456");
		UserManagerActivity centre = launch(UserManagerActivity.class, new Intent(app, UserManagerActivity.class));
		settle(2000);
		assertEquals("test01", text(centre, R.id.user_account_tv));
		// The coin count, the two tasks, the two exchange items and the new-message mark are all
		// expected from the server's data for test01.
		assertEquals("500", text(centre, R.id.user_coinnum_tv));
		assertEquals(2, ((ListView) centre.findViewById(R.id.user_tasklist_lv)).getAdapter().getCount());
		assertEquals(2, ((ListView) centre.findViewById(R.id.exchange_lv)).getAdapter().getCount());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.action_rl).getVisibility());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.hasnewmsg_img).getVisibility());
		// The message and gift rows only request their screens, and nextStarted confirms each
		// request.
		centre.findViewById(R.id.user_msg_rl).performClick();
		assertNotNull(nextStarted(MyMessageActivity.class));
		centre.findViewById(R.id.user_gift_rl).performClick();
		assertNotNull(nextStarted(MyGiftActivity.class));
	}
}
