package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.GameRewardModel;
import com.elmetia.net.NetManager;
import com.elmetia.open.KTRewardItem;
import com.elmetia.pagination.GameRewardsPagination;

/**
 * Requests for rewards: claiming the reward of an inbox message, asking whether a share
 * earned one (which the server then puts in the inbox), and redeeming a code.
 * Paths: "reward/claim", "reward/share", "reward/redeem".
 */
public class ServerApi {
	/**
	 * 领取奖励, 成功时为GameRewardsPagination
	 * Its reward items are under "contents", with the signature over them.
	 * @param msgId 奖励消息id
	 */
	public static int claimReward(String msgId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("reward/claim"), true, adapter);
		request.addParameter("msg_id", msgId);
		request.setHttpMethod(1);
		request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
		return NetManager.dispatch(request);
	}

	/**
	 * 请求分享奖励, 成功时为GameRewardModel
	 * @param shareType 分享类型, 0 为话题
	 * @param shareId 分享内容id
	 * @param channel 分享渠道, 可为空
	 */
	public static int requestShareReward(int shareType, String shareId, String channel, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("reward/share"), true, adapter);
		request.addParameter("share_type", shareType);
		request.addParameter("share_id", shareId);
		if (channel != null) {
			request.addParameter("channel", channel);
		}
		request.setHttpMethod(1);
		request.setSuccessObject(new GameRewardModel());
		return NetManager.dispatch(request);
	}

	/**
	 * 兑换码兑换奖励, 成功时为GameRewardsPagination
	 * Its reward items are under "contents", with the code and the signature over timestamp, code
	 * and items.
	 * @param code 兑换码
	 * @param timestamp 请求时间, 签名校验时使用
	 */
	public static int redeemCode(String code, long timestamp, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("reward/redeem"), true, adapter);
		request.addParameter("redeem_code", code);
		request.addParameter("timestamp", timestamp);
		request.setHttpMethod(1);
		request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
		return NetManager.dispatch(request);
	}
}
