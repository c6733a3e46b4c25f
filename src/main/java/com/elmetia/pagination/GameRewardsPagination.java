/*
 * Parses a reward page that carries a message id, a signature and a redeem code, and checks that
 * signature locally. Both verify methods join the parsed reward items into typeId%3Dvalue pairs
 * separated by %26, then put a message id, or a timestamp plus the redeem code, in front. They
 * hash the app secret followed by that text with StringHasher and compare the result
 * case-insensitively with the parsed signature. fromJSON must run first, and itemClass must
 * produce KTRewardItem instances or the casts fail.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.StringHasher;
import com.elmetia.core.SdkCore;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination extends Paginator<JsonModel> {
	
	public String		msgId;
	public String		signature;
	public String		redeemCode;
	
	public GameRewardsPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}
	
	@Override
	public void fromJSON(JSONObject jsonObject, String oAuthVersion) {
		super.fromJSON(jsonObject, oAuthVersion);
		msgId = jsonObject.optString("msg_id");
		signature = jsonObject.optString("signature");
		redeemCode = jsonObject.optString("redeem_code");
		
		JSONArray array = jsonObject.optJSONArray(listKey);
		int len = null == array ? 0 : array.length();
		items = new ArrayList<JsonModel>();
		for (int i = 0; i < len; ++i) {
			if (null != itemClass && JsonModel.class.isAssignableFrom(itemClass)) {
				try {
					JsonModel jm = (JsonModel) itemClass.newInstance();
					jm.fromJSON(array.optJSONObject(i), oAuthVersion);
					items.add(jm);
				} catch (InstantiationException e) {
					KTLog.d("KTGameRewardsPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTGameRewardsPagination", "", e);
				}
			}
		}
	}
	
	/**
	 * verify the signature over msgId and the reward items, return true if it passed
	 * */
	public boolean verifySignature(String msgId) {
		// Pairs keep item order, and the separators are the URL-encoded forms of & and =. For
		// example, items (a,1) and (b,2) give a%3D1%26b%3D2.
		ArrayList<JsonModel> rewards = getItems();
		boolean isFirst = true;
		String result = "";
		for (JsonModel jsonModel : rewards) {
			String encode = isFirst ? "" : "%26";
			result += (encode + ((KTRewardItem) jsonModel).getTypeId() + "%3D" + ((KTRewardItem) jsonModel).getValue());
			isFirst = false;
		}
		// The argument is used as the prefix, not the msgId field; with no items the hashed text
		// is just the secret followed by that id.
		msgId = msgId + result;
		String appSecret = SdkCore.getAppSecret();
		String checkSignature = StringHasher.hash(appSecret + msgId);
		return checkSignature.equalsIgnoreCase(signature);
	}
	
	/**
	 * verify the signature over timestamp, redeem code and the reward items, return true if it passed
	 * */
	public boolean verifyRedeemSignature(long timestamp) {
		ArrayList<JsonModel> rewards = getItems();
		String redeemId = "";
		boolean isFirst = true;
		for (JsonModel jsonModel : rewards) {
			String encode = isFirst ? "" : "%26";
			redeemId += (encode + ((KTRewardItem) jsonModel).getTypeId() + "%3D" + ((KTRewardItem) jsonModel).getValue());
			isFirst = false;
		}
		// The timestamp is written in decimal ahead of the redeem code. For example, 1700 with
		// code X and one item (a,1) gives 1700Xa%3D1.
		redeemId = timestamp + redeemCode + redeemId;
		String appSecret = SdkCore.getAppSecret();
		String checkSignature = StringHasher.hash(appSecret + redeemId);
		return checkSignature.equalsIgnoreCase(signature);
	}
}
