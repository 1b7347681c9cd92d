/*
 * Keeps one process-wide map from string keys to activities so that a set of screens can be closed
 * together. getInstance creates the single instance on first call. register keeps the first
 * activity stored under a key and ignores later ones with that key. finishAll calls finish on each
 * stored activity and then empties the map.
 */
package com.evletix.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ActivityStack {

	private static ActivityStack instance;
	public Map<String, Activity> activities;

	private ActivityStack() {
		activities = new HashMap<String, Activity>();
	}

	public static synchronized ActivityStack getInstance(Context context) {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void register(String key, Activity value) {
		if (!activities.containsKey(key)) {
			activities.put(key, value);
		}
	}

	public void unregister(String key) {
		if (activities.containsKey(key)) {
			activities.remove(key);
		}
	}

	public void clear() {
		activities.clear();
	}

	public void finishAll() {
		for (Activity activity : activities.values()) {
			Logger.logDebug("activity:" + activity.getClass().getName());
			activity.finish();
			Logger.logDebug("activity:" + "..............close..................");
		}

		activities.clear();
	}

	public boolean isRegistered(String key) {
		return activities.containsKey(key);
	}
}
