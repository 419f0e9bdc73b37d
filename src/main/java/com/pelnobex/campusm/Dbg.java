/*
 * Each static method reads the shared cmApp.DEBUG flag at call time, so changing the flag at run
 * time turns logging on or off for every caller.
 */
package com.pelnobex.campusm;

import android.util.Log;

/**
 * Debug logging over android.util.Log, silent unless cmApp.DEBUG is set.
 */
public class Dbg {

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		if (cmApp.DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (cmApp.DEBUG) Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (cmApp.DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (cmApp.DEBUG) Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (cmApp.DEBUG) Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (cmApp.DEBUG) Log.w(tag, String.valueOf(msg), tr);
	}
}
