// Stand-in for the Umeng analytics agent (obfuscated name kept as the app calls it): records and sends nothing.
package com.umeng.a;

import android.content.Context;

public class c {
	/** Page paused. */
	public static void a(Context context) {
	}

	/** Page resumed. */
	public static void b(Context context) {
	}

	/** Event with the given id. */
	public static void b(Context context, String eventId) {
	}

	/** Process about to be killed. */
	public static void e(Context context) {
	}
}
