/*
 * Holds one game's id, icon and url. The game id is its key, and the fields are filled from either
 * a JSON object or its string form.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonUtil;
import com.elmetia.core.Keyed;

import org.json.JSONObject;

public class GameIconModel implements Keyed, JsonModel {
    public String gameId;
    public String icon;
    public String url;

    @Override
    public String getKey() {
        return gameId;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonObjStr) {
        // Both inputs are reduced to one object here. If that yields null, the fields keep their
        // earlier values.
        jsonObj = JsonUtil.toJSONObject(jsonObjStr, jsonObj);
        if (jsonObj != null) {
            gameId = jsonObj.optString("game_id");
            icon = jsonObj.optString("icon");
            url = jsonObj.optString("url");
        }
    }
}
