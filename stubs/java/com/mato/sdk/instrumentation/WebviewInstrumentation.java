// Stand-in for the Mato SDK's WebView instrumentation: each call passes straight through to the WebView.
package com.mato.sdk.instrumentation;

import android.webkit.WebView;

public class WebviewInstrumentation {
	public static void loadUrl(WebView webView, String url) {
		webView.loadUrl(url);
	}

	public static void loadDataWithBaseURL(WebView webView, String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
