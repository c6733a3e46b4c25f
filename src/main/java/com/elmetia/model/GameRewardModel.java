/*
 * Parses whether a game has a reward and, from the nested "reward" object, a message id and the
 * reward items. Each item is built by KTRewardItem.createFromJSON and stored as a JsonModel.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonUtil;
import com.elmetia.core.Keyed;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardModel implements Keyed, JsonModel {
    public int gameId;
    public boolean hasReward;
    public ArrayList<JsonModel> rewards;
    public String msgId;

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonObjStr) {
        jsonObj = JsonUtil.toJSONObject(jsonObjStr, jsonObj);
        if (jsonObj != null) {
            gameId = jsonObj.optInt("game_id");
            // Any positive "has_reward" value means true. A missing key reads as 0 and gives
            // false.
            hasReward = jsonObj.optInt("has_reward") > 0;
            JSONObject rewardWrapper = jsonObj.optJSONObject("reward");
            // Without a "reward" object, msgId and rewards keep their earlier values, which are
            // null on a fresh instance, rather than becoming empty.
            if (rewardWrapper != null) {
                msgId = rewardWrapper.optString("msg_id");
                JSONArray arr = rewardWrapper.optJSONArray("contents");
                int rewardCount = null == arr ? 0 : arr.length();
                rewards = new ArrayList<JsonModel>();
                for (int i = 0; i < rewardCount; i++) {
                    JSONObject rewardJson = arr.optJSONObject(i);
                    rewards.add(KTRewardItem.createFromJSON(rewardJson));
                }
            }
        }
    }
}
