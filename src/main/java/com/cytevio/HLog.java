/*
 * Gates every call on one static flag that starts off. Nothing reaches android's log until
 * enableLog(true) is called, and the flag is shared by every caller in the process.
 */
package com.cytevio;

import android.util.Log;

/**
 * Writes to android's log only while logging is enabled.
 */
public class HLog {
	private static boolean enabled = false;

	public static void enableLog(boolean enable) {
		enabled = enable;
	}

	public static void i(String tag, String message) {
		if (enabled) Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		if (enabled) Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		if (enabled) Log.e(tag, message);
	}
}
