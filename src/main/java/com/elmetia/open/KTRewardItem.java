package com.elmetia.open;

import com.elmetia.core.Keyed;
import com.elmetia.model.JsonModel;

import org.json.JSONObject;

/**
 * One reward the game hands to the player: the game's reward type id, how many, and the name and
 * icon shown in the community. Read from the server's {type, value, name, icon_url}.
 */
public class KTRewardItem implements Keyed, JsonModel {

	private String typeId;
	private long value;
	private String name;
	private String icon;

	public static KTRewardItem createFromJSON(JSONObject json) {
		KTRewardItem item = new KTRewardItem();
		item.fromJSON(json, null);
		return item;
	}

	/**
	 * A null object leaves the fields as they were.
	 */
	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		if (jsonObj != null) {
			typeId = jsonObj.optString("type");
			value = jsonObj.optLong("value");
			name = jsonObj.optString("name");
			icon = jsonObj.optString("icon_url");
		}
	}

	@Override
	public String getKey() {
		return typeId;
	}

	public String getTypeId() {
		return typeId;
	}

	public long getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
