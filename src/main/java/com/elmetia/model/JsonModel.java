package com.elmetia.model;

import org.json.JSONObject;

/**
 * A model filled from a server JSON object. originJson is the raw text of the whole response the
 * object came from (some models keep or merge it); it may be null.
 */
public interface JsonModel {

	public void fromJSON(JSONObject jsonObj, String originJson);
}
