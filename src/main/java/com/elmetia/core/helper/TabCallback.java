package com.elmetia.core.helper;

/**
 * What a TabItem drives: navigate shows the tab's content for an action ("show", "quick_home",
 * "navigation"...), onSelect and onDeselect follow the tab's selected state, and release ends it.
 */
public interface TabCallback {
	void navigate(String action);

	void release();

	void onSelect();

	void onDeselect();
}
