/*
 * Edits the stored user's profile. onCreate binds the views through initWaitDialog, and onResume
 * refills the fields from the user saved by PreferenceHelper. The confirm button sends the edited
 * values to MarketApi.modifyUserInfo on a worker thread and keeps the reply in result. A Task
 * posted to handler then cancels waitDialog and shows a toast; on success it also finishes the
 * screen and unregisters it from ActivityStack. The sex checkbox maps checked to "1" with a female
 * label and unchecked to "0" with a male label. SexCheckListener keeps the label in step as the
 * box changes.
 */
package com.evletix.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.model.PersonInfo;
import com.evletix.model.Toggle;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.Task;

/**
 * 个人信息
 */
public class PersonInfoActivity extends BasetitleActivity {


	private ImageView headImage;
	private TextView accountText;
	private EditText nicknameEdit;
	private  TextView sexText;
	private  CheckBox sexCheckBox;

	/**
	 * Reloaded in every onResume. Confirm reads its user id from the copy loaded last.
	 */
	private PersonInfo userInfo;
	private PreferenceHelper userManager;
	
	//其他资料
	private EditText phoneEdit;
	private String phone;
	private EditText consigneeNameEdit;
	private String consigneeName;
	private EditText edit5;

	private EditText consigneeAddressEdit;
	private String consigneeAddress;
	private EditText consigneePhoneEdit;
	private String consigneePhone;


	

	private String defaultSex = "女";
	private String sexFlag = "1"; //0：男 1：女
	/**
	 * token is never assigned in this class, so modifyUserInfo always receives null here.
	 */
	private String token;
	/**
	 * Written by the save thread and read by the Task posted to handler. Null stands for a failed
	 * call.
	 */
	private Toggle result; 
	private String account;
	private String nickname;
	/**
	 * Stays empty in this class and is sent to modifyUserInfo as is.
	 */
	private String avatarUrl = "";
	
	private TextView resetPwdText;

	private TextView pwdProtectText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = "PersonInfoActivity";
		context = PersonInfoActivity.this;

		tracker = ActivityStack.getInstance(this);
		// Registered under title. Only a successful save unregisters it.
		tracker.register(title,this);
		
		setContentView(R.layout.user_information);
		initCommonTitleView(getString(R.string.user_data));
		// Despite its name, this call only binds views and listeners; no dialog is shown here.
		initWaitDialog();
	}
	
private void initWaitDialog() {
		
		headImage = (ImageView) findViewById(R.id.head_img);
		
		
		userInfo = PreferenceHelper.getInstance(PersonInfoActivity.this).loadUser(PersonInfoActivity.this) ;
		accountText= (TextView) findViewById(R.id.action_user_login_account);
		
		nicknameEdit = (EditText) findViewById(R.id.userinfo_et1);
		// The nickname field is filled from the user's email, and confirm sends whatever it then
		// holds as the nickname.
		nicknameEdit.setText(userInfo.getEmail());
		
		 CharSequence text = nicknameEdit.getText();  
		 // Puts the cursor after the prefilled text so typing appends to it.
		 if (text instanceof Spannable) {  
            Selection.setSelection((Spannable)text, text.length());  
        }  
		sexText = (TextView) findViewById(R.id.userinfo_tip2);
		sexCheckBox = (CheckBox) findViewById(R.id.userinfo_et2);
		// Attached before onResume calls setChecked, so that first programmatic change also runs
		// the listener.
		sexCheckBox.setOnCheckedChangeListener(new SexCheckListener());
		if (userInfo.getLevel() != null && "1".equals(userInfo.getLevel())) {
			headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_headimg_green));
		} else {
			headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_headimg_green));
		}
		
		
		phoneEdit= (EditText) findViewById(R.id.userinfo_et3);
		consigneeNameEdit= (EditText) findViewById(R.id.userinfo_et4);
		consigneeAddressEdit= (EditText) findViewById(R.id.userinfo_et6);
		consigneePhoneEdit= (EditText) findViewById(R.id.userinfo_et7);
		
		Button confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new ConfirmClickListener());
				
		resetPwdText = (TextView) findViewById(R.id.resetpwd_tv);
		
		pwdProtectText = (TextView) findViewById(R.id.pwdprotect_tv);
		
	}

	/**
	 * 界面恢复时刷新用户资料
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//更新其他资料
		userInfo = PreferenceHelper.getInstance(PersonInfoActivity.this).loadUser(PersonInfoActivity.this) ;
		// The label combines a prefix with the user name. Confirm later sends the label's full
		// text, prefix included, as account.
		accountText.setText(this.getString(R.string.user_login_account) + userInfo.getUserName());
		//默认等级为0，则为男，不默认勾选；设定等级为1，则为女，默认勾选
		if ("0".equals(userInfo.getLevel())) {
			sexCheckBox.setChecked(false);
			sexText.setText(getString(R.string.user_sex) + "男");
			headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_headimg_green));
		} else {
			sexCheckBox.setChecked(true);
			sexText.setText(getString(R.string.user_sex) + "女");
			headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_headimg_green));
		}

		// Field mapping: phoneEdit holds the session key, consigneeNameEdit the id card, consigneeAddressEdit the remark and
		// consigneePhoneEdit the title; confirm sends them as phone, consigneeAddress, consigneeName, consigneePhone in that order.
		phoneEdit.setText(userInfo.getSessionKey());
		consigneeNameEdit.setText(userInfo.getIdCard());
		consigneeAddressEdit.setText(userInfo.getRemark());
		consigneePhoneEdit.setText(userInfo.getTitle());
	}
	
	/**
	 * 重置密码
	 */
	public void goresetpwd(View view) {
		startActivity(new Intent(PersonInfoActivity.this,ResetPwdActivity.class));
	}
	
	public void gopwdprotect(View view) {
		startActivity(new Intent(PersonInfoActivity.this,PwdProtectActivity.class));
	}

	/**
	 * Reads the checkbox itself rather than isChecked. Both agree, because the listener runs after
	 * the state has changed.
	 */
	class SexCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (sexCheckBox.isChecked()) {
				sexText.setText(getString(R.string.user_sex) + "女");
				headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_headimg_green));
			} else {
				sexText.setText(getString(R.string.user_sex) + "男");
				headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_headimg_green));
			}
		}
	}
	
	class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			account = accountText.getText().toString();
			nickname = nicknameEdit.getText().toString().trim();
			// Input is trimmed first, so a nickname of "  " counts as empty and the save stops
			// with a toast.
			if (nickname == null || "".equals(nickname)) {
				AppUtils.showToast(PersonInfoActivity.this, "请输入昵称");
				return;
			}
			
			// Turns the checkbox state into the flag sent to the server: checked gives "1",
			// unchecked gives "0".
			if (sexCheckBox.isChecked()) {
				sexFlag = "1";
			} else {
				sexFlag = "0";
			}
			
			phone = phoneEdit.getText().toString().trim();
			consigneeName = consigneeNameEdit.getText().toString().trim();
			consigneeAddress = consigneeAddressEdit.getText().toString().trim();
			consigneePhone = consigneePhoneEdit.getText().toString().trim();
			// The dialog opens before the thread starts, and every outcome in the Task cancels it.
			waitDialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						result = MarketApi.modifyUserInfo(PersonInfoActivity.this, userInfo.getUserId(), avatarUrl, account, nickname,sexFlag, token, 
								phone, consigneeAddress, consigneeName, consigneePhone);
					} catch (Exception e) {
						// Any exception becomes a null result, which falls through to the generic
						// network-error toast.
						result = null;
					}
					Message msg = handler.obtainMessage(0, new Task() {
						@Override
						public void execute() {
							waitDialog.cancel();
							// There are three outcomes. A checked result shows its message and
							// closes the screen. An unchecked result shows its message, or a
							// generic text when that message is empty. A null result shows the
							// generic text.
							if (result != null && result.isChecked()) {
								AppUtils.showToast(PersonInfoActivity.this, result.getValue());
								finish();
								tracker.unregister(title);
							} else if (result != null && !result.isChecked()){
								if (result.getValue() != null && !"".equals(result.getValue())) {
									AppUtils.showToast(PersonInfoActivity.this, result.getValue());
								} else {
									AppUtils.showToast(PersonInfoActivity.this, "网络不给力，请稍后再试！");
								}
							} else {
								AppUtils.showToast(PersonInfoActivity.this, "网络不给力，请稍后再试");
							}
						}
					});
					handler.sendMessage(msg);
				}
			}.start();
		}
	}
	
}
