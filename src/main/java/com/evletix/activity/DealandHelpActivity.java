/*
 * Shows a web page whose URL and title type come from the intent extras "showurl" and "showtype".
 * onCreate sets up a WebView with JavaScript and zoom, loads the page through the instrumentation
 * wrapper, and adds a 5-pixel horizontal progress bar to the container. The chrome client stores
 * each progress value in a field and sends a message to progressHandler, which shows and updates
 * the bar below 100 and hides it at 100.
 */
package com.evletix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.WebviewInstrumentation;
import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.util.ActivityStack;

@Instrumented
public class DealandHelpActivity extends Activity {
    private String showUrl;
    private WebView webView;
    private ProgressBar progressBar;
    private int progress = 0;
    private String tag = "DealandHelpActivity";
    private ActivityStack tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ActivityStack.getInstance(this);
        tracker.register(tag, this);
        setContentView(R.layout.webview_show_layout);
        // The launching intent must carry extras; getExtras returns null otherwise and the next
        // line would throw.
        Bundle mBundle = getIntent().getExtras();
        showUrl = mBundle.getString("showurl");
        String showtype = mBundle.getString("showtype");

        TextView titleView = (TextView) findViewById(R.id.title_search_titleTv);
        // "help" and "deal" map to string resources; any other value, null included, is shown as
        // the title as it is.
        if ("help".equals(showtype)) {
            titleView.setText(getString(R.string.help));
        } else if ("deal".equals(showtype)) {
            titleView.setText(getString(R.string.user_agreement));

        } else {
            titleView.setText(showtype);
        }

        webView = (WebView) findViewById(R.id.deal_url_webView);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The message carries only the what code; the handler reads this shared field when
                // it runs, so it shows the latest value.
                progress = newProgress;
                if (newProgress == 100) {
                    progressHandler.sendEmptyMessage(1);
                } else {
                    progressHandler.sendEmptyMessage(0);
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        // webView's declared type is WebView, so the test holds whenever the view was found, and
        // the page loads through WebviewInstrumentation.loadUrl.
        if (!(webView instanceof WebView)) {
            webView.loadUrl(showUrl);
        } else {
            WebviewInstrumentation.loadUrl(webView, showUrl);
        }
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.deal_scrollview);
        // 加载进度条
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 5);
        // Progress callbacks run later on the main thread, after onCreate returns, so the bar is
        // assigned before the handler first uses it.
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        rl.addView(progressBar, lp);

    }

    public void goback(View view) {
        DealandHelpActivity.this.finish();
    }

    public void gosearch(View view) {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    class DownloadStartListener implements DownloadListener {
        /**
         * onDownloadStart() 下载开始时回调
         */
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            /*
             * url：文件的url地址 userAgent： 文件的agent contentDisposition:文件描述
			 * mimetype:文件的mimetype contentLength：文件大小
			 */
            Uri uri = Uri.parse(url);
            // Hands the download URL to whichever app handles ACTION_VIEW for it, instead of
            // downloading inside the WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                case 0:
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                    break;

                // Sent only when progress reaches 100.
                case 1:
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics here uses the activity itself, not a context field.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
