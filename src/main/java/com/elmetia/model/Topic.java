/*
 * Models a topic parsed from JSON (identity, text, counters, moderation and per-user flags, share
 * options, image URLs, a video style, vote data and rich links) and serves as the root feed item,
 * having no parent. fromJSON derives several fields from raw values: millisecond times, moderation
 * flags from one topped number, and an image list that falls back to the topic url; for video
 * topics it moves the first image into the video thumbnail. TopicState carries per-user state that
 * applyTo copies onto a topic, VideoOptions reads style_opts, and toJSON writes a subset of fields
 * back out as a string.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Keyed;
import com.elmetia.feed.cell.FeedItem;
import com.elmetia.feed.cell.RichLink;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic implements Keyed, FeedItem,JsonModel {
    public String platform;
    public long topicId;
    public String title;
    
    /**
     * content and links are read only through getters; getDisplayContent merges them.
     */
    private String content;
    private List<RichLink> links;
    
    public ArrayList<String> images;
    public ArrayList<Reply> replies;

    public int likeCount;
    /**
     * The plain values are server seconds; the Millis values are the same times multiplied by 1000
     * in fromJSON.
     */
    public long createTime, createTimeMillis;
    public long modifyTime, modifyTimeMillis;

    public int replyCount;
    public int favoriteCount;

    public boolean liked;
    public boolean reported;
    public boolean favorited;

    public boolean topped;
    public boolean demoted;
    public boolean locked;

    public boolean highlighted;
    public UserModel creator;
    public String url;

    public Vote voteData;
    public int category;
    public int index;
    public String shareTitle;
    public String shareSummary;
    public String shareImageUrl;
    public String shareUrl;

    public ShareReward shareReward;

    /**
     * style 2 is handled as video in fromJSON; styleValue is the raw style_value, read for every
     * style.
     */
    public int style,styleValue;
    public String tag;
    public VideoModel videoStyle;
    public VideoOptions styleOptions;

    /**
     * Per-user state of one topic, keyed by the same topic id as the Topic itself so the two can
     * be matched.
     */
    public static class TopicState implements Keyed, JsonModel {

        public long topicId;

        boolean liked;
        boolean favorited;

        ArrayList<Reply> replies = null;

        ShareReward shareReward;

        /**
         * Every field is overwritten, including with null: a state parsed without replies or
         * share_reward clears those fields on the topic.
         */
        public void applyTo(Topic topic) {
            topic.favorited = favorited;
            topic.liked = liked;
            topic.replies = replies;
            topic.shareReward = shareReward;
        }

        TopicState() {
        }

        @Override
        public void fromJSON(JSONObject data, String category) {
            if (data == null) {
                return;
            }

            topicId = data.optLong("topic_id");
            // The server sends these flags as numbers; any positive value counts as true.
            liked = data.optInt("is_liked") > 0;
            favorited = data.optInt("is_favorited") > 0;
            JSONArray replySource = data.optJSONArray("replies");
            if (replySource != null) {
                replies = new ArrayList<Reply>();
                for (int i = 0; i < replySource.length(); i++) {
                    Reply reply = new Reply();
                    reply = reply.parse(replySource.optJSONObject(i));
                    replies.add(reply);
                }
            }
            JSONObject rewardSource = data.optJSONObject("share_reward");
            if (rewardSource != null) {
                shareReward = ShareReward.parse(rewardSource);
            }
        }

        @Override
        public String getKey() {
            return String.valueOf(topicId);
        }


    }

    /**
     * Reads "duration" and "video_url" from a topic's "style_opts". For a vote topic (style 1)
     * duration is the time left to vote, in seconds.
     */
    public static class VideoOptions implements Keyed,JsonModel{

        final String durationKey = "duration";
        final String videoUrlKey = "video_url";

        public int duration;
        public String videoUrl;

        public static VideoOptions parse(JSONObject data) {
            VideoOptions videoOptions = new VideoOptions();
            videoOptions.fromJSON(data, null);
            return videoOptions;
        }

        @Override
        public void fromJSON(JSONObject data, String category) {
            if (data == null){
                return;
            }

            // Missing keys leave duration 0 and videoUrl as an empty string.
            duration = data.optInt(durationKey);
            videoUrl = data.optString(videoUrlKey);

        }

        @Override
        public String getKey(){
            return null;
        }
    }

    public static Topic parse(JSONObject data) {
        Topic topic = new Topic();
        topic.fromJSON(data, null);
        return topic;
    }

    public boolean isVisible() {
        return !demoted && !locked;
    }

    @Override
    public void fromJSON(JSONObject data, String category) {
        if (data == null) {
            return;
        }

        this.platform = data.optString("platform");
        this.topicId = data.optLong("topic_id");
        // A zero or missing topic_id falls back to click_value, e.g. {"click_value": 42} gives
        // topicId 42 and key "42".
        if (topicId == 0) {
            this.topicId = data.optLong("click_value");
        }

        JSONObject creatorSource = data.optJSONObject("creator");
        if (creatorSource != null) {
            creator = UserModel.createFromJSON(creatorSource);
        }

        this.title = data.optString("title");
        // Trimming means a whitespace-only title or content becomes empty, so isRemoved treats it
        // as absent.
        if (title != null) {
            title = title.trim();
        }
        this.content = data.optString("content");
        if (content != null) {
            content = content.trim();
        }
        this.likeCount = data.optInt("like_count");
        createTime = data.optLong("create_time");
        // e.g. create_time 1500 gives createTimeMillis 1500000.
        createTimeMillis = createTime * 1000;
        modifyTime = data.optLong("modify_time");
        this.modifyTimeMillis = modifyTime * 1000;
        // One topped number drives two flags: positive sets topped, negative sets demoted, zero
        // sets neither; e.g. -1 gives demoted true and isVisible false.
        this.topped = data.optInt("topped") > 0;
        this.demoted = data.optInt("topped") < 0;
        this.locked = data.optInt("locked") > 0;
        this.url = data.optString("url");

        this.shareUrl = data.optString("share_url");
        // Without share_options the share image, title and summary keep their previous values,
        // null on a fresh topic.
        JSONObject shareOptions = data.optJSONObject("share_options");
        if (shareOptions != null) {
            this.shareImageUrl = shareOptions.optString("image_url");
            this.shareTitle = shareOptions.optString("title");
            this.shareSummary = shareOptions.optString("summary");
        }

        // With an images array, entries with an empty url are skipped, so an array of only blank
        // entries gives an empty list; without the array, a non-empty url becomes the single
        // image. An empty array does not trigger the url fallback.
        JSONArray imagesSourceArray = data.optJSONArray("images");
        if (imagesSourceArray != null) {
            images = new ArrayList<String>();
            for (int i = 0; i < imagesSourceArray.length(); i++) {
                JSONObject sourceJson = imagesSourceArray.optJSONObject(i);
                String url = sourceJson.optString("url");
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                images.add(url);
            }
        } else if (!TextUtils.isEmpty(this.url)) {
            images = new ArrayList<String>();
            images.add(this.url);
        }

        JSONObject rewardSource = data.optJSONObject("share_reward");
        if (rewardSource != null) {
            shareReward = ShareReward.parse(rewardSource);
        }

        replyCount = data.optInt("reply_count");
        favoriteCount = data.optInt("favorite_count");
        highlighted = data.optInt("highlighted") > 0;

        liked = data.optInt("is_liked") > 0;
        reported = data.optInt("is_reported") > 0;
        favorited = data.optInt("is_favorited") > 0;

        /*
        *parse videoStyle
        * */
        style = data.optInt("style");

        // For video topics, style_value is stored as the video timestamp, and style_opts supplies
        // the duration, the signdata and one VideoUrl per video_urls entry, each with its q_name
        // and url.
        if (style == 2){
            if (videoStyle == null){
                videoStyle = new VideoModel();
            }
            videoStyle.timestamp = data.optInt("style_value");

            JSONObject styleOpts = data.optJSONObject("style_opts");
            if (styleOpts != null){

                videoStyle.duration = styleOpts.optLong("duration");
                videoStyle.signType = styleOpts.optString("signdata");

                JSONArray array = styleOpts.optJSONArray("video_urls");

                for (int i = 0;array != null && i < array.length();i++){
                    JSONObject video = array.optJSONObject(i);
                    VideoModel.VideoUrl videoUrl = new VideoModel.VideoUrl();
                    videoUrl.qualityName = video.optString("q_name");
                    videoUrl.url = video.optString("url");
                    videoStyle.urls.add(videoUrl);
                }
            }// end of styleOpts

            // Clearing moves the image into the video thumbnail, so a video topic reports no
            // images. isRemoved() still holds false through videoStyle.
            if (images != null && !images.isEmpty()){
                videoStyle.thumbnailUrl = images.get(0);
                images.clear();
            }

        }// end of style == video


        // Read for every style, so a video topic also has styleValue and styleOptions filled from
        // the same style_value and style_opts.
        styleValue = data.optInt("style_value");

        JSONObject styleOpts = data.optJSONObject("style_opts");
        if (styleOpts != null){
            styleOptions = VideoOptions.parse(styleOpts);
        }

        JSONObject voteSource = data.optJSONObject("vote_data");
        if (voteSource != null) {
            voteData = Vote.parse(voteSource);
        }

        this.category = data.optInt("category");

        JSONObject extendOpts = data.optJSONObject("extend_opts");
        // With extend_opts present, a links array replaces the list contents while reusing the
        // list object, and a missing links array sets links to null; without extend_opts, links
        // keeps its previous value.
        if(extendOpts != null){
            JSONArray array = extendOpts.optJSONArray("links");
            if(array != null){
                if(links == null){
                    links = new ArrayList<RichLink>();
                }
                links.clear();
                for(int i = 0; i < array.length(); i++){
                    JSONObject item = array.optJSONObject(i);
                    RichLink richLink = new RichLink();
                    richLink.fromJSON(item, null);
                    links.add(richLink);
                }
            } else{
                links = null;
            }
        }

    }

    /**
     * Returns the JSON text rather than an object, or null after logging if building it fails.
     * Flags are written as booleans; style, video, vote data, links, share reward and share title
     * are not written, and the share image URL and summary go under top-level image_url and
     * summary keys.
     */
    public String toJSON() {
        try {
            JSONObject json = new JSONObject();

            json.put("platform", platform);
            json.put("topic_id", topicId);
            json.put("title", title);
            json.put("content", content);
            json.put("create_time", createTime);
            json.put("modify_time", modifyTime);
            json.put("like_count", likeCount);
            json.put("is_liked", liked);
            json.put("is_reported", reported);
            json.put("is_favorited", favorited);
            json.put("url", url);
            json.put("reply_count", replyCount);
            json.put("favorite_count", favoriteCount);
            json.put("highlighted", highlighted);
            json.put("topped", topped);
            json.put("locked", locked);
            json.put("share_url", shareUrl);
            json.put("category", category);
            json.put("image_url", shareImageUrl);
            json.put("summary", shareSummary);

            // Each image URL is wrapped as an object with a url key, the same shape fromJSON
            // reads.
            if (images != null) {
                JSONArray imageArray = new JSONArray();
                for (String imageUrl : images) {
                    JSONObject item = new JSONObject();
                    item.put("url", imageUrl);
                    imageArray.put(item);
                }
                json.put("images", imageArray);
            }

            if (creator != null) {
                json.put("creator", creator.toJSON());
            }

            return json.toString();
        } catch (Exception e) {
            KTLog.d("KTTopicModel", "", e);
        }

        return null;
    }

    @Override
    public String getKey() {
        return String.valueOf(topicId);
    }

    public List<RichLink> getLinks() {
        return links;
    }

    @Override
    public FeedItem getParent() {
        // A topic is the top of the feed hierarchy; Reply returns its topic here.
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getContent() {
        return content;
    }

    public CharSequence getDisplayContent() {
        // Each link's linkify gets the output of the previous one, so the result carries every
        // link, e.g. two links give linkify(linkify(content)) in list order; with no links the
        // plain content is returned.
        List<RichLink> richLinks = getLinks();
        if(richLinks != null && richLinks.isEmpty() == false){
            CharSequence builder = content;
            for(RichLink link : richLinks){
                builder = link.linkify(builder);
            }
            return builder;
        }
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
        return videoStyle;
    }

    @Override
    public boolean isRemoved() {
        // Present if any of title, content, images or video style is set; e.g. a title of spaces
        // trimmed to empty, empty content and no images or video returns true.
        if(TextUtils.isEmpty(title) == false
                || TextUtils.isEmpty(content) == false
                || (this.images != null && this.images.isEmpty() == false)
                || videoStyle != null){
            return false;
        }
        return true;
    }
}
