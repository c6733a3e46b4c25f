package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotec.util.PrefStore;

/**
 * Process-wide values shared by pages: how topic lists are shown, the soft keyboard's height, the
 * chosen video quality and the server session key. The first three are kept in the preferences by
 * the pages that change them, and read back here when the class is first used.
 */
public class KTSharedProps {

	/** Topic lists show each topic in full. */
	public static final int MODE_FULL_TEXT = 0;

	/** Topic lists show a one-line summary of each topic. */
	public static final int MODE_SUMMARY = 1;

	/**
	 * How topic lists are shown, MODE_FULL_TEXT or MODE_SUMMARY (pref kt_community_read_model).
	 */
	public static int readMode = MODE_FULL_TEXT;

	/**
	 * Height in pixels of the soft keyboard last seen, 0 until known (pref keyboardHight).
	 */
	public static int keyboardHeight;

	/**
	 * Index of the video quality last chosen in the player (pref video_urls_selectedIndex).
	 */
	public static int selectedUrlIndex;

	/**
	 * The server's session key ("s_s" of the base info), sent with every request.
	 */
	public static String sessionKey;

	static {
		Context context = SdkCore.getAppContext();
		if (context != null) {
			SharedPreferences pref = PrefStore.getPreferences(context);
			readMode = pref.getInt("kt_community_read_model", MODE_FULL_TEXT);
			keyboardHeight = pref.getInt("keyboardHight", 0);
			selectedUrlIndex = pref.getInt("video_urls_selectedIndex", 0);
		}
	}
}
