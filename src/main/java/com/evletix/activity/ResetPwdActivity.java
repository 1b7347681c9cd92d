/*
 * Runs the change-password screen: it checks the old, new and confirmation fields locally, then
 * submits the change on a worker thread and reports the result. The old password is verified by
 * comparing its MarketApi.md5 digest with the value stored in the current user's birthday field,
 * and that stored value, not the typed text, is what gets sent to the server. Results return to
 * the UI through the base class's handler as a Task, and the screen closes only on success.
 */
package com.evletix.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evletix.R;
import com.evletix.model.PersonInfo;
import com.evletix.model.Toggle;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.InputValidator;
import com.evletix.util.MarketApi;
import com.evletix.util.Task;

/** 修改密码页面 负责用户修改密码功能 */
public class ResetPwdActivity extends BasetitleActivity {

	/**
	 * Tracks whether the three password fields show plain text, and is flipped together with
	 * showPwdCheckBox.
	 */
	private boolean passwordVisible = false;
	// 输入的新密码
	String newPassword;
	private CheckBox showPwdCheckBox;

	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText confirmNewPwdEdit;

	private RelativeLayout showPwdLayout;
	
	/**
	 * Loaded once in onCreate, so the old-password check uses the values stored when the screen
	 * opened.
	 */
	private PersonInfo currentUser;

	/**
	 * Set by the worker thread and read by the posted Task. Null means changePassword threw.
	 */
	Toggle resetResult;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		title = "ResetPwdActivity";
		context = this;
		tracker = ActivityStack.getInstance(this);
		tracker.register(title, this);

		setContentView(R.layout.user_pwd_modify);
		initCommonTitleView(getString(R.string.password_modify));

		oldPwdEdit = (EditText) findViewById(R.id.old_password);
		newPwdEdit = (EditText) findViewById(R.id.new_password);
		confirmNewPwdEdit = (EditText) findViewById(R.id.confirm_new_pwd);

		Button confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new ResetConfirmListener());
		
		currentUser = PersonInfo.getInstance(this);
		
		showPwdCheckBox = (CheckBox) findViewById(R.id.show_pwd_btn);
		// Display-only, so that the row listener alone changes it together with passwordVisible.
		showPwdCheckBox.setClickable(false);
		showPwdLayout = (RelativeLayout) findViewById(R.id.show_pwd_btn_ll);
		showPwdLayout.setOnClickListener(new ResetPasswordToggleListener());
	}

	/**
	 * Masks or unmasks all three fields at once, based on the state before this tap.
	 */
	class ResetPasswordToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (passwordVisible ) {
				oldPwdEdit.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				newPwdEdit.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				confirmNewPwdEdit.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			} else {
				oldPwdEdit.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				confirmNewPwdEdit.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			}
			showPwdCheckBox.setChecked(!showPwdCheckBox.isChecked());
			passwordVisible = !passwordVisible;
			oldPwdEdit.postInvalidate();
			newPwdEdit.postInvalidate();
			confirmNewPwdEdit.postInvalidate();
		}

	}
	
	/**
	 * 修改密码
	 * 
	 */
	class ResetConfirmListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Trimmed inputs are checked in order: all three non-empty, the old password's digest
			// matching the stored one, the new password's format, and then that the two new
			// entries match. The first failure shows its toast and stops.
			String oldPassword = oldPwdEdit.getText().toString().trim();
			newPassword = newPwdEdit.getText().toString().trim();
			String confirmNewPassword = confirmNewPwdEdit.getText().toString().trim();

			// 检查用户输入的3项密码
			if (oldPassword == null || "".equals(oldPassword)) {
				AppUtils.showToast(ResetPwdActivity.this,
						"原密码不可为空");
				return;
			}

			if (newPassword == null || "".equals(newPassword)) {
				AppUtils.showToast(ResetPwdActivity.this, "密码不可为空");
				return;
			}
			if (confirmNewPassword == null
					|| "".equals(confirmNewPassword)) {
				AppUtils.showToast(ResetPwdActivity.this, "确认密码不可为空");
				return;
			}
			
			// 检查旧密码是否正确
			if (!currentUser.getBirthday().equals(MarketApi.md5(oldPassword))) {
				AppUtils.showToast(ResetPwdActivity.this, "旧密码错误");
				return;	
			}
			
			// 检查新密码是否符合规范
			if (!InputValidator.isValidPassword(newPassword)) {
				AppUtils.showToast(ResetPwdActivity.this, "密码格式不正确");
				return;
			}

			// For example, "newpw1" and "newpw1 " match, because both were trimmed above.
			if (!newPassword.equals(confirmNewPassword)) {
				AppUtils.showToast(ResetPwdActivity.this,
						"两次输入的密码不一致");
				return;
			}
			// Cancelled in the posted Task on every outcome, including exceptions.
			waitDialog.show();
			new Thread(){
				@Override
				public void run() {
					try {
						// Sends the user name, the stored digest as the old password, and the
						// trimmed new password in plain text.
						resetResult = MarketApi
							.changePassword(ResetPwdActivity.this,
									currentUser.getUserName(),
									// 旧密码使用MD5摘要后的密码
									currentUser.getBirthday(),
									newPassword);
					} catch (Exception e) {
						// An exception becomes null and is reported with the generic network
						// message.
						resetResult = null;
					}

					Task task = new Task() {
						@Override
						public void execute() {
							waitDialog.cancel();
							// On success, the server's message is shown as the toast, and then the
							// screen closes and leaves the activity stack.
							if (resetResult != null && resetResult.isChecked()) {
								AppUtils.showToast(ResetPwdActivity.this,
										resetResult.getValue());
								ResetPwdActivity.this.finish();
								tracker.unregister(title);
							} else if (resetResult != null
									&& !resetResult.isChecked()) {
								if (resetResult.getValue() != null
										&& !"".equals(resetResult.getValue())) {
									AppUtils.showToast(ResetPwdActivity.this,
											resetResult.getValue());
								} else {
									AppUtils.showToast(ResetPwdActivity.this,
											"网络不给力，请稍后再试！");
								}
							} else {
								// Reached only when resetResult is null, meaning changePassword
								// threw.
								AppUtils.showToast(ResetPwdActivity.this,
										"网络不给力，请稍后再试！");
							}
						}
					};
					Message msg = handler.obtainMessage(0, task);
					handler.sendMessage(msg);
					
				}
				
			}.start();
		}

	}

}
