/*
 * Hosts a web page in a WebView whose address, title and title-bar visibility come from intent
 * extras, and bridges the page's JavaScript to native download, share and login actions. onCreate
 * configures the view and attaches a JavaScript interface object, which calls back into
 * shareAppDialog and requestLogin here. loadContent shows either the page or a failure panel,
 * depending on connectivity. The WebView sits in a static field so the static Download_Notify can
 * push download progress into the page. onResume registers this screen with DownloadManager and
 * onDestroy clears it. After a share, the page gets a JavaScript callback and a usage report is
 * sent off the UI thread.
 */
package com.evletix.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.WebviewInstrumentation;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.manager.DownloadManager;
import com.evletix.model.DownLoadJavascript;
import com.evletix.model.PersonInfo;
import com.evletix.util.ActivityStack;
import com.evletix.util.MarketApi;
import com.evletix.util.Logger;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.wxapi.ShareDialog;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("JavascriptInterface")
@Instrumented
public class WebviewToShowActivity extends BaseSoftActivity implements
		View.OnClickListener, DownLoadJavascript.ShareListener {

	/**
	 * Static so Download_Notify can reach the view without an instance; it holds whatever view the
	 * last onCreate assigned.
	 */
	public static WebView webView;
	public final static String SHARE_PACKAGE = "com.umeng.share";// 分享包名
	private static String ERROR_PAGE_URL = "file:///android_asset/error.html";//网页访问失败界面，放在asset目录下

	private String TAG = "WebviewToShowActivity";
	
	private ProgressBar progressBar;
	private RelativeLayout loadingLayout, failLayout;
	private Button retryButton;
	private TextView failText, loadingText;

	private ActivityStack helper;
	
	private String url = null, pendingUrl = null,urlParam=null;
	private String showTitleFlag = null,titleName;
	private String userState_value = null;
	private WebSettings webSettings = null;
	/**
	 * Written by loadContent; while false, onResume retries the load, e.g. after returning from
	 * Wi-Fi settings.
	 */
	boolean networkAvailable=true;

	/**
	 * Params of the last share request; BackDataAfterShared reads "ad_id" and "ucode" from it, and
	 * a missing key reaches the page as the text "null" through escapeJs.
	 */
	private Map<String, String> spareMap = new HashMap<String, String>();
	private Dialog dialog = null;
	private View dialogView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = ActivityStack.getInstance(this);
		helper.register(TAG, this);
		this.context = this;
		setContentView(R.layout.webview_show_layout);

		if (getIntent().getExtras() != null) {
			// Whenever extras exist, "showurl" must be among them or trim() throws; the timestamp
			// makes every open request a distinct URL.
			url = getIntent().getExtras().getString("showurl").trim() +"?r="+System.currentTimeMillis();
			titleName = getIntent().getExtras().getString("titlename");
			String param = getIntent().getExtras().getString("urlparam");
			if(null!=param&&!"".equals(param)){
				url = url + param;
			}

			String showTitle = getIntent().getExtras().getString("showtitle");

			RelativeLayout topbarLayout = (RelativeLayout)findViewById(R.id.main_title_lay);
			// Only "1" hides the title bar; any other value, or none, shows it with titleName.
			if("1".equals(showTitle)){
				topbarLayout.setVisibility(View.GONE);
			}else{
				initCommonTitleView(titleName);
				topbarLayout.setVisibility(View.VISIBLE);
			}
		}

		Logger.logDebug("webdbg", "WebviewToShowActivity__" + "weburl:" + url);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
		failLayout = (RelativeLayout) findViewById(R.id.faillay);

		retryButton = (Button) findViewById(R.id.net_err_button);
		retryButton.setOnClickListener(this);

		failText = (TextView) findViewById(R.id.net_err_text);
		loadingText = (TextView) findViewById(R.id.new_load_tv);
		progressBar = (ProgressBar) findViewById(R.id.newsload_pro);
		
		webView = (WebView) findViewById(R.id.deal_url_webView);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setBackgroundColor(0);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings setting = webView.getSettings();
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		setting.setBlockNetworkImage(false);
		setting.setDomStorageEnabled(true);
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// From API 15 images load at once; on older versions they stay off until onPageFinished
		// turns them on.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			setting.setLoadsImagesAutomatically(true);
		}else{
			setting.setLoadsImagesAutomatically(false);
		}
		
		// One bridge object, built with the initial URL, is attached below and re-attached
		// whenever navigation stays on that URL's host.
		final DownLoadJavascript dl = new DownLoadJavascript(context,url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
				// The bridge serves only pages from the host of the page this screen was opened with.
				if (TextUtils.equals(Uri.parse(String.valueOf(url)).getHost(), Uri.parse(pageUrl).getHost())) {
					view.addJavascriptInterface(dl, "zmqnxwebviewjs");
				} else {
					view.removeJavascriptInterface("zmqnxwebviewjs");
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {//方法在WebView已完全加载完一个Url时执行
				// Re-enables images that were deferred on older API levels.
				if(!webView.getSettings().getLoadsImagesAutomatically()) {
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				WebView webView = WebviewToShowActivity.webView;
				String url = ERROR_PAGE_URL;
				// Loads the asset page itself: empty data under its address would show a blank page.
				if(!(webView instanceof WebView)) {
					webView.loadUrl(url);
				}else {
					WebviewInstrumentation.loadUrl(webView, url);
				}
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs 0–100; the bar is hidden at 100.
				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();
				if (newProgress == 100) {// 为100时去掉进度条
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		// Lets the bridge call shareAppDialog and requestLogin on this activity.
		dl.setSsdListener(this);
		webView.setDownloadListener(new DownloadStarter());
		// Attached before the first load so the initial page can already call the bridge under
		// this name.
		webView.addJavascriptInterface(dl, "zmqnxwebviewjs");
		loadContent();
	}
	
	/**
	 * Without a network, the failure panel appears and the retry button is relabelled so that
	 * onClick sends the user to settings instead of reloading.
	 */
	private void loadContent(){
		loadingLayout.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		failLayout.setVisibility(View.GONE);
		if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
			loadingLayout.setVisibility(View.GONE);
			failText.setText(R.string.no_network);
			retryButton.setText("设置网络");
			failLayout.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			networkAvailable=false;
		}else{
			loadingLayout.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			networkAvailable=true;
			if(!(webView instanceof WebView)) {
				webView.loadUrl(url);
			}else {
				WebviewInstrumentation.loadUrl(webView, url);
			}
			
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.net_err_button:
			// Re-checks connectivity on each tap: still offline opens Wi-Fi settings, online
			// reloads the page.
			if (!NetworkUtil.isNetworkAvailable(MyApp.getInstance())) {
				Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(wifiSettingsIntent);
			} else {
				loadContent();
			}
			break;
		default:
			break;
		}
	}
	
		
	/**
	 * Does nothing until some onCreate has set webView; e.g. percent "45", title "Game", urlSign
	 * "abc" runs changedownstates('45|Game|abc') in the page.
	 */
	public static void Download_Notify(String title,String percent,String urlSign){
		if(null!=webView){
			String strNoty=percent+ "|"+ title + "|" + urlSign;
			Logger.logDebug("ggg", "notify  "+  strNoty);
			String urlX="javascript:changedownstates('"+escapeJs(strNoty)+"');";
			if(!(webView instanceof WebView)) {
				webView.loadUrl(urlX);
			}else {
				WebviewInstrumentation.loadUrl(webView, urlX);
			}
			
		}
	}

	// escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (!networkAvailable) {
			loadContent();
		}
		DownloadManager.getInstance(context).setWebviewToShowActivity(WebviewToShowActivity.this);
		// The flag marks a share that finished while this screen was away; resetting it after the
		// callback keeps later resumes from repeating it.
		if (DownloadManager.getInstance(context).getActiveFlag()) {
			BackDataAfterShared();
			DownloadManager.getInstance(context).setActiveFlag(false);
		}
		
		// Calls the page's upugold function on every resume, including the first one right after
		// onCreate.
		if(!(webView instanceof WebView)) {
			webView.loadUrl("javascript:upugold();");
		}else {
			WebviewInstrumentation.loadUrl(webView, "javascript:upugold();");
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only closes the screen once there is no earlier
		// page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
			// Undoes the registration made in onResume.
			DownloadManager.getInstance(context)
							.clearWebviewToShowActivity();
			if(helper!=null){
				helper.unregister(TAG);
			}
	}

	/**
	 * Sends shareqnxcallback(ad_id, ucode, '1') to the page, e.g. ('12','u9','1'), then reports a
	 * habit chosen by title: 新闻 gives NewShare, 活动 gives ActiveShare, 攻略 gives StartyShare, any
	 * other title an empty string.
	 */
	public void BackDataAfterShared() {
		Logger.logDebug("test", "share success");
		if (webView != null) {
			String _jsUrl = "javascript:shareqnxcallback" + "('"
					+ escapeJs(spareMap.get("ad_id")) + "','" + escapeJs(spareMap.get("ucode")) + "','1');";
			if(!(webView instanceof WebView)) {
				webView.loadUrl(_jsUrl);
			}else {
				WebviewInstrumentation.loadUrl(webView, _jsUrl);
			}
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String userHabit="";
				if("新闻".equals(titleName)){
					userHabit="NewShare";
				}else if("活动".equals(titleName)){
					userHabit="ActiveShare";
				}else if("攻略".equals(titleName)){
					userHabit="StartyShare";
				}
				// Failures in the report are printed and dropped, so the share flow is not
				// interrupted.
				try{
					MarketApi.getInstance(context)
							.reportUserHabit(context, userHabit, "", "", "");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();

	}
	


	/**
	 * Hands every download link to whichever app handles ACTION_VIEW for that URI; startActivity
	 * throws if no app can.
	 */
	class DownloadStarter implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	public void initFragment() {

	}


	@Override
	public void shareAppDialog(Map<String, String> params) {
		// Kept so BackDataAfterShared can echo ad_id and ucode back to the page after the share
		// completes.
		spareMap = params;
		new ShareDialog(params, titleName);
	}

	@Override
	public void requestLogin() {
		PersonInfo personInfo = PreferenceHelper.getInstance(MyApp.getInstance()).loadUser(
				MyApp.getInstance());

		// Opens LoginActivity with request code 9999 only when no saved user exists or its user id
		// is null or empty.
		if (!(personInfo != null && personInfo.getUserId() != null && !""
				.equals(personInfo.getUserId()))) {
			Intent it = new Intent(this, LoginActivity.class);
			startActivityForResult(it, 9999);
		}
	}

}
