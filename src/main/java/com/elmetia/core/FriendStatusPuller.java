package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.PrefStore;
import com.elmetia.account2.LoginManager;

/**
 * Keeps, per player, whether the friend-request status still has to be queried from the server
 * for the friends badge: true while requests may be unseen, false once the player has looked at
 * the request list. The state is saved in the preferences under "kt_friend_query_state" followed
 * by the player's id; nothing is saved while logged out.
 */
public class FriendStatusPuller {
	private static FriendStatusPuller instance;

	public static synchronized FriendStatusPuller getInstance() {
		if (instance == null) {
			instance = new FriendStatusPuller();
		}
		return instance;
	}

	public void saveQueryState(boolean query) {
		Context context = SdkCore.getAppContext();
		if (context == null || !LoginManager.isLoggedIn()) {
			return;
		}
		PrefStore.putBoolean(context, "kt_friend_query_state" + LoginManager.getCurrentUser().userId, query);
	}
}
