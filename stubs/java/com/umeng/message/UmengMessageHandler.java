// Stand-in for the Umeng push SDK's message handler base class; the app subclasses it.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.a.a_2;

public class UmengMessageHandler {
	public void dealWithCustomMessage(Context context, a_2 message) {
	}

	/** No default notification is built here. */
	public Notification getNotification(Context context, a_2 message) {
		return null;
	}
}
