package com.elmetia.model;

/**
 * A list the server pages, under the list key and of the item class its request names (the
 * player's accounts for AccountApi.getAccountInfo); the items are in items.
 */
public class TopicListResult extends Paginator<JsonModel>
{
	public TopicListResult(String listKey, Class itemClass)
	{
		super(listKey, itemClass);
	}
}
