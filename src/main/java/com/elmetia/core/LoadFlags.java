package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.PrefStore;

/**
 * The badges of the community window, one bit each: 1 new inbox messages, 4 friend requests,
 * 8 replies to the player, 16 likes, 64 notices, 128 strong notices, 512 unsent drafts, 1024 a
 * published video. They are kept in the preferences (kt_load_flags), and each change is posted as
 * "kt.newmsgstatus.changed" with the bit in arg1 and 1 (set) or 0 (cleared) in arg2.
 */
public class LoadFlags {

	private static int flags;
	private static boolean loaded;

	public static synchronized void set(int flag, boolean on) {
		load();
		int old = flags;
		flags = on ? (flags | flag) : (flags & ~flag);
		if (flags != old) {
			save();
			post(flag, on);
		}
	}

	public static void setFlag(int flag, boolean on) {
		set(flag, on);
	}

	public static synchronized boolean isFlagSet(int flag) {
		load();
		return (flags & flag) != 0;
	}

	public static boolean isSet(int flag) {
		return isFlagSet(flag);
	}

	public static boolean isEnabled(int flag) {
		return isFlagSet(flag);
	}

	/**
	 * The host's switch for notices (ElmeTia.setNotificationEnabled).
	 */
	public static void setNotificationEnabled(boolean enabled) {
		FeatureFlags.notificationEnabled = enabled;
	}

	/**
	 * Clears every badge, for example when the player changes.
	 */
	public static synchronized void reset() {
		load();
		int old = flags;
		flags = 0;
		save();
		postBits(old, false);
	}

	/**
	 * The badges now match the server: each set bit is posted again so open pages refresh.
	 */
	public static synchronized void markSynced() {
		load();
		save();
		postBits(flags, true);
	}

	/**
	 * Reads the badges saved in the preferences again and posts the bits that changed.
	 */
	public static synchronized void reloadFlags() {
		int old = flags;
		if (loaded) {
			flags = PrefStore.getPreferences(SdkCore.getAppContext()).getInt("kt_load_flags", 0);
		} else {
			load();
		}
		postBits(old & ~flags, false);
		postBits(flags & ~old, true);
	}

	/**
	 * Reads the saved badges once there is a context; bits set before that are kept too.
	 */
	private static void load() {
		if (!loaded) {
			Context context = SdkCore.getAppContext();
			if (context != null) {
				flags |= PrefStore.getPreferences(context).getInt("kt_load_flags", 0);
				loaded = true;
			}
		}
	}

	private static void save() {
		Context context = SdkCore.getAppContext();
		if (context != null) {
			SharedPreferences.Editor editor = PrefStore.getEditor(context);
			editor.putInt("kt_load_flags", flags);
			PrefStore.commit(editor);
		}
	}

	private static void postBits(int bits, boolean on) {
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((bits & bit) != 0) {
				post(bit, on);
			}
		}
	}

	private static void post(int flag, boolean on) {
		NotificationEvent event = new NotificationEvent("kt.newmsgstatus.changed");
		event.arg1 = flag;
		event.arg2 = on ? 1 : 0;
		NotificationCenter.postNotification(event);
	}
}
