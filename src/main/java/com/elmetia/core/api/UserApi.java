package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.AuthorizedUserModel;
import com.elmetia.model.Paginator;
import com.elmetia.net.NetManager;

/**
 * Requests about the player's friends as other players see them (the friends beside an
 * interstitial notification). The request is returned unsent: the page sends it with addRequest.
 * Paths: "user/friends".
 */
public class UserApi {
	/**
	 * 获取好友列表, 成功时为AuthorizedUserModel的Paginator ("users")
	 * @param count 数量
	 */
	public static KTNetRequest requestFriends(int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("user/friends"), true, adapter);
		request.addParameter("count", count);
		request.setSuccessObject(new Paginator<AuthorizedUserModel>("users", AuthorizedUserModel.class));
		return request;
	}
}
