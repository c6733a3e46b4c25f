/*
 * Keeps the signed-in user's role and permission strings in static fields shared by every
 * instance. fromJSON fills them and hasPermission queries them. requestPermissions sends a request
 * for the current game id only when a user is logged in.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.Keyed;
import com.elmetia.topic.request.TopicRequests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionModel implements Keyed, JsonModel, Cloneable {
	public static int role;
	public static ArrayList<String> permissions = new ArrayList<String>();

	public static boolean hasPermission(String permission) {
		if (TextUtils.isEmpty(permission)) {
			// A null or empty name asks whether any permission is held at all. For example, with
			// one stored entry this returns true.
			return permissions.size() > 0;
		}
		// The match is an exact, case-sensitive string comparison against each stored entry.
		for (int i = 0; i < permissions.size(); i++) {
			if (permission.equals(permissions.get(i))) {
				return true;	
			}
		}
		return false;

	}
	
	public static void requestPermissions(){
		if(LoginManager.isLoggedIn()){
			TopicRequests.requestPermissions(String.valueOf(KTBaseInfo.gameId),
					new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean responseCode, final Object responseInfo,
								final Object userData) {
						}
					});
		}
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonObjStr) {
		// Because the fields are static, parsing into any instance replaces the role and list for
		// all callers. A null object leaves them untouched.
		if (jsonObj != null) {
			role = jsonObj.optInt("role");
			JSONArray perJson = jsonObj.optJSONArray("permission");
			// The list is cleared before reading, so a response without "permission" leaves no
			// permissions rather than keeping the old ones.
			permissions.clear();
			if (perJson != null) {
				for (int i = 0; i < perJson.length(); i++) {
					permissions.add(perJson.optString(i));
				}
			}

		}
	}
}
