package com.elmetia.model;

import com.elmetia.core.Keyed;

/**
 * One key of the emoji panel: an emoji's code, or "delete" (removes the character before the
 * cursor) or "dummy" (an empty filler cell).
 */
public class EmojiItem implements Keyed
{
	public String code;

	public EmojiItem(String code)
	{
		this.code = code;
	}

	@Override
	public String getKey()
	{
		return code;
	}
}
