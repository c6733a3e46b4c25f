package com.elmetia.core;

/**
 * Keys are compared with equals, so a null key never matches a lookup.
 */
public interface Keyed {

	/**
	 * To be used as key in ListItems.
	 */
	public String getKey();
}
