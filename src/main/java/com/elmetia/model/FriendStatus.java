package com.elmetia.model;

import com.elmetia.core.Keyed;

import org.json.JSONObject;

/**
 * How one player stands to another: status 0 none, 1 friends, 2 a friend request is waiting, 3 the
 * same player. As an item of the friend-request list it is one request: userId and user are the
 * player who sent it. The key is userId.
 */
public class FriendStatus implements Keyed, JsonModel {
	public int status;
	public String userId;
	public UserModel user;

	/**
	 * A null object leaves every field unset. Without "user_id" the id comes from "user".
	 */
	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj != null) {
			status = jsonObj.optInt("status");
			userId = jsonObj.optString("user_id", null);
			JSONObject userObj = jsonObj.optJSONObject("user");
			if (userObj != null) {
				user = UserModel.createFromJSON(userObj);
				if (userId == null) {
					userId = user.userId;
				}
			}
		}
	}

	@Override
	public String getKey() {
		return userId;
	}
}
