/*
 * Builds a feed entry from a JSON object holding reply and topic ids, text, creator, target user
 * and creation time, and exposes it through the feed-item getters, with no title, images or video.
 * It is its own parent in the feed, counts as removed when its text is empty, and is keyed by its
 * reply_answer_id.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Keyed;
import com.elmetia.feed.cell.FeedItem;

import java.util.List;

import org.json.JSONObject;

public class Answer implements Keyed, FeedItem,JsonModel {
    public long replyAnswerId;
    public long replyId;
    public long createTime;
    public long topicId;
    public String content;
    public UserModel creator;
    public UserModel targetUser;

    public static final Answer parse(JSONObject data) {
        Answer answer = new Answer();
        answer.fromJSON(data, null);
        return answer;
    }

    @Override
    public void fromJSON(JSONObject data, String category) {
        // A null object leaves every field at its current value, so parse(null) returns an Answer
        // with zero ids and null text.
        if (data == null) {
            return;
        }
        replyId = data.optLong("reply_id");
        topicId = data.optLong("topic_id");

        this.content = data.optString("content");
        this.replyAnswerId = data.optLong("reply_answer_id");

        // Creator and target user stay null when their objects are absent.
        JSONObject creatorSource = data.optJSONObject("creator");
        if (creatorSource != null) {
            this.creator = UserModel.createFromJSON(creatorSource);
        }

        JSONObject targetUserSource = data.optJSONObject("target_user");
        if (targetUserSource != null) {
            this.targetUser = UserModel.createFromJSON(targetUserSource);
        }

        this.createTime = data.optLong("create_time");
    }

    @Override
    public FeedItem getParent() {
        return this;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public String getContent() {
        return content;
    }

    @Override
    public List<String> getImages() {
        return null;
    }

    @Override
    public UserModel getCreator() {
        return creator;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public VideoModel getVideo() {
        return null;
    }

    @Override
    public boolean isRemoved() {
        // Only the text decides: null or empty content means removed, e.g. a missing content key
        // reads as "" and returns true.
        if(TextUtils.isEmpty(content) == false){
            return false;
        }
        return true;
    }

    @Override
    public String getKey() {
        return String.valueOf(replyAnswerId);
    }

    public CharSequence getDisplayContent(){
        return getContent();
    }
}
