package com.elmetia.model;

import com.elmetia.core.Keyed;

import org.json.JSONObject;

/**
 * A friendship the server made when a friend request was accepted: the player, the new friend and
 * the friend's nickname. The key is friendId.
 */
public class Friendship implements Keyed, JsonModel {
	public String userId;
	public String friendId;
	public String nickname;

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj != null) {
			userId = jsonObj.optString("user_id");
			friendId = jsonObj.optString("friend_id");
			nickname = jsonObj.optString("nickname");
		}
	}

	@Override
	public String getKey() {
		return friendId;
	}
}
