/*
 * Offers static calls to fetch the friend list, send friend requests and open the friend-request
 * view. The two requests are forwarded to FriendshipService and their results come back through
 * the two listener interfaces. The view is opened by FriendRequestsViewer.
 */
package com.elmetia.open;

import com.elmetia.friends.FriendRequestsViewer;
import com.elmetia.friends.FriendshipService;

import java.util.ArrayList;

/**
 * Lanvotec 好友关系
 *
 */
public class KTFriendship {

	private static final String TAG = "KTFriendship";

	public static void friendList(OnGetFriendsListener listener) {
		FriendshipService.getFriends(listener);
	}

	public static void sendFriendRequests(int count, ArrayList<String> lanvotec_ids, OnAddFriendsListener listener) {
		// The id list is passed to FriendshipService as given.
		FriendshipService.addFriends(lanvotec_ids, listener);
	}

	public static void showFriendRequestsView() {
		FriendRequestsViewer.show();
	}

	public interface OnAddFriendsListener {
		void onAddFriendResult(boolean isSuccess, int failedKTID, KTError error);
	}

	public interface OnGetFriendsListener {
		void onGetFriendsResult(boolean isSuccess, ArrayList<KTUser> friendsArray, int totalFriendsCount, KTError error);
	}

}
