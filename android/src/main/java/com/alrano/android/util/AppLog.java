/*
 * Thin wrappers over android.util.Log, with one tag per call.
 */
package com.alrano.android.util;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log; a null message is logged as "null".
 */
public class AppLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void printStackTrace(String tag, Exception e) {
		// Passing the exception makes Log append its stack trace; getMessage may be null, hence
		// String.valueOf.
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}

}
