package com.evletix.util;

/**
 * <p>
 * Logging utility class.
 * </p>
 * 
 */
public class Logger {
	/**
	 * Every method returns at once while this is false, so no log output is produced at all.
	 */
	private static final boolean DEBUG_ENABLED = false;

	// ERROR

	/**
	 * Logs error messages.
	 * 
	 * @param message
	 */
	public static void logError(String message) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.e("ERROR", message);
	}

	public static void logError(String tag, String message) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.e(tag, message);
	}

	/**
	 * Logs error messages.
	 * 
	 * @param tag
	 * @param message
	 * @param throwable
	 */
	public static void logError(String tag, String message, Throwable throwable) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.e(tag, message + ":", throwable);
	}

	// DEBUG

	/**
	 * Logs debug messages.
	 * 
	 * @param message
	 */
	public static void logDebug(String message) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.d("DEBUG", message);

	}

	/**
	 * Logs debug messages.
	 * 
	 * @param message
	 */
	public static void logDebug(String tag, String message) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.d(tag, message);
	}

	/**
	 * Logs debug messages.
	 * 
	 * @param tag
	 * @param message
	 * @param throwable
	 */
	public static void logDebug(String tag, String message, Throwable throwable) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.d(tag, message, throwable);

	}

	// INFO

	/**
	 * Logs information messages.
	 * 
	 * @param message
	 */
	public static void logInfo(String message) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.i("INFO", message);

	}

	/**
	 * Logs information messages.
	 * 
	 * @param tag
	 * @param message
	 */
	public static void logInfo(String tag, String message) {
		if (DEBUG_ENABLED == false)
			return;

		android.util.Log.i(tag, message);
	}
}
