package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.net.NetManager;

/**
 * Requests for the app's base info, the periodic sync and the notice popup's marks.
 * Paths: "app/info", "app/sync", "message/read", "message/handled".
 */
public class ApiClient {
	/**
	 * 获取应用基础信息, 成功时为基础信息的JSON
	 */
	public static int fetchAppInfo(KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("app/info"), false, adapter);
		return NetManager.dispatch(request);
	}

	/**
	 * 同步数据
	 */
	public static int refreshData(KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("app/sync"), true, adapter);
		request.addParameter("game_id", KTBaseInfo.gameId);
		return NetManager.dispatch(request);
	}

	/**
	 * 标记消息已读
	 * @param msgId 消息id
	 */
	public static int markRead(String msgId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("message/read"), true, adapter);
		request.addParameter("msg_id", msgId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	/**
	 * 标记消息已处理
	 * @param msgId 消息id
	 */
	public static int markHandled(String msgId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("message/handled"), true, adapter);
		request.addParameter("msg_id", msgId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}
}
