package com.elmetia.friends;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.friends.api.FriendsApi;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The friends calls the game makes (KTFriendship): the logged-in player's friends, friend requests
 * to players by id, and a Handler told when the friend list changes. The calls fail with an
 * unsupported error while friends are switched off and with an unauthorized error while logged
 * out.
 */
public class FriendshipService {
	private static Handler friendsChangedHandler;
	private static Observer friendsObserver;

	/**
	 * The listener gets the friends as KTUsers and the server's total.
	 */
	public static void getFriends(final KTFriendship.OnGetFriendsListener listener) {
		KTError error = checkAvailable();
		if (error != null) {
			if (listener != null) {
				listener.onGetFriendsResult(false, null, 0, error);
			}
			return;
		}
		NetManager.dispatch(FriendsApi.listFriends(null, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failObj) {
				if (listener == null) {
					return;
				}
				if (success) {
					Paginator page = (Paginator) successObj;
					ArrayList<KTUser> friends = new ArrayList<KTUser>();
					ArrayList<JsonModel> items = page.getItems();
					if (items != null) {
						for (JsonModel item : items) {
							friends.add(((UserModel) item).toUser());
						}
					}
					listener.onGetFriendsResult(true, friends, page.getTotal(), null);
				} else {
					listener.onGetFriendsResult(false, null, 0, (KTError) failObj);
				}
			}
		}));
	}

	/**
	 * Sends one request to all the ids. The server answers for them together, so a failure
	 * reports failedKTID 0.
	 */
	public static void addFriends(ArrayList<String> ids, final KTFriendship.OnAddFriendsListener listener) {
		KTError error = checkAvailable();
		if (error != null) {
			if (listener != null) {
				listener.onAddFriendResult(false, 0, error);
			}
			return;
		}
		FriendsApi.sendFriendRequests(TextUtils.join(",", ids), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failObj) {
				if (listener != null) {
					listener.onAddFriendResult(success, 0, success ? null : (KTError) failObj);
				}
			}
		});
	}

	/**
	 * The handler gets an empty message 0 whenever a friend request is accepted ("kt.friend.accepted")
	 * or a friend is deleted ("kt.friend.delete"); null stops the messages.
	 */
	public static synchronized void setFriendsChangedHandler(Handler handler) {
		friendsChangedHandler = handler;
		if (friendsObserver == null) {
			friendsObserver = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					if (data instanceof NotificationEvent) {
						NotificationEvent event = (NotificationEvent) data;
						Handler target = friendsChangedHandler;
						if (target != null && (event.matchesName("kt.friend.accepted") || event.matchesName("kt.friend.delete"))) {
							target.sendEmptyMessage(0);
						}
					}
				}
			};
			NotificationCenter.addObserver(friendsObserver, "kt.friend.accepted");
			NotificationCenter.addObserver(friendsObserver, "kt.friend.delete");
		}
	}

	private static KTError checkAvailable() {
		if (!FeatureFlags.friendsEnabled) {
			return CommonUtils.createUnsupportedError();
		}
		if (!LoginManager.isLoggedIn()) {
			return LoginManager.unauthorizedError();
		}
		return null;
	}
}
