/*
 * Fetches friend and global leaderboards, for the current and the previous period, and submits
 * scores. Each call forwards to one LeaderboardApi method. Boards are paged by startIndex and
 * count, and each result arrives as a KTLeaderboardPaginator in the listener. Friend boards answer
 * through OnGetFriendsLeaderboardListener; global boards answer through OnGetLeaderboardListener.
 */
package com.elmetia.open;

import com.elmetia.leaderboard.LeaderboardApi;

/**
 * Lanvotec 排行榜
 *
 */
public class KTLeaderboard {

	private static final String TAG = "KTLeaderboar";

	/**
	 * 获取好友榜
	 *
	 * @param leaderboardId
	 *            排行榜id
	 * @param startIndex
	 *            起始位置
	 * @param count
	 *            返回数据个数
	 */
	public static void friendsLeaderboard(String leaderboardId, int startIndex, int count,
			OnGetFriendsLeaderboardListener listener) {
		// startIndex and count pass through unchecked, so their range is whatever LeaderboardApi
		// accepts.
		LeaderboardApi.getFriendsLeaderboardPage(leaderboardId, startIndex, count, listener);
	}

	/**
	 * 获取上一期好友榜
	 *
	 * @param leaderboardId
	 *            排行榜id
	 * @param startIndex
	 *            起始位置
	 * @param count
	 *            返回数据个数
	 */
	public static void lastFriendLeaderboard(String leaderboardId, int startIndex, int count, OnGetFriendsLeaderboardListener listener) {
		LeaderboardApi.getFriendsLeaderboard(leaderboardId, startIndex, count, listener);
	}

	public static void globalLeaderboard(String leaderboardId, int startIndex, int count, OnGetLeaderboardListener listener) {
		LeaderboardApi.getLeaderboard(leaderboardId, startIndex, count, listener);
	}

	public static void lastGlobalLeaderboard(String leaderboardId, int startIndex, int count, OnGetLeaderboardListener listener) {
		LeaderboardApi.getLeaderboardPage(leaderboardId, startIndex, count, listener);
	}

	@Deprecated
	public static void gameLeaderboard(String leaderboardId, int startIndex, int count, OnGetGameLeaderboardListener listener) {
		// Deprecated game-board query. It keeps its own listener type, whose callback has the same
		// arguments as the global one.
		LeaderboardApi.getGameLeaderboardPage(leaderboardId, startIndex, count, listener);
	}

	/**
	 * 提交指定玩家的成绩给指定排行榜
	 *
	 * @param userScore
	 *            用户分数
	 * @param leaderboardId
	 *            排行榜id
	 * @param leaderboardAttachInfo
	 *            附加信息
	 */
	public static void reportScore(long userScore, String leaderboardId, String leaderboardAttachInfo,
			OnReportScoreListener listener) {
		// LeaderboardApi.reportScore takes the id first and the score second, the reverse of this
		// method. Because the two are a String and a long, swapping them would not compile.
		LeaderboardApi.reportScore(leaderboardId, userScore, leaderboardAttachInfo, listener);
	}

	public interface OnGetLeaderboardListener {
		void onGetLeaderboardResult(boolean isSuccess, String id, KTLeaderboardPaginator leaderboard, KTError error);
	}

	public interface OnGetGameLeaderboardListener {
		void onGetGameLeaderboardResult(boolean isSuccess, String id, KTLeaderboardPaginator leaderboard, KTError error);
	}

	public interface OnGetFriendsLeaderboardListener {
		void onGetFriendsLeaderboardResult(boolean isSuccess, String id, KTLeaderboardPaginator leaderboard, KTError error);
	}

	public interface OnReportScoreListener {
		/**
		 * The callback returns the id, score and attach info, so a single listener can match each
		 * result to the report it belongs to.
		 */
		void onReportScoreResult(boolean isSuccess, String leaderboardId, long userScore,
				 String leaderboardAttachInfo, KTError error);
	}
}
