/*
 * Builds and dispatches the leaderboard HTTP requests. Each method resolves an endpoint path with
 * ApiUrls, creates a request through NetManager with the caller's adapter, adds its parameters and
 * hands it to NetManager.dispatch, returning the int that gives. All of them set a
 * FriendLeaderboardPagination over "leaderboards" as the success object, which is what
 * LeaderboardApi's adapters cast the result to. Paging uses cursor/count in most methods and
 * pageindex/pagesize in the deprecated pagers.
 */
package com.elmetia.leaderboard.request;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.ApiUrls;
import com.elmetia.pagination.FriendLeaderboardPagination;
import com.elmetia.model.LeaderboardResult;
import com.elmetia.net.NetManager;

public class LeaderboardRequests {
	/**
	 * 获取游戏排行榜
	 * @param userId 用户id，可为空
	 * @param leaderboardId 排行榜id
	 * @param type 类型，可为空
	 */
	public static int listUsers(String userId, String leaderboardId, String type, int cursor, int count, KTNetRequestAdapter adapter) {
		// The optional userId and type are added only when non-null; cursor and count are sent as
		// strings.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("leaderboard/users/list"), false, adapter);
		if (userId != null) {
			request.addParameter("user_id", userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		if(type != null) {
			request.addParameter("type", type);
		}
		request.addParameter("cursor", cursor + "");
		request.addParameter("count", count + "");
		
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", LeaderboardResult.class));
		return NetManager.dispatch(request);
	}
	
	/**
	 * 获取好友最近的排行榜
	 * @param leaderboardId 排行榜id
	 * @param cursor 页索引
	 * @param count 每页数量
	 */
	public static int listFriendsLast(String leaderboardId, int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("leaderboard/friends/list/last"), true, adapter);
		
		// user_id comes from the logged-in player here, not from an argument, and is left out when
		// logged out.
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", LeaderboardResult.class));
		return NetManager.dispatch(request);
	}
	
	/**
	 * 获取用户最近的排行榜
	 * @param userId 用户id
	 * @param leaderboardId 排行榜id
	 * @param cursor 页索引
	 * @param count 每页数量
	 */
	@Deprecated
	public static int listUsersLast(String userId, String leaderboardId, int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("leaderboard/users/list/last"), false, adapter);
		request.addParameter("user_id", userId);
		request.addParameter("leaderboard_id", leaderboardId);
		// listUsersByCursor uses this same endpoint but sends cursor and count instead of
		// pageindex and pagesize.
		request.addParameter("pageindex", cursor);
		request.addParameter("pagesize", count);

		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", LeaderboardResult.class));
		return NetManager.dispatch(request);
	}
	
	/**
	 * 获取用户排行榜
	 * @param leaderboardId 排行榜id
	 * @param cursor 页索引
	 * @param count 每页数量
	 */
	public static int listUsersByCursor(String leaderboardId, int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("leaderboard/users/list/last"), false, adapter);
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", LeaderboardResult.class));
		return NetManager.dispatch(request);
	}
	
	/**
	 * 获取好友排行榜
	 * @param leaderboardId 排行榜id
	 * @param type 类型，可为空
	 * @param cursor 页索引
	 * @param count 每页数量
	 */
	public static int listFriends(String leaderboardId, String type, String cursor, String count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("leaderboard/friends/list"), true, adapter);
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		if(type != null) {
			request.addParameter("type", type);
		}
		// cursor and count already arrive as strings from the caller.
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);

		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", LeaderboardResult.class));
		return NetManager.dispatch(request);
	}
	
	/**
	 * 获取游戏排行榜
	 * @param leaderboardId 排行榜id
	 * @param type 类型，可为空
	 * @param cursor 页索引
	 * @param count 每页数量
	 */
	@Deprecated
	public static int listUsersPaged(String leaderboardId, String type, String cursor, String count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("leaderboard/users/list"), false, adapter);
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboardId);
		if(type != null) {
			request.addParameter("type", type);
		}
		// Same path as listUsers, but paged with pageindex and pagesize.
		request.addParameter("pageindex", cursor);
		request.addParameter("pagesize", count);

		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", LeaderboardResult.class));
		return NetManager.dispatch(request);
	}
	
	/**
	 * 提交排行榜得分
	 * @param leaderboardId 排行榜id
	 * @param scores 得分
	 * @param scoreTag 得分标签
	 */
	public static int submitScore(String leaderboardId, String scores, String scoreTag, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("leaderboard/score/submit"), true, adapter);
		request.addParameter("leaderboard_id", leaderboardId);
		// scores is the decimal string built by the caller from a long.
		request.addParameter("scores", scores);
		request.addParameter("score_tag", scoreTag);
		
		request.setHttpMethod(1);
		request.setSuccessObject(new FriendLeaderboardPagination("leaderboards", LeaderboardResult.class));
		return NetManager.dispatch(request);
	}
}
