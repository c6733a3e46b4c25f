package com.elmetia.interstial.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.InterstitialAd;
import com.elmetia.net.NetManager;

/**
 * Requests for the interstitial notifications a game shows at its own points (a point is the
 * string the game passes, kept in InterstitialAd.extraData).
 * Paths: "interstitial/fetch", "interstitial/show", "interstitial/click".
 */
public class InterstitialApi {
	/**
	 * 获取插屏通知, 成功时为InterstitialAd (adId is null when the point has none)
	 * @param point 游戏的展示点
	 */
	public static int fetch(String point, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("interstitial/fetch"), true, adapter);
		request.addParameter("point", point);
		request.setSuccessObject(new InterstitialAd());
		return NetManager.dispatch(request);
	}

	/**
	 * 上报插屏通知已展示
	 * @param adId 通知id
	 * @param point 游戏的展示点
	 */
	public static int reportShow(String adId, String point, KTNetRequestAdapter adapter) {
		return report("interstitial/show", adId, point, adapter);
	}

	/**
	 * 上报插屏通知被点击
	 * @param adId 通知id
	 * @param point 游戏的展示点
	 */
	public static int reportClick(String adId, String point, KTNetRequestAdapter adapter) {
		return report("interstitial/click", adId, point, adapter);
	}

	private static int report(String path, String adId, String point, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve(path), true, adapter);
		request.addParameter("intersitial_id", adId);
		request.addParameter("point", point);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}
}
