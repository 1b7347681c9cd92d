// Stand-in for the Umeng push SDK's PushAgent: keeps the handlers the app gives it; no push service behind it.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

public class PushAgent {
	private static PushAgent instance;

	private boolean enabled;
	private UmengMessageHandler messageHandler;
	private UmengNotificationClickHandler notificationClickHandler;
	private final TagManager tagManager = new TagManager();

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
	}

	/** Turns push on. No service registers the device, so the callback is never called. */
	public void enable(IUmengRegisterCallback callback) {
		enabled = true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isRegistered() {
		return getRegistrationId().length() > 0;
	}

	public String getRegistrationId() {
		// Always empty here, so isRegistered is always false; Umeng returns the device token once
		// registered.
		return "";
	}

	public TagManager getTagManager() {
		return tagManager;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		messageHandler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		notificationClickHandler = handler;
	}

	public UmengNotificationClickHandler getNotificationClickHandler() {
		return notificationClickHandler;
	}
}
