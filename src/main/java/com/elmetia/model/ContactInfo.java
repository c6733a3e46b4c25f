package com.elmetia.model;

import com.elmetia.core.Keyed;

import org.json.JSONObject;

/**
 * One phone contact for the invite-contacts list: its name and number, whether a player has that
 * number (matchStatus 1; 0 means only an SMS invitation is possible), that player (user) and
 * whether the two are friends already (friendStatus 1), and whether a friend request went out in
 * this session (requested). The key is the phone number.
 */
public class ContactInfo implements Keyed, JsonModel {
	public String name;
	public String phoneNumber;
	public int matchStatus;
	public int friendStatus;
	public boolean requested;
	public UserModel user;

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj != null) {
			name = jsonObj.optString("name");
			phoneNumber = jsonObj.optString("phone_number");
			friendStatus = jsonObj.optInt("friend_status");
			JSONObject userObj = jsonObj.optJSONObject("user");
			if (userObj != null) {
				user = UserModel.createFromJSON(userObj);
			}
		}
	}

	@Override
	public String getKey() {
		return phoneNumber;
	}
}
