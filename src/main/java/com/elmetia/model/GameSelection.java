package com.elmetia.model;

import java.util.ArrayList;

import com.elmetia.core.Keyed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a selection token and a list of games read from JSON; it has no key of its own.
 */
public class GameSelection implements Keyed, JsonModel {
    private String selectToken;
    private ArrayList<Game> games;

    @Override
    public String getKey() {
        return null;
    }

    public String getSelectToken() {
        return selectToken;
    }

    public ArrayList<Game> getGames() {
        return games;
    }

    @Override
    public void fromJSON(JSONObject data, String category) {
        selectToken = data.optString("select_token");
        JSONArray gameArray = data.optJSONArray("games");
        // A missing games array gives length 0, so games becomes an empty list rather than staying
        // null; each element goes to Game.fromJSON, with a non-object element passed as null.
        int length = gameArray == null ? 0 : gameArray.length();
        JSONObject gameData;
        games = new ArrayList<Game>();
        for (int i = 0; i < length; i++) {
            gameData = gameArray.optJSONObject(i);
            Game game = new Game();
            game.fromJSON(gameData, null);
            games.add(game);
        }
    }
}
