package com.elmetia.core;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.api.MessageApi;

/**
 * Picks up rewards the server has put in the player's inbox, for example after a share earned
 * one: it queries the messages newer than the last one seen and hands them to InboxManager, which
 * badges the inbox and shows them as notices. The reward is claimed from the inbox.
 */
public class RewardCenter {
	private static RewardCenter instance;

	public static synchronized RewardCenter getInstance() {
		if (instance == null) {
			instance = new RewardCenter();
		}
		return instance;
	}

	public void checkRewards() {
		MessageApi.queryNewMessages(InboxManager.getInstance().getLastMessageId(), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				InboxManager.getInstance().handleQueryResult(success, data, error);
			}
		});
	}
}
