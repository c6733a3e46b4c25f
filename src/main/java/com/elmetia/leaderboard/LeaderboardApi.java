/*
 * Exposes leaderboard reads and score reporting as calls that answer through listeners. Each
 * method sends a request built by LeaderboardRequests; on completion the listener gets either the
 * FriendLeaderboardPagination result converted with toPaginator, or the error cast to KTError. The
 * read methods record player activity through EventTracker before sending, while reportScore
 * records it only after success. Friends reads first check FeatureFlags.friendsEnabled. A null
 * listener is allowed: the request is still sent and its result is dropped.
 */
package com.elmetia.leaderboard;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account2.LoginManager;
import com.elmetia.analytics.EventTracker;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.pagination.FriendLeaderboardPagination;
import com.elmetia.leaderboard.request.LeaderboardRequests;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.tools.CommonUtils;

public class LeaderboardApi {
	public static void getLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
		EventTracker.recordActivity(SdkCore.getAppContext());
		// The player's id is sent only when logged in, with no type; cursor and count go out as
		// strings.
		LeaderboardRequests.listUsers(LoginManager.isLoggedIn() ? LoginManager.getCurrentUser().userId : null, leaderboardId, null, cursor, count, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successResult, Object errorResult) {
				if (success) {
					if (listener != null) {
						// The cast holds because LeaderboardRequests sets a
						// FriendLeaderboardPagination as every request's success object.
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) successResult;
						listener.onGetLeaderboardResult(success, leaderboardId, pagination.toPaginator(), null);
					}
				} else {
					if (listener != null) {
						listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError) errorResult);
					}
				}
			}
		});
	}

	public static final void getFriendsLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		// With friends disabled the listener gets an unsupported error synchronously, before any
		// activity is recorded or any request is made.
		if (!FeatureFlags.friendsEnabled && listener != null) {
			listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, CommonUtils.createUnsupportedError());
			return;
		}
		EventTracker.recordActivity(SdkCore.getAppContext());
		LeaderboardRequests.listFriendsLast(leaderboardId, cursor, count, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successResult, Object errorResult) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) successResult;
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, pagination.toPaginator(), null);
					}
				} else {
					if (listener != null) {
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError) errorResult);
					}
				}
			}
		});
	}

	@Deprecated
	public static final void getGameLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetGameLeaderboardListener listener) {
		EventTracker.recordActivity(SdkCore.getAppContext());
		// Uses the users/list/last endpoint with pageindex and pagesize; the user id is null when
		// logged out.
		LeaderboardRequests.listUsersLast(LoginManager.isLoggedIn() ? LoginManager.getCurrentUser().userId : null, leaderboardId, cursor, count, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successResult, Object errorResult) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) successResult;
						listener.onGetGameLeaderboardResult(success, leaderboardId, pagination.toPaginator(), null);
					}
				} else {
					if (listener != null) {
						listener.onGetGameLeaderboardResult(success, leaderboardId, null, (KTError) errorResult);
					}
				}
			}
		});
	}

	public static final void getLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
		EventTracker.recordActivity(SdkCore.getAppContext());
		// Same endpoint as getGameLeaderboard but paged with cursor and count, and the request
		// builder adds the logged-in user id itself.
		LeaderboardRequests.listUsersByCursor(leaderboardId, cursor, count, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successResult, Object errorResult) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) successResult;
						listener.onGetLeaderboardResult(success, leaderboardId, pagination.toPaginator(), null);
					}
				} else {
					if (listener != null) {
						listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError) errorResult);
					}
				}
			}
		});
	}

	public static void getFriendsLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		if (!FeatureFlags.friendsEnabled && listener != null) {
			listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, CommonUtils.createUnsupportedError());
			return;
		}
		EventTracker.recordActivity(SdkCore.getAppContext());
		// cursor and count become decimal strings, e.g. 20 becomes "20"; no type is sent.
		LeaderboardRequests.listFriends(leaderboardId, null, cursor + "", count + "", new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successResult, Object errorResult) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) successResult;
						KTLeaderboardPaginator paginator = pagination.toPaginator();
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, paginator, null);
					}
				} else if (listener != null) {
					listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError) errorResult);
				}
			}
		});
	}

	public static void getGameLeaderboardPage(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetGameLeaderboardListener listener) {
		EventTracker.recordActivity(SdkCore.getAppContext());
		// Goes to users/list with pageindex and pagesize; the literal true and false passed below
		// equal success in each branch.
		LeaderboardRequests.listUsersPaged(leaderboardId, null, cursor + "", count + "", new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successResult, Object errorResult) {
				if (success) {
					if (listener != null) {
						FriendLeaderboardPagination pagination = (FriendLeaderboardPagination) successResult;
						KTLeaderboardPaginator paginator = pagination.toPaginator();
						listener.onGetGameLeaderboardResult(true, leaderboardId, paginator, null);
					}
				} else if (listener != null) {
					listener.onGetGameLeaderboardResult(false, leaderboardId, null, (KTError) errorResult);
				}
			}
		});
	}

	public static void reportScore(final String leaderboardId, final long score, final String scoreTag, final KTLeaderboard.OnReportScoreListener listener) {
		// The score is sent as its decimal string, e.g. 1500L as "1500"; the listener gets the
		// original long and tag back.
		LeaderboardRequests.submitScore(leaderboardId, String.valueOf(score), scoreTag, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successResult, Object errorResult) {
				if (success) {
					// Activity and the "submit_score" integration task are recorded only after the
					// server accepts the score.
					EventTracker.recordActivity(SdkCore.getAppContext());
					CommonUtils.notifyIntegrateTaskComplete("submit_score");
					if (listener != null) {
						listener.onReportScoreResult(success, leaderboardId, score, scoreTag, null);
					}
				} else if (listener != null) {
					listener.onReportScoreResult(success, leaderboardId, score, scoreTag, (KTError) errorResult);
				}
			}
		});
	}
}
