package com.evletix.model;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity from the given context.
 */
public class ActivityStarter {

	public static void startActivity(Context context, Intent intent) {
		context.startActivity(intent);
	}

	/**
	 * This is another name for startActivity.
	 */
	public static void start(Context context, Intent intent) {
		startActivity(context, intent);
	}
}
