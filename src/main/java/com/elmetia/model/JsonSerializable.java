package com.elmetia.model;

/**
 * A model that writes itself out as a JSON string, which its fromJSON reads back.
 */
public interface JsonSerializable {

	public String toJsonString();
}
