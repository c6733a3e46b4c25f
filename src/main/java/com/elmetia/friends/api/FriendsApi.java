package com.elmetia.friends.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.ContactInfo;
import com.elmetia.model.FeedItem;
import com.elmetia.model.FriendStatus;
import com.elmetia.model.Friendship;
import com.elmetia.model.Game;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetManager;
import com.elmetia.pagination.FriendsActionPagination;

/**
 * The friends requests to the community server, one method per path:
 * <pre>
 * friends/list               the friends of a player (user_id)                       Paginator "users" of UserModel
 * friends/delete             end the friendship with user_id                          success only
 * friends/status             how user_id stands to target_user_id                    FriendStatus
 * friends/games              the games user_id plays                                  Paginator "games" of Game
 * friends/updates            the friends' latest actions (start, count)               FriendsActionPagination "actions" of FeedItem
 * friends/recommended        players the server suggests (count, cursor, time)        Paginator "users" of UserModel
 * friends/search             players by keyword (keyword, offset, count, time)        Paginator "users" of UserModel
 * friends/contacts/match     players behind phone numbers (phone_numbers)             Paginator "contacts" of ContactInfo
 * friends/requests/list      requests sent to the player (offset, count, cursor)      Paginator "requests" of FriendStatus
 * friends/requests/send      ask user_ids (comma separated) to be friends             success only
 * friends/requests/accept    accept the request of user_id                            Friendship
 * friends/requests/delete    turn down the request of user_id                         success only
 * friends/requests/clear     turn down every request                                  success only
 * </pre>
 * Methods that return an int dispatch the request and return its tag; methods that return the
 * request leave dispatching to the page (BasePage.sendRequest), which cancels it on destroy.
 */
public class FriendsApi {

	/**
	 * The friends of userId, or of the logged-in player when userId is null.
	 */
	public static KTNetRequest listFriends(String userId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/list"), true, adapter);
		if (userId == null && LoginManager.isLoggedIn()) {
			userId = LoginManager.getCurrentUser().userId;
		}
		request.addParameter("user_id", userId);
		request.setSuccessObject(new Paginator<UserModel>("users", UserModel.class));
		return request;
	}

	/**
	 * Ends the logged-in player's friendship with userId.
	 */
	public static int deleteFriend(String userId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/delete"), true, adapter);
		request.addParameter("user_id", userId);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}

	/**
	 * How userId stands to targetUserId: 0 none, 1 friends, 2 invited, 3 the same player.
	 */
	public static int fetchFriendStatus(String userId, String targetUserId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/status"), true, adapter);
		request.addParameter("user_id", userId);
		request.addParameter("target_user_id", targetUserId);
		request.setSuccessObject(new FriendStatus());
		return NetManager.dispatch(request);
	}

	/**
	 * The games userId plays, with the given cache options.
	 */
	public static int fetchGames(NetManager.RequestOptions options, String userId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/games"), options, false, adapter);
		request.addParameter("user_id", userId);
		request.setSuccessObject(new Paginator<Game>("games", Game.class));
		return NetManager.dispatch(request);
	}

	/**
	 * count actions of the player's friends from index start.
	 */
	public static KTNetRequest getFriendUpdates(int start, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/updates"), true, adapter);
		request.addParameter("start", start);
		request.addParameter("count", count);
		request.setSuccessObject(new FriendsActionPagination("actions", FeedItem.class));
		return request;
	}

	/**
	 * Players the server suggests as friends; cursor and time may be null.
	 */
	public static KTNetRequest getRecommendedPlayers(String count, String cursor, String time, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/recommended"), true, adapter);
		request.addParameter("count", count);
		request.addParameter("cursor", cursor);
		request.addParameter("time", time);
		request.setSuccessObject(new Paginator<UserModel>("users", UserModel.class));
		return request;
	}

	/**
	 * Players whose nickname or username holds keyword.
	 */
	public static KTNetRequest searchPlayers(String keyword, String offset, String count, String time, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/search"), true, adapter);
		request.addParameter("keyword", keyword);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		request.addParameter("time", time);
		request.setSuccessObject(new Paginator<UserModel>("users", UserModel.class));
		return request;
	}

	/**
	 * The players behind the given phone numbers (comma separated; null asks for none).
	 */
	public static int matchContacts(String phoneNumbers, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/contacts/match"), true, adapter);
		request.addParameter("phone_numbers", phoneNumbers);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		request.setSuccessObject(new Paginator<ContactInfo>("contacts", ContactInfo.class));
		return NetManager.dispatch(request);
	}

	/**
	 * The friend requests sent to the player: count of them from offset, cursor 0 for the newest.
	 */
	public static KTNetRequest listFriendRequests(int offset, int count, long cursor, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/requests/list"), true, adapter);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		request.addParameter("cursor", cursor);
		request.setSuccessObject(new Paginator<FriendStatus>("requests", FriendStatus.class));
		return request;
	}

	/**
	 * Asks each of userIds (comma separated) to be the player's friend.
	 */
	public static int sendFriendRequests(String userIds, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/requests/send"), true, adapter);
		request.addParameter("user_ids", userIds);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}

	/**
	 * Accepts the request userId sent; the answer is the new Friendship.
	 */
	public static KTNetRequest acceptFriendRequest(String userId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/requests/accept"), true, adapter);
		request.addParameter("user_id", userId);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		request.setSuccessObject(new Friendship());
		return request;
	}

	/**
	 * Turns down the request userId sent.
	 */
	public static KTNetRequest deleteFriendRequest(String userId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/requests/delete"), true, adapter);
		request.addParameter("user_id", userId);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return request;
	}

	/**
	 * Turns down every request sent to the player.
	 */
	public static int clearFriendRequests(KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("friends/requests/clear"), true, adapter);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}
}
