/*
 * Wraps SharedPreferences, using the private file PREFS_NAME unless a file name is passed. Every
 * put, remove and putValue goes through commit, so each write is finished on disk before the call
 * returns. The other getters and editors are aliases of getPrefs and getEditor.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
	private static final String PREFS_NAME = "elmetia_prefs";

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPreferences(Context context) {
		return getPrefs(context);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPrefs(context).edit();
	}

	public static SharedPreferences.Editor edit(Context context) {
		return getEditor(context);
	}

	public static void commit(SharedPreferences.Editor editor) {
		// commit writes synchronously on the calling thread; its boolean result is discarded, so a
		// failed write goes unnoticed.
		editor.commit();
	}

	public static void commitEditor(SharedPreferences.Editor editor) {
		commit(editor);
	}

	public static void apply(SharedPreferences.Editor editor) {
		// apply writes to disk in the background and returns at once.
		editor.apply();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		commit(getEditor(context).putBoolean(key, value));
	}

	public static void putString(Context context, String key, String value) {
		commit(getEditor(context).putString(key, value));
	}

	public static void remove(Context context, String key) {
		commit(getEditor(context).remove(key));
	}

	/**
	 * name is the preferences file; null means the default one.
	 */
	public static String getString(Context context, String name, String key, String defValue) {
		return getPrefs(context, name).getString(key, defValue);
	}

	/**
	 * name is the preferences file; null means the default one.
	 */
	public static void putValue(Context context, String name, String key, String value) {
		commit(getPrefs(context, name).edit().putString(key, value));
	}

	private static SharedPreferences getPrefs(Context context, String name) {
		// A null name maps to PREFS_NAME, so getString(context, null, ...) reads the same file as
		// getPrefs(context).
		return context.getSharedPreferences(name == null ? PREFS_NAME : name, Context.MODE_PRIVATE);
	}
}
