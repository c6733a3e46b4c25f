/*
 * Parses a friend leaderboard page from a JSON response and converts it into a
 * KTLeaderboardPaginator. fromJSON first lets Paginator parse, then fills the leaderboard fields
 * and the caller's rank fields, and rebuilds items by instantiating itemClass once per array
 * element. toPaginator reads those fields together with the inherited cursor strings, total and
 * items. fromJSON must run before toPaginator, and itemClass must produce LeaderboardResult
 * instances or the cast in toPaginator fails.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonModel;
import com.elmetia.model.LeaderboardResult;
import com.elmetia.model.Paginator;
import com.elmetia.open.KTLeaderboardPaginator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendLeaderboardPagination extends Paginator<JsonModel> {
	public String								leaderboardId;
	public String								leaderboardName;
	public String								leaderboardIcon;
	public int									myRank;
	public String								myScore;
	public String								myScoreTag;
	public long									myOriginScore;
	public String								periodicalSummaryId;
	
	public FriendLeaderboardPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}
	
	/**
	 * Copies each field parsed in fromJSON into a new KTLeaderboardPaginator and maps each item
	 * through LeaderboardResult.toLeaderboardUser, so the item count equals the number of items
	 * that parsed; an empty items list gives a count of zero.
	 */
	public KTLeaderboardPaginator toPaginator() {
		KTLeaderboardPaginator paginator = new KTLeaderboardPaginator();
		paginator.setLeaderboardIcon(leaderboardIcon);
		paginator.setLeaderboardId(leaderboardId);
		paginator.setLeaderboardName(leaderboardName);
		paginator.setNextCursor(nextCursorStr);
		paginator.setPreviousCursor(previousCursorStr);
		paginator.setTotal(total);
		paginator.setMyRank(myRank);
		paginator.setMyScore(myScore);
		paginator.setMyScoreTag(myScoreTag);
		paginator.setMyOriginScore(myOriginScore);
		paginator.setPeriodicalSummaryId(periodicalSummaryId);
		ArrayList users = new ArrayList();
		for (JsonModel jm : items) {
			users.add(((LeaderboardResult) jm).toLeaderboardUser());
		}
		paginator.setItemCount(users.size());
		paginator.setUsers(users);
		return paginator;
	}
	
	@Override
	public void fromJSON(JSONObject jsonObject, String oAuthVersion) {
		// Any cursor or total values set by the superclass parse are overwritten below from this
		// object's own keys, so the superclass call must stay first.
		super.fromJSON(jsonObject, oAuthVersion);
		// A null object leaves every field as the superclass call left it.
		if (null != jsonObject) {
			// optString gives an empty string and optInt or optLong give 0 for missing keys, so
			// absent fields do not become null.
			leaderboardId = jsonObject.optString("leaderboard_id");
			leaderboardName = jsonObject.optString("leaderboard_name");
			leaderboardIcon = jsonObject.optString("leaderboard_icon");
			previousCursorStr = jsonObject.optString("previous_cursor_str");
			nextCursorStr = jsonObject.optString("next_cursor_str");
			total = jsonObject.optInt("total");
			myRank = jsonObject.optInt("my_rank");
			myScore = jsonObject.optString("my_score");
			myScoreTag = jsonObject.optString("my_score_tag");
			myOriginScore = jsonObject.optLong("my_origin_score");
			periodicalSummaryId = jsonObject.optString("periodical_summary_id");
			// The item array is read from the key given to the constructor; a missing or non-array
			// value gives zero items.
			JSONArray array = jsonObject.optJSONArray(listKey);
			int len = null == array ? 0 : array.length();
			// items is replaced, not appended to, so parsing again drops the previous page.
			items = new ArrayList<JsonModel>();
			for (int i = 0; i < len; ++i) {
				// If itemClass is null or not a JsonModel, every element is skipped and items
				// stays empty.
				if (null != itemClass && JsonModel.class.isAssignableFrom(itemClass)) {
					try {
						// newInstance needs an accessible no-argument constructor; when it fails
						// the element is logged and skipped, so items can be shorter than the
						// array.
						JsonModel jm = (JsonModel) itemClass.newInstance();
						jm.fromJSON(array.optJSONObject(i), oAuthVersion);
						items.add(jm);
					} catch (InstantiationException e) {
						KTLog.d("KTFriendLeaderboardPagination", "", e);
					} catch (IllegalAccessException e) {
						KTLog.d("KTFriendLeaderboardPagination", "", e);
					}
				}
			}
		}
	}
}
