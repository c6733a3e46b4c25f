package com.elmetia.model;

import com.elmetia.open.KTUser;

import org.json.JSONObject;

/**
 * One entry of a leaderboard page: the player (the keys UserModel reads) with the rank, the
 * score as shown, its tag and the score as submitted.
 */
public class LeaderboardResult implements JsonModel
{
	public UserModel user;
	public int rank;
	public String score;
	public String scoreTag;
	public long originScore;

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson)
	{
		if (jsonObj != null) {
			user = UserModel.createFromJSON(jsonObj);
			rank = jsonObj.optInt("rank");
			score = jsonObj.optString("score");
			scoreTag = jsonObj.optString("score_tag");
			originScore = jsonObj.optLong("origin_score");
		}
	}

	/**
	 * A null user (nothing parsed yet) gives an empty KTUser with the rank and score.
	 */
	public KTUser toLeaderboardUser()
	{
		KTUser result = user == null ? new KTUser() : user.toUser();
		result.setRank(rank);
		result.setScore(score);
		result.setScoreTag(scoreTag);
		result.setOriginScore(originScore);
		return result;
	}
}
