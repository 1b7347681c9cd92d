/*
 * Handles security-question answers in two modes, chosen by the "reqtype" extra. In mode "1" the
 * answer verifies an account for a password change: a successful check returns a token, which a
 * dialog then sends with a new password to MarketApi.resetPassword. In any other mode the answer
 * sets up protection for the stored user, unless that user is already marked as protected. Network
 * calls run on worker threads and report back as Task objects sent through the inherited handler,
 * with results passed in the temp field. When the screen was opened from the plug-in, leaving it
 * launches a backuptel activity with the user's id and account.
 */
package com.evletix.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.model.PersonInfo;
import com.evletix.model.Toggle;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.InputValidator;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.Task;

public class PwdProtectActivity extends BasetitleActivity {

	private Spinner questionSpinner;
	private EditText answerEdit;
	private Button confirmButton;
	private String questionIndex;
	private String answer;
	// 账号
	private String account;
	private AlertDialog dialog;
	private String newPassword;
	/**
	 * Holds the latest MarketApi result. A worker thread writes it and the Task that follows reads
	 * it, and null stands for any thrown exception.
	 */
	private Toggle temp;
	// 获得的token
	private String token;
	private String previousText;
	private String pendingText;
	private View dialogView;
	/**
	 * True when the extras carry any non-null "isplugin" value. It decides whether the back key,
	 * goback and a successful setup hand control back to backuptel.
	 */
	private boolean fromPlugin;
	// 请求类型
	private String reqType = "0";
	private String sourceActivityName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "PwdProtectActivity";
		// 初始化activity栈
		context = this;
		tracker = ActivityStack.getInstance(this);
		tracker.register(title, this);

		setContentView(R.layout.user_secret_layout);

		questionSpinner = (Spinner) findViewById(R.id.password_protected_questions_spinner);
		String[] questions = PwdProtectActivity.this.getResources().getStringArray(R.array.password_protected_questions);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(PwdProtectActivity.this,
				R.layout.simple_spinner_item_1, questions);
		questionSpinner.setAdapter(adapter);
		answerEdit = (EditText) findViewById(R.id.password_protected_answer_edittext);
		confirmButton = (Button) findViewById(R.id.confirm_button);

		Bundle temp = this.getIntent().getExtras();
		if (temp != null) {
			reqType = temp.getString("reqtype");
			// 判断是否来自于插件界面，如果是，传递过来的值不为空。
			if (temp.getString("isplugin") != null) {
				fromPlugin = true;
			}
			// 判断源头是否是从设置界面跳转过来，不同的来源设置不同的componentName
			sourceActivityName = temp.getString("whichactivity");
		}

		// Mode "1" can only be reached when extras exist, so temp is not null here.
		if ("1".equals(reqType)) {
			// 修改密码验证过程
			account = temp.getString("change_account");
			initCommonTitleView(getString(R.string.confirm_pwd_question_title));
			confirmButton.setOnClickListener(new AnswerSubmitListener());
		} else {
			// 设置密码保护
			initCommonTitleView(getString(R.string.password_protected_title));
			PersonInfo info = PreferenceHelper.getInstance(this).loadUser(PwdProtectActivity.this);
			if (info != null) {

				if (info.getUserName() != null) {
					account = info.getUserName();
				}

				// A sign of "1" marks protection as already set, so the button is hidden and no
				// listener is attached. If no user is stored, the listener is not attached either,
				// and nothing can be submitted.
				if (info.getSign() != null && "1".equals(info.getSign())) {
					AppUtils.showToast(PwdProtectActivity.this, "您已经设置过密保，不能再进行设置");
					confirmButton.setVisibility(View.GONE);
				} else {
					// 对密码保护答案提交的响应方法
					confirmButton.setOnClickListener(new AnswerSubmitListener());
				}

			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 显示设置对话框
	 */
	private void initWaitDialog() {
		// Builds the new-password dialog shown after a verified answer. The positive button closes
		// the dialog when clicked, so an empty or invalid entry shows a toast and calls this
		// method again to open a fresh dialog. A valid password is sent with account and token on
		// a worker thread. On success the screen shows the server message, finishes and
		// unregisters; on failure it shows the server message or a network toast.
		AlertDialog.Builder builder;
		LayoutInflater inflater = LayoutInflater.from(PwdProtectActivity.this);
		dialogView = inflater.inflate(R.layout.alertdialog_layout, null);
		builder = new AlertDialog.Builder(PwdProtectActivity.this);
		builder.setTitle(R.string.set_new_pwd);
		builder.setView(dialogView);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText viewById = (EditText) dialogView.findViewById(R.id.new_password);
				newPassword = viewById.getText().toString().trim();
				// trim() turns an all-spaces entry into an empty string, so such an entry is
				// rejected like an empty field.
				if (newPassword != null && !"".equals(newPassword)) {
					// 校验新密码格式是否合法
					if (InputValidator.isValidPassword(newPassword)) {
						waitDialog.show();
						new Thread() {
							@Override
							public void run() {
								try {
									temp = MarketApi.resetPassword(PwdProtectActivity.this, account, token,
											newPassword);
								} catch (Exception e) {
									temp = null;
								}

								Message msg = handler.obtainMessage(0, new Task() {

									@Override
									public void execute() {
										waitDialog.cancel();
										if (temp != null && temp.isSuccess()) {
											AppUtils.showToast(PwdProtectActivity.this, temp.getMessage());
											finish();
											tracker.unregister(title);
										} else if (temp != null && !temp.isSuccess()) {
											if (temp.getMessage() != null && !"".equals(temp.getMessage())) {
												AppUtils.showToast(PwdProtectActivity.this, temp.getMessage());
											} else {
												AppUtils.showToast(PwdProtectActivity.this, "网络不给力，请稍后再试！");
											}
										} else {
											AppUtils.showToast(PwdProtectActivity.this, "网络不给力，请稍后再试！");
										}
									}
								});
								handler.sendMessage(msg);
							}
						}.start();
					} else {
						AppUtils.showToast(PwdProtectActivity.this, "密码不符合规范");
						initWaitDialog();
					}

				} else {
					AppUtils.showToast(PwdProtectActivity.this, "密码不能为空");
					initWaitDialog();
				}
			}
		});
		dialog = builder.create();
		builder.create().show();
	}

	/**
	 * 电话失败以后执行的方法，要求重新输入密码或者进入先看看页面
	 */
	private void showFailDialog() {
		// Shown when the server rejects a mode "1" answer. Retry only dismisses the dialog, so the
		// answer form stays open for another attempt. The other button finishes the screen and
		// unregisters it from tracker.
		AlertDialog.Builder builder = new AlertDialog.Builder(PwdProtectActivity.this);
		LayoutInflater inflater = LayoutInflater.from(PwdProtectActivity.this);
		View viewById = inflater.inflate(R.layout.alertdialog_totel, null);
		TextView toTel = (TextView) viewById.findViewById(R.id.to_tel_service);
		toTel.setText(R.string.failed_to_call);
		builder.setTitle(R.string.set_new_pwd);
		builder.setView(viewById);
		// 点击重输
		builder.setPositiveButton(R.string.rewrite, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// 点击先看看
		builder.setNegativeButton(R.string.justknownit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				tracker.unregister(title);
			}
		});
		builder.create().show();
	}

	/**
	 * 重载dispatchKeyEvent,统一处理KEYCODE_BACK事件.
	 * 
	 * <pre>
	 * 来自插件的跳转:
	 * 	  （1) whichactivity为"set"时，返回到设置界面(SettingActivity)。
	 * 	  （2) 否则返回到BackuptelActivity。
	 * 	  这里将用户ID、用户账号信息封装在Bundle对象中，
	 *    通过startActivity将携带信息的Intent传过去。
	 * </pre>
	 * 
	 */

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the key-down half of back is consumed here. The matching key-up and all other keys
		// go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			if (fromPlugin) {
				PersonInfo info = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
				ComponentName name = null;
				// "set" returns the user to the backuptel SettingActivity, and any other value,
				// including null, returns to BackuptelActivity. The bundle passes the stored
				// userId and userName under the keys "userId" and "userAccount".
				if (sourceActivityName != null && "set".equals(sourceActivityName)) {
					name = new ComponentName("com.evletix.backuptel", "com.backuptel.activity.SettingActivity");
				} else {
					name = new ComponentName("com.evletix.backuptel", "com.backuptel.activity.BackuptelActivity");
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("userId", info.getUserId());
				bundle.putString("userAccount", info.getUserName());
				intent.putExtras(bundle);
				intent.setComponent(name);
				startActivity(intent);

				Logger.logDebug("devtag", "-----dispatchKeyEvent--------");
			}

			finish();
			if (tracker != null) {
				tracker.unregister(title);
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}

	}

	@Override
	public void goback(View view) {
		if (fromPlugin) {
			PersonInfo info = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
			ComponentName name = null;
			if (sourceActivityName != null && "set".equals(sourceActivityName)) {
				name = new ComponentName("com.evletix.backuptel", "com.backuptel.activity.SettingActivity");
			} else {
				name = new ComponentName("com.evletix.backuptel", "com.backuptel.activity.BackuptelActivity");
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("userId", info.getUserId());
			bundle.putString("userAccount", info.getUserName());
			intent.putExtras(bundle);
			intent.setComponent(name);
			startActivity(intent);

			Logger.logDebug("devtag", "-----dispatchKeyEvent--------");
		}

		finish();
		if (tracker != null) {
			tracker.unregister(title);
		}
	}

	/**
	 * 提交密保问题答案
	 */
	class AnswerSubmitListener implements View.OnClickListener {

		/**
		 * Sends the selected spinner position as a string, so the third question goes as "2". It
		 * is sent together with the trimmed answer, account and reqType to
		 * MarketApi.recoverPassword. An empty answer only shows a prompt.
		 */
		@Override
		public void onClick(View v) {

			// 获得该问题的索引
			questionIndex = questionSpinner.getSelectedItemPosition() + "";

			// 答案一栏中获取输入
			answer = answerEdit.getText().toString().trim();
			if (answer != null && !"".equals(answer)) {
				waitDialog.show();
				new Thread() {
					public void run() {
						try {
							if (!NetworkUtil.isConnected(context)) {
								waitDialog.cancel();
								AppUtils.showToast(PwdProtectActivity.this, "网络不给力，请稍后再试！");
								return;
							}
							temp = MarketApi.recoverPassword(PwdProtectActivity.this, account, questionIndex, answer,
									reqType);
						} catch (Exception e) {
							temp = null;
						}

						// 通过handler来在主线程中更新UI。
						Message msg = handler.obtainMessage(0, new Task() {

							@Override
							public void execute() {

								// 若temp为null，则提示网络不给力
								waitDialog.cancel();
								// In mode "0", success shows the server message, returns to
								// backuptel when fromPlugin is set, and then finishes. A failure
								// with a non-empty message shows that message. Otherwise,
								// including when temp is null, the generic network toast appears
								// and the screen stays open.
								if ("0".equals(reqType)) {
									if (temp != null && temp.isSuccess()) {
										AppUtils.showToast(PwdProtectActivity.this, temp.getMessage());
										if (fromPlugin) {
											PersonInfo info = PreferenceHelper.getInstance(MyApp.getInstance())
													.loadUser(MyApp.getInstance());
											ComponentName name = null;
											if (sourceActivityName != null && "set".equals(sourceActivityName)) {
												 name = new ComponentName("com.evletix.backuptel",
														"com.backuptel.activity.SettingActivity");
											} else {
												 name = new ComponentName("com.evletix.backuptel",
														"com.backuptel.activity.BackuptelActivity");
											}
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putString("userId", info.getUserId());
											bundle.putString("userAccount", info.getUserName());
											intent.putExtras(bundle);
											intent.setComponent(name);
											startActivity(intent);

											Logger.logDebug("devtag", "-------------");
										}

										finish();
										tracker.unregister(title);
									} else if ((temp != null && !temp.isSuccess())) {
										if (temp.getMessage() != null && !"".equals(temp.getMessage())) {
											AppUtils.showToast(PwdProtectActivity.this, temp.getMessage());
										} else {
											AppUtils.showToast(PwdProtectActivity.this, "网络不给力，请稍后再试！");
										}

									} else {
										AppUtils.showToast(PwdProtectActivity.this, "网络不给力，请稍后再试！");
									}
								}

								// Mode "1" separates a null temp (no usable response) from a
								// rejected answer, and only a rejected answer opens
								// showFailDialog. With any reqType other than "0" or "1", the Task
								// only closes the wait dialog.
								if ("1".equals(reqType)) {
									// 验证通过则设置新密码，否则弹出失败对话框
									if (temp != null && temp.isSuccess()) {
										token = temp.getToken();
										initWaitDialog();
									} else if (temp == null) {
										AppUtils.showToast(PwdProtectActivity.this, "网络不给力，请稍后再试！");
									} else {
										showFailDialog();
									}

								}

							}
						});
						handler.sendMessage(msg);
					}
				}.start();
			} else {
				AppUtils.showToast(PwdProtectActivity.this, "请输入答案");
			}

		}
	}

}
