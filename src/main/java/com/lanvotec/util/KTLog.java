/*
 * Static logging front end over android.util.Log that routes every call by level through
 * dispatchLog. Verbose and debug output is written only after setLogOn(true), since logOn starts
 * false and is shared by all callers; info, warn and error output is always written. The warn and
 * error methods turn a null message into an empty string before dispatch.
 */
package com.lanvotec.util;

import android.util.Log;

public class KTLog {
	public static final boolean DEBUG_ON = true;
	private static boolean logOn = false;

	public static void setLogOn(boolean logOn) {
		KTLog.logOn = logOn;
	}

	public static void v(String tag, String content) {
		dispatchLog(tag, Log.VERBOSE, content);
	}

	public static void d(String tag, String content) {
		dispatchLog(tag, Log.DEBUG, content);
	}

	public static void d(String tag, String content, Exception ex) {
		dispatchLog(tag, Log.DEBUG, content, ex);
	}

	public static void i(String tag, String content) {
		dispatchLog(tag, Log.INFO, content);
	}

	public static void w(String tag, String content) {
		if (content == null) content = "";
		dispatchLog(tag, Log.WARN, content);
	}

	public static void w(String tag, String content, Exception ex) {
		if (content == null) content = "";
		dispatchLog(tag, Log.WARN, content, ex);
	}

	public static void e(String tag, String content) {
		if (content == null) content = "";
		dispatchLog(tag, Log.ERROR, content);
	}

	public static void e(String tag, String content, Exception ex) {
		if (content == null) content = "";
		dispatchLog(tag, Log.ERROR, content, ex);
	}

	public static boolean isLogOn() {
		return logOn;
	}

	/**
	 * 将不同类型的Log发送到不同分类的输出
	 *
	 * @param tag   应为标签名，可用来搜索
	 * @param level Log级别
	 * @param msg   将输出的信息
	 */
	private static void dispatchLog(String tag, int level, String msg) {
		// A level outside VERBOSE to ERROR falls through to default and logs nothing.
		switch (level) {
			case Log.VERBOSE:
				// Gated by logOn, so with logging off these calls cost only the switch.
				if (KTLog.logOn) Log.v(tag, msg);
				break;
			case Log.DEBUG:
				if (KTLog.logOn) Log.d(tag, msg);
				break;
			case Log.INFO:
				Log.i(tag, msg);
				break;
			case Log.WARN:
				Log.w(tag, msg);
				break;
			case Log.ERROR:
				Log.e(tag, msg);
				break;
			default:
				break;
		}
	}

	/**
	 * Same routing as the method above, but passes the exception along so its stack trace is
	 * logged too.
	 */
	private static void dispatchLog(String tag, int level, String msg, Exception ex) {
		switch (level) {
			case Log.VERBOSE:
				if (KTLog.logOn) Log.v(tag, msg, ex);
				break;
			case Log.DEBUG:
				if (KTLog.logOn) Log.d(tag, msg, ex);
				break;
			case Log.INFO:
				Log.i(tag, msg, ex);
				break;
			case Log.WARN:
				Log.w(tag, msg, ex);
				break;
			case Log.ERROR:
				Log.e(tag, msg, ex);
				break;
			default:
				break;
		}
	}
}
