/*
 * Parses a user's id, names and avatar URL plus the list of games that user authorized from a JSON
 * object, building each game entry with GameIconModel. The getters return null until fromJSON has
 * run.
 */
package com.elmetia.model;

import com.elmetia.core.Keyed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizedUserModel implements Keyed, JsonModel {
    private String userId;
    private String nickname;
    private String headUrl;
    private String username;

    private ArrayList<GameIconModel> authorizedGames;

    @Override
    public String getKey() {
        return null;
    }

    public String getUserId() {
        return userId;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public ArrayList<GameIconModel> getAuthorizedGames() {
        return authorizedGames;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonObjStr) {
        userId = jsonObj.optString("user_id");
        nickname = jsonObj.optString("nickname");
        headUrl = jsonObj.optString("head_url");
        username = jsonObj.optString("username");

        JSONArray jsonArray = jsonObj.optJSONArray("authorized_games");
        // A missing or non-array "authorized_games" counts as zero games. The list is therefore
        // always replaced by a new, possibly empty list and is never left null after parsing.
        int gamesCount = jsonArray == null ? 0 : jsonArray.length();
        authorizedGames = new ArrayList<GameIconModel>();
        for (int i = 0; i < gamesCount; i++) {
            GameIconModel model = new GameIconModel();
            // Each entry is added even when it is not a JSON object, so the list length always
            // equals the array length.
            model.fromJSON(jsonArray.optJSONObject(i), null);
            authorizedGames.add(model);
        }
    }
}
