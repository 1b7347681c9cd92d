// Stand-in for the Mato SDK's network proxy: no proxy behind it, so starting it does nothing.
package com.mato.sdk.proxy;

import android.content.Context;

public class Proxy {
	public static void start(Context context) {
	}

	public static void supportWebview(Context context) {
	}
}
