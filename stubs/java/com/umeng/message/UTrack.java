// Stand-in for the Umeng push SDK's UTrack: click tracking that reports nothing.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UTrack {
	private static UTrack instance;

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null) {
			instance = new UTrack();
		}
		return instance;
	}

	/**
	 * Does nothing, unlike Umeng's, which reports the click to its push service.
	 */
	public void trackMsgClick(UMessage message) {
	}
}
