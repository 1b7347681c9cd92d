/*
 * Shows the user's message list. The list is fetched on a background thread, and the screen
 * switches between loading, failure, empty, list and embedded web page views. onCreate binds the
 * views and loads the stored user. onResume calls initWaitDialog whenever messages is still null
 * or empty; that call fetches through getListData and posts a Task to handler, which applies the
 * view changes. The messages field is written by the worker thread and read by that Task and by
 * onResume. showDealUrl and goback share the inWebView flag, which decides whether back returns to
 * the list or closes the screen.
 */
package com.evletix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.WebviewInstrumentation;
import com.evletix.R;
import com.evletix.adapter.MessageAdapter;
import com.evletix.model.IdCache;
import com.evletix.model.PersonInfo;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.Task;

import java.util.List;
import java.util.Map;

@Instrumented
public class MyMessageActivity extends BaseSoftActivity implements View.OnClickListener {

	private SimpleAdapter simpleAdapter;
	private List<Map<String, Object>> mapList;
	MessageAdapter messageAdapter;
	private ListView msgListView;
	private List<IdCache> messages;

	Context activityContext;
	private ActivityStack eventManager;
	private PersonInfo userInfo = null;
	private String userId;
	private TextView tipText;
	private RelativeLayout msgActivityLayout;
	private RelativeLayout emptyLayout;
	private RelativeLayout msgLayout;
	private RelativeLayout loadingLayout;
	private Button retryButton;

	private RelativeLayout failLayout;
	private TextView titleView;
	private ScrollView scrollView;
	
	/**
	 * True while the list side is showing. showDealUrl sets it false, and goback sets it back to
	 * true instead of finishing.
	 */
	boolean inWebView = true;
	/**
	 * Page index passed to getListData. Nothing in this class moves it from 0, so each load
	 * requests the same page.
	 */
	private int page = 0;
	private static final  int DEFAULT_FLAG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = MyMessageActivity.this;
		eventManager = ActivityStack.getInstance(MyMessageActivity.this);
		// Registered under the key "MyMessageActivity" in the shared ActivityStack.
		eventManager.register("MyMessageActivity", this);
		userInfo = PreferenceHelper.getInstance(MyMessageActivity.this)
				.loadUser(MyMessageActivity.this);

		setContentView(R.layout.person_msg_layout);

		titleView = (TextView) findViewById(R.id.title_search_titleTv);
		titleView.setText("我的消息");

		emptyLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		tipText = (TextView) findViewById(R.id.msg_title);
		// Needs loadUser to have returned a user, because the result is dereferenced here without
		// a check.
		userId = userInfo.getUserId();

		msgActivityLayout = (RelativeLayout) findViewById(R.id.msg_activity_layout);
		msgListView = (ListView) findViewById(R.id.user_msgs);
		scrollView = (ScrollView)findViewById(R.id.deal_scrollview) ;
		// Uses the same id as msgActivityLayout, so both fields refer to one view.
		msgLayout = (RelativeLayout) findViewById(R.id.msg_activity_layout);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);
		tipText.setText(R.string.no_personmsg_tip);
		// The web area stays hidden until showDealUrl reveals it and hides the list.
		scrollView.setVisibility(View.GONE) ;
	}

	/**
	 * Configures the page WebView with UTF-8, JavaScript and zoom, loads url, then swaps the list
	 * out for the web area. After this call, goback returns to the list.
	 */
	public void showDealUrl(String url){
		inWebView = false;
		WebView webView = (WebView) findViewById(R.id.deal_url_webView);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);  
		settings.setBuiltInZoomControls(true);
		if (!(webView instanceof WebView)) {
			webView.loadUrl(url);
		} else {
			WebviewInstrumentation.loadUrl(webView, url);
		}
		scrollView.setVisibility(View.VISIBLE) ;
		msgListView.setVisibility(View.GONE) ;
		msgActivityLayout.setVisibility(View.GONE) ;
	}
	private void showLoading() {
		msgListView.setVisibility(View.GONE);
		msgActivityLayout.setVisibility(View.VISIBLE);
		msgLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
	}

	private void showList() {
		msgListView.setVisibility(View.VISIBLE);
		msgActivityLayout.setVisibility(View.GONE);
	}
	@Override
	public void initFragment() {

	}

	public void initWaitDialog() {
		showLoading();

		// The fetch runs off the UI thread. View changes are wrapped in a Task and sent through
		// handler.
		new Thread() {
			@Override
			public void run() {
				messages = getListData(page);
				Message msg = handler.obtainMessage(0, new Task() {
					@Override
					public void execute() {
						// Connectivity is checked when the Task runs, after the fetch. When
						// offline, the fail layout replaces the loading layout and the retry
						// button turns into a network settings button.
						if (!NetworkUtil.isNetworkAvailable(MyMessageActivity.this)) {
							loadingLayout.setVisibility(View.GONE);
							failLayout.setVisibility(View.VISIBLE);
							retryButton.setText("网络设置");
						} else {
							msgLayout.setVisibility(View.GONE);
							if (messages
									!= null
									&& messages.size() > 0) {
								msgListView.setVisibility(View.VISIBLE);
								// On a non-empty result, the stored user is saved again before the
								// adapter is built.
								PreferenceHelper.getInstance(
										MyMessageActivity.this).saveUser(
										userInfo);

								// MessageAdapter also receives the list view and the empty layout,
								// not just the data.
								messageAdapter = new MessageAdapter(activityContext, messages,
										msgListView, emptyLayout);
								msgListView.setAdapter(messageAdapter);
								
							} else {
								// A null or empty result shows the empty-tip layout, whose text
								// was set in onCreate.
								emptyLayout.setVisibility(View.VISIBLE);
							}

						}

					}
				});
				handler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.net_err_button:
			// The same button serves both cases. Offline, it opens the system Wi-Fi settings;
			// online, it retries the load.
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Intent wifiIntent = new Intent(
						"android.settings.WIFI_SETTINGS");
				startActivity(wifiIntent);
			} else {
				initWaitDialog();
			}
			break;
		default:
		}

	}

	/**
	 * Asks MarketApi for 26 messages of the given page. Any exception is printed and null is
	 * returned, which the Task treats as an empty list.
	 */
	@Override
	public List getListData(int page) {
		List list = null;
		try {

			list = MarketApi.getMessageList(MyMessageActivity.this,
					page, 26);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void goback(View v) {
		// Back first leaves the web page and restores the list. Only a second back, with the list
		// showing, finishes the activity.
		if(!inWebView){
			scrollView.setVisibility(View.GONE) ;
			msgListView.setVisibility(View.VISIBLE) ;
			msgActivityLayout.setVisibility(View.GONE) ;
			inWebView = true;
		}else{
			finish();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// 列表为空时重新加载
		if (messages == null ||messages.size() == 0) {
			// A screen that already holds messages is not refetched on resume.
			initWaitDialog();
		} 
	}
}
