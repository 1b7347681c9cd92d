// Stand-in for the Umeng push SDK's message handler base class; the app subclasses it.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
	public void dealWithCustomMessage(Context context, UMessage message) {
	}

	/** No default notification is built here. */
	public Notification getNotification(Context context, UMessage message) {
		return null;
	}
}
