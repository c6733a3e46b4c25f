package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.net.NetManager;
import com.elmetia.pagination.MessageListResponse;

/**
 * Requests for the player's inbox. A message list answers a MessageListResponse.
 * Paths: "message/new", "message/list", "message/click", "message/delete", "message/clear";
 * marking messages read or handled goes through ApiClient ("message/read", "message/handled").
 */
public class MessageApi {
	/**
	 * 查询新消息: the messages newer than lastMsgId ("0" for all), handed to InboxManager
	 * @param lastMsgId 上次收到的最新消息id
	 */
	public static int queryNewMessages(String lastMsgId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("message/new"), true, adapter);
		request.addParameter("last_msg_id", lastMsgId);
		request.setSuccessObject(new MessageListResponse());
		return NetManager.dispatch(request);
	}

	/**
	 * 获取消息列表
	 * @param cursor 页索引, 0 为第一页
	 * @param count 每页数量
	 */
	public static int getMessages(int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("message/list"), true, adapter);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new MessageListResponse());
		return NetManager.dispatch(request);
	}

	/**
	 * 标记消息已读
	 * @param msgIds 一个消息id, 或每个id前带逗号的多个id (",7,9")
	 */
	public static int markMessagesRead(String msgIds, KTNetRequestAdapter adapter) {
		return ApiClient.markRead(msgIds, adapter);
	}

	/**
	 * 标记消息已处理 (its target was opened)
	 * @param msgId 消息id
	 */
	public static int markMessageTapped(String msgId, KTNetRequestAdapter adapter) {
		return ApiClient.markHandled(msgId, adapter);
	}

	/**
	 * 上报消息按钮点击 (a notification's or invite's link was opened)
	 * @param msgId 消息id
	 */
	public static int reportMessageAction(String msgId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("message/click"), true, adapter);
		request.addParameter("msg_id", msgId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	/**
	 * 删除消息
	 * @param msgId 消息id
	 */
	public static int deleteMessage(String msgId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("message/delete"), true, adapter);
		request.addParameter("msg_id", msgId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	/**
	 * 清空所有消息
	 */
	public static int clearAllMessages(KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("message/clear"), true, adapter);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}
}
