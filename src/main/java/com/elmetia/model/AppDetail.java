/*
 * Reads an app entry's icon, title, description, download link and screenshot URLs from JSON into
 * public fields, and presents it as a keyed feed-cell item whose getImages returns the screenshot
 * list.
 */
package com.elmetia.model;

import com.elmetia.core.Keyed;
import com.elmetia.feed.cell.FeedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only images come from the data. The key, content, creator and video are null, and the create
 * time is always 0.
 */
public class AppDetail implements Keyed, FeedItem, JsonModel
{
	public String iconUrl;

	public String title;

	public String description;

	public String downloadUrl;

	public ArrayList<String> screenshots;

	@Override
	public void fromJSON(JSONObject json, String originJson)
	{
		if (json != null) {
			iconUrl = json.optString("icon_url");
			title = json.optString("title");
			description = json.optString("description");
			downloadUrl = json.optString("download_url");

			// A missing screenshots array gives an empty list, while a null json skips everything
			// and leaves screenshots null, so getImages also returns null.
			JSONArray jsonArray = json.optJSONArray("screenshots");
			int len = jsonArray == null ? 0 : jsonArray.length();
			screenshots = new ArrayList<String>();
			for (int i = 0; i < len; i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				// Each array element is an object whose url field is taken; a missing url adds an
				// empty string, since optString defaults to "".
				String url = obj.optString("url");
				screenshots.add(url);
			}
		}
	}

	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public FeedItem getParent()
	{
		return null;
	}

	@Override
	public String getContent()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public List<String> getImages()
	{
		return screenshots;
	}

	@Override
	public UserModel getCreator()
	{
		return null;
	}

	@Override
	public long getCreateTime()
	{
		return 0;
	}

	@Override
	public VideoModel getVideo()
	{
		return null;
	}

	@Override
	public boolean isRemoved()
	{
		return false;
	}

	public CharSequence getDisplayText()
	{
		return getTitle();
	}

}
