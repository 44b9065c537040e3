/*
 * Writes tagged messages to the Android log, at debug or info level.
 */
package com.lanmetra.util;

import android.util.Log;

/**
 * The app's log output.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		// String.valueOf logs a null message as the text "null".
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
