package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Keyed;
import com.elmetia.feed.cell.FeedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a reply from JSON (ids, text, creator, counters, moderation flags, image URLs, nested
 * answers and an optional topic) and exposes it as a feed item whose parent is that topic.
 * Moderation comes from the topped and locked numbers as demoted and locked, which isVisible
 * combines; isRemoved instead checks whether any text, image or topic is present.
 */
public class Reply implements Keyed, FeedItem,JsonModel {
    public long replyId;
    public long topicId;
    public long sortKey;
    public long createTime;
    public String content;

    public UserModel targetUser;

    public ArrayList<String> images;
    public ArrayList<Answer> answers;

    public int answerMore;

    public int reported;
    public int dislikeCount;

    public int likeCount;
    public int liked;

    public boolean demoted;
    public boolean locked;

    public UserModel creator;
    public Topic topic;

    public static final Reply parse(JSONObject data) {
        Reply reply = new Reply();
        reply.fromJSON(data, null);
        return reply;
    }

    @Override
    public void fromJSON(JSONObject data, String category) {
        if (data == null) {
            return;
        }

        replyId = data.optLong("reply_id");
        topicId = data.optLong("topic_id");

        content = data.optString("content");

        JSONObject creatorSource = data.optJSONObject("creator");
        if (creatorSource != null) {
            this.creator = UserModel.createFromJSON(creatorSource);
        }

        // A negative topped value marks the reply as demoted, while zero or positive leaves it
        // normal; e.g. topped -1 gives demoted true and isVisible false.
        this.demoted = data.optInt("topped") < 0;
        this.locked = data.optInt("locked") > 0;

        createTime = data.optLong("create_time");

        likeCount = data.optInt("like_count");
        this.dislikeCount = data.optInt("dislike_count");
        this.answerMore = data.optInt("answer_more");

        JSONArray imagesSourceArray = data.optJSONArray("images");
        // images is rebuilt on every parse, empty when the array is missing, and holds each
        // element's url string, "" where an element has no url.
        int length = imagesSourceArray == null ? 0 : imagesSourceArray.length();
        images = new ArrayList<String>();
        for (int i = 0; i < length; i++) {
            JSONObject sourceJson = imagesSourceArray.optJSONObject(i);
            images.add(sourceJson.optString("url"));
        }
        JSONArray answerSource = data.optJSONArray("answers");
        // Unlike images, answers stays null when the answers array is absent, so callers must
        // check it before iterating.
        if (answerSource != null) {
            answers = new ArrayList<Answer>();
            for (int i = 0; i < answerSource.length(); i++) {
                Answer answer = new Answer();
                answer = answer.parse(answerSource.optJSONObject(i));
                answers.add(answer);
            }
        }

        JSONObject topicSource = data.optJSONObject("topic");
        if (topicSource != null) {
            topic = Topic.parse(topicSource);
        }

        // These stay raw ints from the server rather than booleans.
        this.liked = data.optInt("is_liked");
        this.reported = data.optInt("is_reported");
    }

    @Override
    public FeedItem getParent() {
        // Null when the JSON carried no topic object.
        return topic;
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
        return images;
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
        // A reply counts as present if it has text, at least one image or a topic; e.g. empty
        // content with an empty image list and no topic returns true.
        if(TextUtils.isEmpty(content) == false
                || (this.images != null && this.images.isEmpty() == false)
                || topic != null){
            return false;
        }
        return true;
    }

    public boolean isVisible() {
        return !demoted && !locked;
    }

    @Override
    public String getKey() {
        return String.valueOf(replyId);
    }


    public CharSequence getDisplayContent(){
        return getContent();
    }
}
