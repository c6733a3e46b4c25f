package com.elmetia.core.helper;

import com.elmetia.core.ListItem;

/**
 * Receives the events a list row reports through ListItem.notifyListener: the row, an event code
 * the row defines and the data that goes with it.
 */
public interface EmojiInputListener {

	public void onItemEvent(ListItem item, int event, Object data);
}
