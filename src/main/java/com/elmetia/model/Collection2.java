/*
 * Holds a collection parsed from JSON: identity and text fields, counters, creation time, its
 * topics, and optional share settings and reward, keyed by collection id. parse is the entry point
 * and fills a fresh instance through fromJSON.
 */
package com.elmetia.model;

import com.elmetia.core.Keyed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Collection2 implements Keyed, JsonModel
{	
	public String collectionId;
	public String title;
	public String content;
	public String iconUrl;
	public String coverIconUrl;

	public boolean flagged;

	/**
	 *  查看次数
	 * */	
	public int viewCount;
	
	/**
	 * 赞的次数
	 */
	public int likeCount;

	public long createDate;

	/**
	 * 创建的时间戳
	 * */
	public long createTimeMillis;

	/**
	 * 圈子话题
	 * */
	public ArrayList<Topic> topics;

	/**
	 * 分享时地址
	 */
	public String shareUrl;

	/**
	 * 分享时的头图地址
	 */
	public String shareImageUrl;

	/**
	 * 分享时的标题
	 */
	public String shareTitle;

	/**
	 * 分享详情
	 */
	public String shareSummary;

	public ShareReward shareReward;

	public static Collection2 parse(JSONObject json)
	{
		Collection2 collectionModel = new Collection2();
		// A null json yields an instance whose fields all keep their defaults.
		collectionModel.fromJSON(json,null);
		return collectionModel;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson)
	{
		if (jsonObj != null) {

			collectionId = jsonObj.optString("collection_id");
			title = jsonObj.optString("title");
			content = jsonObj.optString("content");
			iconUrl = jsonObj.optString("icon_url");
			coverIconUrl = jsonObj.optString("cover_icon_url");
			// Any positive flag sets flagged; a missing flag reads as 0, so false.
			flagged = (jsonObj.optInt("flag") > 0);
			viewCount = jsonObj.optInt("view_count");
			likeCount = jsonObj.optInt("like_count");
			createDate = jsonObj.optLong("create_date");
			// create_date is in seconds; 1500000000 becomes 1500000000000 ms.
			createTimeMillis = createDate * 1000;	

			JSONArray chats = jsonObj.optJSONArray("topics");
			// Without a topics array, topics stays null rather than empty.
			if (chats != null)
			{
				topics = new ArrayList<Topic>();
				for (int i = 0; i < chats.length(); i++)
				{
					Topic t = new Topic();
					t = Topic.parse(chats.optJSONObject(i));
					topics.add(t);
				}
				
			}

			shareUrl = jsonObj.optString("share_url");
			JSONObject shareOptions = jsonObj.optJSONObject("share_options");
			// Without share_options the three share fields stay null, unlike the other strings,
			// which become "" when absent.
			if(shareOptions != null) {
				shareImageUrl = shareOptions.optString("image_url");
				shareTitle = shareOptions.optString("title");
				shareSummary = shareOptions.optString("summary");
			}

			JSONObject shareRewordObj = jsonObj.optJSONObject("share_reward");
			// shareReward stays null when share_reward is absent.
			if(shareRewordObj != null) {
				shareReward = ShareReward.parse(shareRewordObj);
			}
		}
	}

	@Override
	public String getKey() {
		return collectionId;
	}
}
