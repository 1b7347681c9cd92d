// Stand-in for the Mato SDK's HTTP instrumentation: each call passes straight through to the wrapped one.
package com.mato.sdk.instrumentation;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpInstrumentation {
	public static URLConnection openConnection(URL url) throws IOException {
		return url.openConnection();
	}

	public static HttpResponse execute(HttpClient client, HttpGet request) throws IOException {
		return client.execute(request);
	}

	public static Object getContent(URL url) throws IOException {
		return url.getContent();
	}
}
