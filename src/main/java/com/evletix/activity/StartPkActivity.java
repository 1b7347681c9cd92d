/*
 * Collects a contact value and a product name for a PK request and submits them over the network.
 * onCreate registers the activity with ActivityStack under tag and builds the views. The back row
 * finishes the activity, and the submit button runs submitContact, which validates both fields on
 * the UI thread and then calls sendPkRequest on a new thread. A toast reports each outcome, and
 * whenever the server returned a map the activity finishes and removes its ActivityStack
 * registration.
 */
package com.evletix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;

import java.util.Map;

public class StartPkActivity extends Activity implements View.OnClickListener{
	
	String tag = "StartPkActivity";
	private Button submitButton;
	LinearLayout backLayout;
	TextView titleView;
	TextView contactWayLabel,whichOneLabel;
	EditText contactWayInput,whichOneInput;
	private ActivityStack listenerManager;
    Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listenerManager = ActivityStack.getInstance(StartPkActivity.this);
		listenerManager.register(tag, StartPkActivity.this);
        context=this;
		setContentView(R.layout.start_pk_activity);
		initViews();

	}

	private void initViews() {
		backLayout=(LinearLayout) findViewById(R.id.title_search_backLl);
        titleView=(TextView) findViewById(R.id.title_search_titleTv);
        backLayout.setOnClickListener(this);		
		contactWayLabel=(TextView) findViewById(R.id.tv_contactway);
		contactWayInput=(EditText) findViewById(R.id.et_contactway);
		whichOneLabel=(TextView) findViewById(R.id.tv_whichone_to_join);
		whichOneInput=(EditText) findViewById(R.id.et_whichone_to_join);
		submitButton = (Button) findViewById(R.id.tv_submit);
		submitButton.setOnClickListener(this);
		titleView.setText("发起PK");
        contactWayLabel.append("联系方式：");
        whichOneLabel.setText("您希望哪个产品可以参与PK？");
        contactWayInput.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_search_backLl:
			finish();
			break;
		case R.id.tv_submit:
			submitContact();
			break;
		}
	}
	public void submitContact() {
        // A value made only of whitespace is rejected here too: for example "   " trims to "" and
        // shows the empty-contact toast.
        if (contactWayInput.getText().toString().equals("")||contactWayInput.getText().toString()==null||contactWayInput.getText().toString().trim().equals("")) {
        	AppUtils.showToast(StartPkActivity.this, "联系方式不能为空");
            return;
        }
        // The length comes from the untrimmed text, so "1380013800" (10 characters) is rejected
        // and 11 or more characters pass; surrounding spaces count toward the 11.
        if (contactWayInput.getText().length()<11) {
        	AppUtils.showToast(StartPkActivity.this, "联系方式填写错误");
            return;
        }
        // The product field follows the same blank rule as the contact field, but it has no
        // minimum length.
        if (whichOneInput.getText().toString().equals("")||whichOneInput.getText().toString()==null||whichOneInput.getText().toString().trim().equals("")) {
        	AppUtils.showToast(StartPkActivity.this, "内容不能为空");
            return;
        }
    	submitButton.setOnClickListener(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
            	String message=null;
            	// Both values are trimmed before sending, so the value that is sent can be shorter
            	// than the text that passed the length check.
            	Map<String,String> maps=sendPkRequest(contactWayInput.getText().toString().trim(),whichOneInput.getText().toString().trim());
                // A null map means the request threw or MarketApi returned null; the activity
                // stays open so the user can submit again.
                if (maps == null) {
                    message = "网络不给力，请稍后再试！";
                    AppUtils.showToast(context, message);
                } else {
                    String ret = maps.get("ret");
                    String desc1 = maps.get("desc");
                    String message1;
                    // Only ret "1" counts as success; any other or missing ret shows the server's
                    // desc, or a fixed failure text when desc is missing or empty.
                    if (ret != null&&ret.equals("1")) {
                        AppUtils.showToast(context, "提交成功");
                    } else {
                        if (desc1 == null || desc1.equals("")) {
                            message1 = "提交失败";
                            AppUtils.showToast(context, message1);
                        }else{
                            message1 = desc1;
                            AppUtils.showToast(context, message1);
                        }
                    }
                    // Runs after success and failure alike, as long as a map came back.
                    finish();
			        listenerManager.unregister(tag);
                }
            }
        }).start();
    			
    	submitButton.setOnClickListener(StartPkActivity.this);	
    }
    /**
     * Returns MarketApi's result map, or null when the call throws; the exception is printed and
     * not rethrown, so callers see only the null.
     */
    public Map<String,String> sendPkRequest(String contactWay,String whichOne){
        Map<String,String> results = null;
        try {
            results = MarketApi.getInstance(context).sendPkFeedback(context,contactWay,whichOne);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
        
    }
}
