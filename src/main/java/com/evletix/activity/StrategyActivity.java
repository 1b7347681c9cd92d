/*
 * Shows a guide web page whose address and title come from the launching intent, and lets static
 * callers push text into that page through a JavaScript function. onCreate reads the showurl,
 * titlename and softItem extras, binds the views and calls initFragment. initFragment posts a
 * network check to MyApp.mainHandler: with no network it shows the fail layout and a toast,
 * otherwise loadPage configures the WebView and loads the URL. The WebView sits in a static field
 * so showSoftText can reach it without an instance; with frist true it installs a client that
 * reruns changetext after every finished page, and it also runs the script once right away.
 */
package com.evletix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.WebviewInstrumentation;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.model.SoftItem;
import com.evletix.util.ActivityStack;
import com.evletix.util.AppUtils;
import com.evletix.util.Logger;
import com.evletix.util.NetworkUtil;

@SuppressLint("JavascriptInterface")
@Instrumented
public class StrategyActivity extends BaseSoftActivity {
    private static final int DEFAULT_FLAG = 1;
    private TextView titleText;
    private RelativeLayout loadingLayout;
    private RelativeLayout failLayout;
    private RelativeLayout successLayout;
    Context activityContext;
    String url;
    String title;
    /**
     * Static so that showSoftText can reach it; each onCreate overwrites it with the newest
     * activity's WebView.
     */
    static WebView webView;
    ProgressBar progressBar;
    SoftItem softItem;
    private ActivityStack listenerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = StrategyActivity.this;
        listenerManager = ActivityStack.getInstance(activityContext);
        listenerManager.register("StrategyActivity", StrategyActivity.this);
        // getExtras() must be non-null, so the launching intent has to carry extras; a missing
        // showurl or titlename arrives here as null.
        url = getIntent().getExtras().getString("showurl");
        softItem = getIntent().getParcelableExtra("softItem");
        title = getIntent().getExtras().getString("titlename");
        setContentView(R.layout.strategy_layout);
        titleText = (TextView) findViewById(R.id.title_search_titleTv);
        titleText.setText(title);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadinglay);
        failLayout = (RelativeLayout) findViewById(R.id.faillay);
        successLayout = (RelativeLayout) findViewById(R.id.successlay);
        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        webView = (WebView) findViewById(R.id.deal_url_webView);
        initFragment();
    }
    @Override
    public void initFragment() {
        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        // The thread does no work of its own; it only posts a Runnable to MyApp.mainHandler, and
        // the network check and view changes run on that handler's looper.
        new Thread() {
            public void run() {
                MyApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);   
                        if(!NetworkUtil.isNetworkAvailable(activityContext))
                        {
                            failLayout.setVisibility(View.VISIBLE);
                            AppUtils.showToast(activityContext,"暂无网络,无法查看攻略");
                            return;
                        }else{
                            // The page is loaded only after the network check passes; the success
                            // layout is shown first so the WebView is visible while it loads.
                            successLayout.setVisibility(View.VISIBLE);
                            loadPage(url);
                        }
                    }
                });

            }
        }.start();
    }
    
    /**
     * Any download link in the page is handed to the system as an ACTION_VIEW intent on its URL
     * instead of being downloaded inside the WebView.
     */
    class ExternalDownloadListener implements DownloadListener {
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
        }
    }

    /**
     * 显示网页
     */
    public void loadPage(String url) {
        webView.setHorizontalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        webView.setDownloadListener(new ExternalDownloadListener());
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        // JavaScript must stay enabled for the javascript:changetext calls made by showSoftText to
        // run.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true); // 显示放大缩小 controler
        WebView pageView = webView;
        if (!(pageView instanceof WebView)) {
            pageView.loadUrl(url);
        } else {
            WebviewInstrumentation.loadUrl(pageView, url);
        }
        // The chrome client is attached after the load has started. The bar is hidden when the
        // reported progress reaches 100, and nothing here makes it visible again.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress * 100);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
     
    /**
     * Does nothing when no WebView has been created yet or when frist is false. The client set
     * here replaces any client set by an earlier call.
     */
    public static void showSoftText(boolean frist, final String softId,
            final String text) {
        Logger.logDebug("opennews", "--------softId:" + softId);
        if (webView != null)
            if (frist) {
                webView.setWebViewClient(new WebViewClient() {
                    // Each link followed inside the page is loaded in the same WebView, and
                    // returning true stops the WebView from handling the link itself.
                    public boolean shouldOverrideUrlLoading(WebView view,
                            String url) {
                        if (!(view instanceof WebView)) {
                            view.loadUrl(url);
                        } else {
                            WebviewInstrumentation.loadUrl(view, url);
                        }
                        return true;
                    }
                    
                    // Re-sends changetext after every finished page so the text is applied again
                    // after navigation. It uses the static webView rather than the view argument.
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);   
                        Logger.logDebug("opennews", "--------softId:" + softId);
                        WebView webviewtx = webView;
                        String weburl = "javascript:changetext" + "('" + escapeJs(softId) + "','"
                                + escapeJs(text) + "');";
						if (!(webviewtx instanceof WebView))
						{
							webviewtx.loadUrl(weburl);
						}else
						{
							WebviewInstrumentation.loadUrl(webviewtx,weburl );
						}
                    }
                    
                    public void onReceivedSslError(WebView view,
                            SslErrorHandler handler, SslError error) {
                        // Any SSL error cancels the load, so a page with a certificate problem is
                        // not shown.
                        handler.cancel();
                    }
                });
                // The script is also sent at once, without waiting for the next onPageFinished.
                WebView scriptView = webView;
                String script = "javascript:changetext" + "('" + escapeJs(softId) + "','"
                        + escapeJs(text) + "');";
                if (!(scriptView instanceof WebView)) {
                    scriptView.loadUrl(script);
                } else {
                    WebviewInstrumentation.loadUrl(scriptView, script);
                }
            }
        
    }
    @Override
    protected void onResume() {  
        super.onResume();
    }
}
