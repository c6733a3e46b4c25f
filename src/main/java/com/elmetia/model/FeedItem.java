/*
 * Wraps one activity-feed entry, recording the event type, the acting user and the topic or reply
 * it concerns, and exposes it through the feed-cell item interface. The type string read in
 * fromJSON decides which nested model getImages draws from.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Keyed;

import java.util.List;

import org.json.JSONObject;

public class FeedItem implements Keyed, com.elmetia.feed.cell.FeedItem, JsonModel {
	public UserModel actor;
	public Reply reply;
	public Topic topic;
	public int feedType;
	public String createTime;

	public FeedItem()
	{
		// 0 marks an unknown or absent type.
		feedType = 0;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String originJson) {
		String type = jsonObj.optString("type");
		// Mapping: topic 1, reply 2, like_topic 3, like_reply 4; any other or empty type leaves
		// feedType as it was.
		if(!TextUtils.isEmpty(type)) {
			if("topic".equals(type)) {
				feedType = 1;
			} else if("like_topic".equals(type)) {
				feedType = 3;
			} else if("like_reply".equals(type)) {
				feedType = 4;
			} else if("reply".equals(type)) {
				feedType = 2;
			}
		}

		createTime = jsonObj.optString("create_time");
		JSONObject actorObj = jsonObj.optJSONObject("actor");
		// Nested actor, topic and reply objects are parsed only when present; absent ones keep
		// their prior value, null on a fresh instance.
		if(actorObj!=null) {
			actor = UserModel.createFromJSON(actorObj);
		}
		JSONObject topicObj = jsonObj.optJSONObject("topic");
		if(topicObj!=null) {
			topic = Topic.parse(topicObj);
		}
		JSONObject replyObj = jsonObj.optJSONObject("reply");
		if(replyObj!=null) {
			reply = Reply.parse(replyObj);
		}
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public com.elmetia.feed.cell.FeedItem getParent() {//null
		return null;
	}

	public CharSequence getDisplayText() {
		return getTitle();
	}

	@Override
	public String getContent() {//null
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
		// Only topic (1) and reply (2) entries supply images, from the matching nested model;
		// likes and unknown types, or a missing nested model, return null.
		switch (feedType) {
			case 1:
				if(topic!=null) {
					return topic.getImages();
				}
				break;

			case 2:
				if(reply!=null) {
					return reply.getImages();
				}
				break;

			case 0:
			case 3:
			case 4:
		}
		return null;
	}

	@Override
	public UserModel getCreator() {
		return actor;
	}

	@Override
	public long getCreateTime() {
		// An entry without create_time has an empty createTime and counts as 0, as the other
		// models' optLong gives; a non-numeric value throws NumberFormatException.
		return TextUtils.isEmpty(createTime) ? 0 : Long.valueOf(createTime);
	}

	@Override
	public VideoModel getVideo() {//null
		return null;
	}

	@Override
	public boolean isRemoved() {
		return false;
	}
}
