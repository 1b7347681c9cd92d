/*
 * Tells whether the device has a connected network and of what kind. Each public method asks
 * ConnectivityManager for the active network afresh. isConnected, isNetworkConnected and
 * getNetType are aliases that delegate to isNetworkAvailable or getNetworkType.
 */
package com.evletix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evletix.application.MyApp;

/**
 * Network state, read from ConnectivityManager.
 */
public class NetworkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service yields null, which every caller here treats as no
		// network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/** True when a network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only a connected Wi-Fi network counts; a connected mobile network gives false.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The connected network's type name ("WIFI", "MOBILE", ...), or "" without a network. */
	public static String getNetworkType() {
		// Takes the application context from MyApp, so callers need no Context.
		NetworkInfo info = activeNetwork(MyApp.getInstance());
		return info != null && info.isConnected() ? info.getTypeName() : "";
	}

	public static String getNetType() {
		return getNetworkType();
	}
}
