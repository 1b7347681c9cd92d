/*
 * Lets a user log in, pick a past account from a drop-down history, or go to registration or
 * password recovery. The login button records the typed account in a comma-separated preference
 * string, checks the input, then calls the market API on a worker thread. The result is wrapped in
 * a Task and posted to loginHandler, which runs it on the main thread. loginHandler is also handed
 * to the history adapter and handles messages 1 and 2, which carry a selected or deleted row
 * index. On success the screen returns result code 9999 and finishes, first reopening the plugin's
 * activity when it was opened from the plugin.
 */
package com.evletix.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.adapter.LoginOptionAdapter;
import com.evletix.application.MyApp;
import com.evletix.model.PersonInfo;
import com.evletix.model.Toggle;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.Logger;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.Task;

import java.util.ArrayList;

/**
 * Login screen. When opened with an "isplugin" extra, every exit path (login success, back key,
 * goback) first starts an activity in the com.evletix.backuptel package, carrying the stored user's
 * id and name.
 */
public class LoginActivity extends BasetitleActivity {
	private EditText accountInput;
	private EditText passwordInput;
	private String account;
	private String password;
	private Toggle loginResult;
	// 标识是否是由插件调用进来的
	private boolean fromPlugin = false;
	/**
	 * Value of the whichactivity extra. "set" sends the plugin return to SettingActivity; any
	 * other value, including null, sends it to BackuptelActivity.
	 */
	private String whichActivity = null;
	/**
	 * Stored user, loaded in onResume. It blocks logging in again, or recovering the password, for
	 * the account that is already logged in.
	 */
	private PersonInfo currentUser;
	private TextView accountTextView;
	private RelativeLayout accountLayout = null;
	private PopupWindow popupWindow = null;
	private ListView historyListView = null;
	/**
	 * Rows of the history popup. showHistoryWindow refills it from preferences on each open, and
	 * inipopuWindow appends the clear-history row last.
	 */
	private ArrayList<String> historyList = new ArrayList<String>();
	private LoginOptionAdapter historyAdapter = null;
	/**
	 * Preference key for the account history, newest first, each entry ending in a comma, e.g.
	 * "bob,alice,".
	 */
	private String historyKey = "evletix_loginname";
	/**
	 * Width of the account row, read once on the first focus change and used as the popup width.
	 * It stays zero until then.
	 */
	private int popupWidth = 0;
	private boolean popupMeasured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// title is the key this activity is registered under with the activity stack, and later
		// unregistered with.
		title = "LoginActivity";
		context = this;
		tracker = ActivityStack.getInstance(this);
		tracker.register(title, this);

		setContentView(R.layout.user_login_layout);
		final Intent intent = getIntent();
		String login_type = null;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			login_type = bundle.getString("login_type");
			// Only the presence of isplugin is tested, not its value.
			if (bundle.getString("isplugin") != null) {
				fromPlugin = true;
			}
			whichActivity = bundle.getString("whichactivity");
		}

		RelativeLayout login_account_rl = (RelativeLayout) findViewById(R.id.logined_useraccount_rl);
		accountTextView = (TextView) findViewById(R.id.logined_useraccount_tv);
		// Any login_type other than "changelogin" shows the plain login title. "changelogin" also
		// reveals the row showing the current account.
		if (login_type == null || !"changelogin".equals(login_type)) {
			initCommonTitleView(this.getString(R.string.user_login));
		} else {
			initCommonTitleView(this.getString(R.string.user_exchange));
			login_account_rl.setVisibility(View.VISIBLE);
		}

		TextView find_pwd_retrieve = (TextView) findViewById(R.id.find_back_pwd_textview);
		Button loginBtn = (Button) findViewById(R.id.login_button);
		loginBtn.setOnClickListener(new LoginClickListener());
		Button registerBtn = (Button) findViewById(R.id.register_button);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent registerIntent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				// The plugin extras are passed on, so registration can return to the plugin in the
				// same way. This screen then finishes.
				if (fromPlugin) {
					Bundle bundle = new Bundle();
					bundle.putString("isplugin", "backup_plugin");
					bundle.putString("whichactivity", whichActivity);
					registerIntent.putExtras(bundle);
				}
				startActivity(registerIntent);
				finish();
			}
		});
		accountInput = (EditText) findViewById(R.id.action_user_login_account);
		find_pwd_retrieve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = accountInput.getText().toString().trim();
				if (account == null || "".equals(account)) {
					AppUtils.showToast(LoginActivity.this, "请输入用户名");
					return;
				}
				// Recovery is refused for the account already logged in. Otherwise
				// PwdProtectActivity opens with reqtype "1" and the typed account, and this screen
				// stays open.
				if (currentUser != null
						&& account.equals(currentUser.getUserName())) {
					AppUtils.showToast(LoginActivity.this, "用户已经登录");
					return;
				} else {
					Intent findPwdIntent = new Intent();
					findPwdIntent.setClass(LoginActivity.this,
							PwdProtectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("reqtype", "1");
					bundle.putString("change_account", account);
					findPwdIntent.putExtras(bundle);
					startActivity(findPwdIntent);
					return;
				}
			}
		});
		ImageView accout_more_button = (ImageView) findViewById(R.id.user_login_account_more);
		accout_more_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHistoryWindow();
			}
		});
		accountLayout = (RelativeLayout) findViewById(R.id.login_account_ll);
	}

	/**
	 * Clearing before initWaitDialog refills the list from preferences keeps entries from doubling
	 * when the popup is opened again.
	 */
	protected void showHistoryWindow() {
		if (historyList != null && historyList.size() > 0) {
			historyList.clear();
		}
		initWaitDialog();
		// The popup opens only when at least one stored account exists; inipopuWindow then adds
		// the clear-history row below them.
		if (historyList != null && historyList.size() > 0) {
			inipopuWindow();
			popupWindow.showAsDropDown(accountLayout, 5, 2);
		} else {
			AppUtils.showToast(LoginActivity.this, "没有用户登录的历史记录");
		}
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * An empty content wipes the stored history. Any other value only picks the second branch,
	 * which rebuilds the preference from historyList and skips the clear-history row. Example:
	 * [bob, alice, clear-history] is stored as "bob,alice,".
	 */
	public void clearHistory(String content) {
		if ("".equals(content)) {
			PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
					historyKey, "");
		} else {
			StringBuilder historyBuilder = new StringBuilder();
			for (int i = 0; i < historyList.size(); i++) {
				if ("清除历史记录".equals(historyList.get(i).trim()))
					continue;
				historyBuilder.append(historyList.get(i) + ",");
			}
			PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
					historyKey, historyBuilder.toString());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A view reports a width only after layout, so the width is read here rather than in
		// onCreate, where it would be zero.
		if (!popupMeasured) {
			popupWidth = accountLayout.getWidth();
			popupMeasured = true;
		}
	}

	public void inipopuWindow() {
		View popupView = getLayoutInflater().inflate(
				R.layout.login_items_listview, null);
		historyListView = (ListView) popupView
				.findViewById(R.id.login_items_lv);
		// The clear-history row is always last, after the stored accounts.
		historyList.add("清除历史记录");

		historyAdapter = new LoginOptionAdapter(this, loginHandler, historyList);

		historyListView.setAdapter(historyAdapter);
		// The window is focusable and dismisses on an outside touch. On older Android releases,
		// setting a background drawable is what makes outside touches dismiss it.
		popupWindow = new PopupWindow(popupView, popupWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	protected void onResume() {
		super.onResume();
		// The stored user is reloaded each time the screen comes back, so the account label and
		// the repeat-login check use the latest value.
		currentUser = PreferenceHelper.getInstance(MyApp.getInstance())
				.loadUser(MyApp.getInstance());
		// A null, empty or literal "NULL" user name counts as no user logged in.
		if (currentUser == null || currentUser.getUserName() == null
				|| "".equals(currentUser.getUserName())
				|| "NULL".equals(currentUser.getUserName())) {
			accountTextView.setText(getString(R.string.nouser_logined));
		} else {
			accountTextView.setText(currentUser.getUserName());
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the wait dialog before super.onDestroy keeps it from outliving the window
		// while a login thread is still running.
		waitDialog.cancel();
		super.onDestroy();
	}

	// 读取登录历史，最多6条
	private void initWaitDialog() {
		String historyUsers = PreferenceHelper.getInstance(MyApp.getInstance())
				.getValue(historyKey);
		if (historyUsers != null && !"".equals(historyUsers)) {
			// Example: "bob,alice," splits into two entries, because String.split drops trailing
			// empty strings.
			String[] historyUserArray = historyUsers.split(",");
			if (historyUserArray.length > 0) {
				for (int i = 0; i < historyUserArray.length; i++) {
					historyList.add(historyUserArray[i]);
					if (i == 5)
						break;
				}
			}
		}
	}

	// 保存上次登录用户
	private void saveHistory() {
		// Runs before input checks, so the typed text is recorded first. An account already
		// followed by a comma in the history is not added again; a new one is put at the front,
		// e.g. "carol" plus "bob," gives "carol,bob,".
		String contentString = accountInput.getText().toString();
		String saveHistory = PreferenceHelper.getInstance(MyApp.getInstance())
				.getValue(historyKey);
		if (!saveHistory.contains(contentString + ",")) {
			StringBuilder sb = new StringBuilder(saveHistory);
			sb.insert(0, contentString + ",");
			PreferenceHelper.getInstance(MyApp.getInstance()).putValue(
					historyKey, sb.toString());
		}
	}

	class LoginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			saveHistory();

			account = accountInput.getText().toString().trim();
			passwordInput = (EditText) findViewById(R.id.user_login_password);
			password = passwordInput.getText().toString().trim();
			boolean isCheckSuc = false;
			if (account == null || "".equals(account)) {
				AppUtils.showToast(LoginActivity.this, "账号不可为空");
			} else if (password == null || "".equals(password)) {
				AppUtils.showToast(LoginActivity.this, "密码不可为空");
			} else {
				isCheckSuc = true;
			}
			// Logging in again as the stored current user is refused before any network call is
			// made.
			if (currentUser != null && currentUser.getUserName() != null
					&& account.equals(currentUser.getUserName())) {
				AppUtils.showToast(LoginActivity.this, "请勿重复登录");
				return;
			}

			if (isCheckSuc) {
				waitDialog.show();
				// The network call runs off the UI thread. The result goes back through loginHandler
				// as a Task, so the dialog and toasts are touched only on the main thread.
				new Thread() {
					public void run() {
						try {
							// Any exception becomes a null result, which the handler reports as a
							// network failure.
							loginResult = MarketApi.loginUser(LoginActivity.this,
									account, password);
						} catch (Exception e) {
							loginResult = null;
						}

						// Message what 0 tells loginHandler to run this Task on the main thread.
						Message msg = loginHandler.obtainMessage(0,
								new Task() {
									@Override
									public void execute() {
										waitDialog.cancel();

										if (loginResult != null
												&& loginResult.isChecked()) {
											AppUtils.showToast(
													LoginActivity.this, "登录成功！");
											// The network flag is set only after a checked,
											// non-null result.
											MyApp.networkReady = true;
											
											// After success, task lists are fetched on another
											// thread. The download list, with arguments 0 and 26,
											// is requested only when the status of appStates entry
											// "1" is not "1". The upload report is then posted
											// back to the main thread.
											new Thread() {
												public void run() {
													try {
														MarketApi.getInstance(LoginActivity.this)
																.getTaskList(
																		LoginActivity.this);
														if (!"1".equals(MyApp.appStates.get("1").getStatus())) {
															MarketApi.getInstance(LoginActivity.this)
																	.getTaskDownList(
																			LoginActivity.this,
																			0, 26);
															
														}
														loginHandler.post(new Runnable() {
															
															@Override
															public void run() {
																AppUtils.uploadTaskAsync(context, "7", "1", "", "");
																
															}
														});
														
													} catch (Exception e) {
														e.printStackTrace();
													}
												};
											}.start();
											
											// The stored user is reloaded so the plugin receives
											// the current stored id and account name.
											if (fromPlugin) {
												currentUser = PreferenceHelper
														.getInstance(
																MyApp.getInstance())
														.loadUser(
																MyApp.getInstance());
												ComponentName cn;
												if (whichActivity != null
														&& "set".equals(whichActivity)) {
													cn = new ComponentName(
															"com.evletix.backuptel",
															"com.backuptel.activity.SettingActivity");
												} else {
													cn = new ComponentName(
															"com.evletix.backuptel",
															"com.backuptel.activity.BackuptelActivity");
												}
												Intent intent = new Intent();
												Bundle bundle = new Bundle();
												bundle.putString(
														"userId",
														currentUser
																.getUserId());
												bundle.putString(
														"userAccount",
														currentUser
																.getUserName());
												intent.putExtras(bundle);
												intent.setComponent(cn);
												startActivity(intent);
												Logger.logDebug("devuser",
														"-------------");
											}
											Intent intent = new Intent(
													context,
													WebviewToShowActivity.class);
											intent.putExtra("result", true);
											// The caller receives result code 9999 and a "result"
											// extra of true.
											setResult(9999, intent);
											finish();
											tracker.unregister(title);
										} else if (loginResult == null
												|| loginResult.isChecked()) {
											// A checked non-null result was handled above, so only
											// a null result reaches this branch.
											AppUtils.showToast(
													LoginActivity.this,
													"网络不给力，请稍后再试");
										} else if (loginResult.getValue() == null
												|| "".equals(loginResult
														.getValue())) {
											AppUtils.showToast(
													LoginActivity.this,
													"网络不给力，请稍后再试！");
										} else {
											// An unchecked result carries the server's message in
											// its value, and that message is shown as is.
											AppUtils.showToast(
													LoginActivity.this,
													loginResult.getValue());
										}
									}
								});
						loginHandler.sendMessage(msg);
					}
				}.start();
			}
		}
	}

	/**
	 * Built on the main thread during construction, so every message it handles runs there. what 0
	 * runs a Task; what 1 fills the account field from row selIndex, or wipes history on the
	 * clear-history row; what 2 deletes row delIndex.
	 */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 0:
				Task todo = (Task) msg.obj;
				if (todo != null) {
					todo.execute();
				}
				break;
			case 1:
				int selIndex = bundle.getInt("selIndex");
				String selvalue = historyList.get(selIndex).trim();
				if ("清除历史记录".equals(selvalue)) {
					clearHistory("");
				} else {
					accountInput.setText(selvalue);
				}
				dismiss();
				break;
			case 2:
				int delIndex = bundle.getInt("delIndex");
				historyList.remove(delIndex);
				clearHistory(historyList.get(delIndex));
				// When only the clear-history row is left, the stored history is wiped and the
				// popup closed. Otherwise the list is just redrawn.
				if (historyList.size() == 1
						&& "清除历史记录".equals(historyList.get(0))) {
					clearHistory("");
					dismiss();
				} else {
					historyAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	public void goback(View view) {
		// Same plugin return as after a successful login, using the stored user's id and name. The
		// view argument is not read.
		if (fromPlugin) {
			PersonInfo user = PreferenceHelper.getInstance(MyApp.getInstance())
					.loadUser(MyApp.getInstance());
			ComponentName cn;
			if (whichActivity != null && "set".equals(whichActivity)) {
				cn = new ComponentName("com.evletix.backuptel",
						"com.backuptel.activity.SettingActivity");
			} else {
				cn = new ComponentName("com.evletix.backuptel",
						"com.backuptel.activity.BackuptelActivity");
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("userId", user.getUserId());
			bundle.putString("userAccount", user.getUserName());
			intent.putExtras(bundle);
			intent.setComponent(cn);
			startActivity(intent);
			Logger.logDebug("devuser", "-------------");
		}
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispatchKey = false;
		// A back-key press is consumed on key down: the plugin is reopened if needed, and the
		// screen finishes and unregisters. Every other event goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (fromPlugin) {
				PersonInfo user = PreferenceHelper.getInstance(MyApp.getInstance())
						.loadUser(MyApp.getInstance());
				ComponentName cn;
				if (whichActivity != null && "set".equals(whichActivity)) {
					cn = new ComponentName("com.evletix.backuptel",
							"com.backuptel.activity.SettingActivity");
				} else {
					cn = new ComponentName("com.evletix.backuptel",
							"com.backuptel.activity.BackuptelActivity");
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("userId", user.getUserId());
				bundle.putString("userAccount", user.getUserName());
				intent.putExtras(bundle);
				intent.setComponent(cn);
				startActivity(intent);
				Logger.logDebug("devuser", "-----dispatchKeyEvent--------");
			}
			finish();
			if (tracker != null) {
				tracker.unregister(title);
			}
			isDispatchKey = true;
		} else {
			isDispatchKey = super.dispatchKeyEvent(event);
		}
		return isDispatchKey;
	}

}
