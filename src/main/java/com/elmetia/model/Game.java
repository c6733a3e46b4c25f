package com.elmetia.model;

import com.elmetia.core.Keyed;

import org.json.JSONObject;

/**
 * A game the community promotes or a player plays: its icon, name and description, the store page
 * to download it, the scheme that opens it when installed and its web page. The key is gameId.
 */
public class Game implements Keyed, JsonModel
{
	public String gameId;
	public String name;
	public String description;
	public String iconUrl;
	public String downloadUrl;
	public String schemeUrl;
	public String url;

	public static Game parse(JSONObject json)
	{
		Game game = new Game();
		game.fromJSON(json, null);
		return game;
	}

	/**
	 * A null object leaves every field null.
	 */
	@Override
	public void fromJSON(JSONObject jsonObj, String originJson)
	{
		if (jsonObj != null) {
			gameId = jsonObj.optString("game_id");
			name = jsonObj.optString("name");
			description = jsonObj.optString("description");
			iconUrl = jsonObj.optString("icon_url");
			downloadUrl = jsonObj.optString("download_url");
			// Null when absent: callers open a game only when it has a scheme or a page.
			schemeUrl = jsonObj.optString("scheme_url", null);
			url = jsonObj.optString("url", null);
		}
	}

	@Override
	public String getKey() {
		return gameId;
	}
}
