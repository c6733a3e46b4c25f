package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequest;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.Game;
import com.elmetia.model.Paginator;
import com.elmetia.net.NetManager;

/**
 * Requests about other games: the "more games" list.
 * Paths: "game/more".
 */
public class GameApi {
	/**
	 * 获取更多游戏, 成功时为Game的Paginator ("games"), 每页15个
	 * @param cursor 页索引, 0 为第一页
	 */
	public static int loadMoreGames(int cursor, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("game/more"), false, adapter);
		request.addParameter("cursor", cursor);
		request.addParameter("count", 15);
		request.setSuccessObject(new Paginator<Game>("games", Game.class));
		return NetManager.dispatch(request);
	}
}
