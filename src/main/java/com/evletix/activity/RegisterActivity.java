/*
 * Runs the sign-up screen: it validates account, password and confirmation input, registers the
 * account on a worker thread, then offers to continue to the security-question setup screen. A
 * single layout holds two scroll views, the form and the terms page, and `dealShown` records which
 * one is visible. While the terms page is open, the title back button and the hardware back key
 * both return to the form rather than closing the screen. When opened with the `isplugin` extra,
 * leaving the screen starts an activity in the backuptel package and passes it the stored user's
 * id and name.
 */
package com.evletix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mato.sdk.instrumentation.WebviewInstrumentation;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.model.PersonInfo;
import com.evletix.model.Toggle;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.InputValidator;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.Task;

/** 注册功能页面 负责用户注册功能 */
public class RegisterActivity extends BasetitleActivity {

	// 当前输入密码的可见性，true 可见，明文显示; false 不可见，密文显示
	private boolean passwordVisible = false;
	
	// 隐私保护条款是否显示
	private boolean dealShown = false;
	/**
	 * Starts checked and is toggled only through its surrounding layout, so registration is
	 * allowed unless the user unticks it.
	 */
	private CheckBox agreeDealCheckBox;
	
	/**
	 * Shows whether passwords are visible. It is not clickable itself and is flipped by
	 * RegisterPasswordToggleListener together with passwordVisible.
	 */
	private CheckBox showPwdCheckBox;

	private EditText accountEdit;
	private EditText passwordEdit;
	private EditText confirmPwdEdit;

	private Button confirmButton;

	/**
	 * Kept as fields because the registration worker thread reads them after onClick returns.
	 */
	private String account;
	private String password;

	/**
	 * Written by the worker thread and read later in the Task it posts. Null means the request
	 * threw.
	 */
	private Toggle registerResult;

	/**
	 * Its click listener is swapped at runtime: the terms page installs a "back to form" listener,
	 * and returning to the form installs RegisterExitListener.
	 */
	private LinearLayout backLayout;

	/**
	 * True when the launching intent carried any non-null `isplugin` extra. The value itself is
	 * never inspected.
	 */
	private boolean fromPlugin;
	/**
	 * Only the value "set" matters. It routes exit to SettingActivity, and any other value routes
	 * to BackuptelActivity.
	 */
	private String whichActivity=null;
	
	/**
	 * Registers this screen with the activity stack under `title`, reads the plugin extras, then
	 * wires the views. The extras must be read before any exit path runs, because those paths
	 * branch on fromPlugin and whichActivity.
	 */
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		title = "RegisterActivity";
		context = this;
		tracker = ActivityStack.getInstance(this);
		tracker.register(title, this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("isplugin") != null) {
				fromPlugin = true;
			}
			whichActivity = bundle.getString("whichactivity");
		}

		setContentView(R.layout.user_register_layout);
		initCommonTitleView(getString(R.string.user_register));
		// 返回按钮
    	backLayout = (LinearLayout) findViewById(R.id.title_search_backLl);

		accountEdit = (EditText) findViewById(R.id.action_user_register_account);
		passwordEdit = (EditText) findViewById(R.id.action_user_register_password);
		confirmPwdEdit = (EditText) findViewById(R.id.action_user_register_confirm_pwd);
		showPwdCheckBox = (CheckBox) findViewById(R.id.show_pwd_btn);
		// The checkbox is display-only so that a tap cannot change it without also changing
		// passwordVisible and the edit fields' transformation.
		showPwdCheckBox.setClickable(false);
		
		agreeDealCheckBox = (CheckBox) findViewById(R.id.agree_deal_btn);
		agreeDealCheckBox.setChecked(true);
		agreeDealCheckBox.setClickable(false);
		
		LinearLayout showPwdLayout = (LinearLayout) findViewById(R.id.show_pwd_btn_ll);
		// The whole row toggles password visibility, including the non-clickable checkbox inside
		// it.
		showPwdLayout.setOnClickListener(new RegisterPasswordToggleListener());
		
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.agree_deal_btn_rl);
		relativeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				agreeDealCheckBox.setChecked(!agreeDealCheckBox.isChecked());
			}
		});

		confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new RegisterConfirmListener());
		
		TextView dealTextView = (TextView) findViewById(R.id.deal_url_text);
		dealTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Set first so the back key knows to close the terms page instead of the activity.
				dealShown=true;
                
				// The terms page is a bundled asset loaded each time the link is tapped, with
				// JavaScript and zoom enabled on the view.
				WebView webViewObject = (WebView) findViewById(R.id.deal_url_webView);
				webViewObject.setHorizontalScrollBarEnabled(true);
				webViewObject.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
				// 设置默认的编码格式
				WebSettings localSettings = webViewObject.getSettings();
		        localSettings.setDefaultTextEncodingName("UTF-8");
				localSettings.setJavaScriptEnabled(true);
				localSettings.setSupportZoom(true);
				localSettings.setBuiltInZoomControls(true);
				if(!(webViewObject instanceof WebView)){
		            webViewObject.loadUrl("file:///android_asset/android_store_deal.html");		            
		        }  else {
		            WebviewInstrumentation.loadUrl(webViewObject,"file:///android_asset/android_store_deal.html");
		        }

				((ScrollView) findViewById(R.id.deal_scrollview)).setVisibility(View.VISIBLE);
				((ScrollView) findViewById(R.id.register_scrollview)).setVisibility(View.GONE);
				// While the terms are visible, the title back button only restores the form and
				// then reinstalls the exit listener.
				backLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dealShown=false;
						((ScrollView) findViewById(R.id.deal_scrollview)).setVisibility(View.GONE);
						((ScrollView) findViewById(R.id.register_scrollview)).setVisibility(View.VISIBLE);
						backLayout.setOnClickListener(new RegisterExitListener());
					}
				});
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 监听退出键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Only the back key's ACTION_DOWN is handled. Returning true also consumes it, so the
		// matching ACTION_UP and all other keys go to the base class.
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// First back press from the terms page returns to the form, and the same handling is
			// repeated for the title back button.
			if(dealShown){
				dealShown=false;
				((ScrollView) findViewById(R.id.deal_scrollview)).setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.register_scrollview)).setVisibility(View.VISIBLE);
				backLayout.setOnClickListener(new RegisterExitListener());
			}else{
				// Before closing, a plugin launch reopens the backuptel screen with the saved
				// user's id and name. If no one has registered yet, these are whatever loadUser
				// returns.
				if (fromPlugin) {
					PersonInfo info = PreferenceHelper
							.getInstance(MyApp.getInstance()).loadUser(MyApp.getInstance());
					ComponentName btMainComponent;
					// For example, whichactivity "set" targets SettingActivity, while null or
					// "main" targets BackuptelActivity.
					if (whichActivity != null && "set".equals(whichActivity)) {
						 btMainComponent = new ComponentName(
								"com.evletix.backuptel",
								"com.backuptel.activity.SettingActivity");
					}	else {
							btMainComponent = new ComponentName(
							"com.evletix.backuptel",
							"com.backuptel.activity.BackuptelActivity");							
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("userId", info.getUserId());
					bundle.putString("userAccount", info.getUserName());
					intent.putExtras(bundle);
					intent.setComponent(btMainComponent);
					startActivity(intent);
					Logger.logDebug("devtag", "-----dispatchKeyEvent--------");
				}
				// Finishing and unregistering happen for plugin and standalone launches alike.
				this.finish();
				if(tracker!=null){
					tracker.unregister(title);
				}
			}
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	/**
	 * Same plugin hand-off as the back key, then finish. This path does not consult dealShown.
	 */
	@Override
	public void goback(View v) {
		if (fromPlugin) 
		{
			PersonInfo info = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(
					MyApp.getInstance());
			ComponentName btMainComponent;
			if (whichActivity != null && "set".equals(whichActivity)) {
				 btMainComponent = new ComponentName("com.evletix.backuptel",
						"com.backuptel.activity.SettingActivity");
			}	else {
					btMainComponent = new ComponentName("com.evletix.backuptel",
					"com.backuptel.activity.BackuptelActivity");							
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("userId", info.getUserId());
			bundle.putString("userAccount", info.getUserName());
			intent.putExtras(bundle);
			intent.setComponent(btMainComponent);
			startActivity(intent);
			Logger.logDebug("devtag", "-------------");
		}
		this.finish();
	}
	
	/**
	 * Closes the screen and removes it from the activity stack. Installed whenever the form is
	 * shown again.
	 */
	class RegisterExitListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			RegisterActivity.this.finish();
			if(tracker!=null){
				tracker.unregister(title);
			}
		}
	}

	/**
	 * Flips the password and confirmation fields between masked and plain text together, and keeps
	 * the checkbox and passwordVisible in step.
	 */
	class RegisterPasswordToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (passwordVisible ) {
				passwordEdit.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				confirmPwdEdit.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			} else {
				passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());

				confirmPwdEdit.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			}
			// Toggled rather than set from passwordVisible, so the two stay aligned only because
			// both start false/unchecked and change together here.
			showPwdCheckBox.setChecked(!showPwdCheckBox.isChecked());
			passwordVisible = !passwordVisible;
			passwordEdit.postInvalidate();
			
		    confirmPwdEdit.postInvalidate();
		}

	}

	/**
	 * 注册
	 * 
	 */
	class RegisterConfirmListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// All inputs are trimmed, so " pass12 " and "pass12" count as the same password when
			// compared and sent.
			account = accountEdit.getText().toString().trim();
			password = passwordEdit.getText().toString().trim();
			String surePwd = confirmPwdEdit.getText().toString().trim();
			
			// Checks run in a fixed order and stop at the first failure with one toast: agreement,
			// account empty/format, password empty/format, confirmation empty, then match.
			if( !agreeDealCheckBox.isChecked() ){
				// 无法注册，提示不同意隐私保护条款
				AppUtils.showToast(RegisterActivity.this,
						"未选中用户协议");
				return;
			}

			// 检查账号的输入
			if (account == null || "".equals(account)) {
				AppUtils.showToast(RegisterActivity.this, "请输入账号");
				return;
			}
			if (!InputValidator.isValidAccount(account)) {
				AppUtils.showToast(RegisterActivity.this,
						"账号格式为6-12位的字母、数字");
				return;
			}

			// 检查密码的输入
			if (password == null || "".equals(password.trim())) {
				AppUtils.showToast(RegisterActivity.this, "密码不可为空");
				return;
			}
			if (!InputValidator.isValidPassword(password)) {
				AppUtils.showToast(RegisterActivity.this, "密码格式不正确");
				return;
			}
			if (surePwd == null || "".equals(surePwd)) {
				AppUtils.showToast(RegisterActivity.this, "确认密码不可为空");
				return;
			}
			// Compares trimmed values. For example, "abc123" and "abc124" fail here even though
			// both passed the format check above.
			if (!password.equals(surePwd)) {
				AppUtils.showToast(RegisterActivity.this, "两次输入的密码不一致");
				return;
			}
			// The wait dialog is cancelled only inside the posted Task, which runs on every
			// outcome, including exceptions.
			waitDialog.show();

			// The network call runs off the UI thread. Its result reaches the UI through handler
			// as a message with what=0 whose obj is the Task.
			new Thread() {
				@Override
				public void run() {
					try {
						registerResult = MarketApi.registerUser(
								RegisterActivity.this, account, password);
					} catch (Exception e) {
						// Any exception is folded into a null result, which the Task reports as a
						// network timeout.
						registerResult = null;
					}

					// Chooses among three outcomes: success (isChecked true), server refusal
					// (isChecked false, showing its value or a generic network message), and null
					// from an exception.
					Task task = new Task() {
						@Override
						public void execute() {
							waitDialog.cancel();
							// On success, task lists are refreshed in the background while the
							// congratulation dialog is shown at the same time.
							if (registerResult != null && registerResult.isChecked()) {
								// Refresh errors are only printed, and uploadTaskAsync is still
								// posted afterwards whatever happened.
								new Thread(){
									public void run(){
										try {
											MarketApi.getInstance(RegisterActivity.this).getTaskList(RegisterActivity.this);
											// The download list is fetched only when appStates
											// entry "1" does not report state "1".
											if(!"1".equals(MyApp.appStates.get("1").getState())){
												MarketApi.getInstance(RegisterActivity.this)
												.getTaskDownList(RegisterActivity.this, 0, 26);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										handler.post(new Runnable(){
											@Override
											public void run() {
												AppUtils.uploadTaskAsync(context, "7", "1", "", "");
											}});
									}
								}.start();
								// The dialog's only button leads on to security-question setup.
								// Touching outside dismisses it and leaves the user on this
								// screen.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										RegisterActivity.this);
								builder.setMessage("恭喜注册成功！");
								
								builder.setPositiveButton("确认并设置密保",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											    dialog.dismiss();
												// reqtype "0" is passed to PwdProtectActivity. The
												// plugin extras are forwarded so that screen can
												// return to the same backuptel activity.
												Intent intent = new Intent(RegisterActivity.this,
												        PwdProtectActivity.class);
											    Bundle bundle = new Bundle();
											    bundle.putString("reqtype", "0");
											    if (fromPlugin) {
													bundle.putString("isplugin", "backup_plugin");
													bundle.putString("whichactivity", whichActivity);
												}
											    intent.putExtras(bundle);
                                                startActivity(intent);
                                                RegisterActivity.this.finish();
                                                tracker.unregister(title);
											}
										});
								
								if (RegisterActivity.this != null) {
									Dialog dialog = builder.create();
									dialog.setCanceledOnTouchOutside(true);
									dialog.show();
								}
							} else if (registerResult != null
									&& !registerResult.isChecked()) {
								// An empty or null server message falls back to the generic
								// network message.
								if (registerResult.getValue() != null
										&& !"".equals(registerResult.getValue())) {
									AppUtils.showToast(
											RegisterActivity.this,
											registerResult.getValue());
								} else {
									AppUtils.showToast(RegisterActivity.this,
											"网络不给力，请稍后再试！");
								}
							} else {
								// Reached only when registerResult is null, meaning registerUser
								// threw.
								AppUtils.showToast(RegisterActivity.this, "注册时，网络超时");
							}
						}
					};
					// Posting the Task, rather than touching views here, keeps all dialog and
					// toast work out of this worker thread.
					Message msg = handler.obtainMessage(0, task);
					handler.sendMessage(msg);
				}
			}.start();
		}

	}

}
