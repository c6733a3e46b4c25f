/*
 * Holds a topic or reply draft being composed and round-trips it through a JSON string for local
 * storage. Type 0 is a plain topic and type 1 a reply, which also carries originalTopic. topicId
 * starts as the creation time and doubles as the storage key. updateContentHash fingerprints the
 * editable content so that real edits move lastModifiedTime, and fromJSON recomputes the
 * fingerprint after loading. Images live in a synchronized list because TopicPublishTask reads
 * them from a background thread while compressing.
 */
package com.elmetia.topic;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Keyed;
import com.elmetia.model.DraftImage;
import com.elmetia.model.JsonModel;
import com.elmetia.model.JsonSerializable;
import com.elmetia.model.Topic;
import com.elmetia.model.VideoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDraft implements Keyed, JsonSerializable, JsonModel {
    /**
     * 0 means a new topic and 1 a reply; toJsonString and fromJSON handle originalTopic only for
     * 1.
     */
    public int type = 0;
    /**
     * TopicPublishTask sets 2 while uploading, 3 on success and 0 after failure, cancel or reject.
     */
    public int status;

    /**
     * Serialized as "id" and returned by getKey, so it identifies the draft when saving, removing
     * and tagging list cells.
     */
    public long topicId;

    public List<DraftImage> images;
    public VideoModel video;

    public String content;
    public int category;

    public String title;
    // for reply
    public Topic originalTopic;

    //for sort
    public long lastModifiedTime;

    //action result
    public String failureReason;

    /**
     * topicId and lastModifiedTime get the same millisecond timestamp.
     */
    TopicDraft() {
        this.images = Collections.synchronizedList(new ArrayList<DraftImage>());
        long defaultTime = System.currentTimeMillis();
        this.topicId = defaultTime;
        this.lastModifiedTime = defaultTime;
    }

    public boolean hasImages() {
        return (null != images && !images.isEmpty());
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                // Only jsonString is parsed; jsonObj is ignored. Missing keys fall back to the opt
                // defaults, 0 for numbers and "" for strings.
                this.topicId = obj.optLong("id");
                this.category = obj.optInt("category");
                this.title = obj.optString("title");
                this.content = obj.optString("content");

                this.type = obj.optInt("type");
                this.lastModifiedTime = obj.optLong("lastModifiedTime");
                this.status = obj.optInt("status");

                // The image list is replaced only when the key is present; otherwise the
                // constructor's empty list remains.
                JSONArray array = obj.optJSONArray("images");
                if (null != array) {
                    this.images = Collections.synchronizedList(new ArrayList<DraftImage>());

                    DraftImage ktImg = null;
                    final int imageCount = array.length();
                    for (int i = 0; i < imageCount; ++i) {
                        ktImg = new DraftImage();
                        // Each array element is itself a JSON string, matching how toJsonString
                        // stores image.toJsonString().
                        ktImg.fromJSON(null, array.getString(i));

                        this.images.add(ktImg);
                    }
                }

                String temp = obj.optString("video");
                if (!TextUtils.isEmpty(temp)) {
                    this.video = new VideoModel();
                    this.video.fromJSON(null, temp);
                }
                if (this.type == 1) {
                    this.originalTopic = new Topic();
                    // A reply with no "originalTopic" key makes new JSONObject("") throw, so
                    // failureReason is not read and the exception is only logged.
                    this.originalTopic.fromJSON(new JSONObject(obj.optString("originalTopic")), obj.optString("originalTopic"));
                }

                // failure reason
                this.failureReason = obj.optString("failureReason");
            } catch (Exception e) {
                // Fields read before the exception keep their new values; the others keep their
                // previous values.
                KTLog.d("KTDraft", "", e);
            }
            // On a freshly built draft contentHash is still 0, so this first call sets the hash
            // without changing the loaded lastModifiedTime.
            updateContentHash();
        }
    }

    @Override
    public String toJsonString() {
        try {
            JSONObject object = new JSONObject();
            // Keys written here must match the names fromJSON reads.
            object.put("type", this.type);
            object.put("id", topicId);
            object.put("title", this.title);
            object.put("category", this.category);
            object.put("content", this.content);
            object.put("lastModifiedTime", this.lastModifiedTime);
            object.put("status", this.status);

            if (null != images) {
                JSONArray imagesArray = new JSONArray();
                for (DraftImage image : this.images) {
                    imagesArray.put(image.toJsonString());
                }
                object.put("images", imagesArray);
            }

            if (null != this.video) {
                object.put("video", this.video.toJsonString());
            }
            if (this.type == 1) {
                // A type 1 draft with a null originalTopic throws here, and the method then
                // returns null.
                object.put("originalTopic", this.originalTopic.toJSON());
            }

            // failure reason
            object.put("failureReason", this.failureReason);

            return object.toString();
        } catch (Exception e) {
            KTLog.d("KTDraft", "", e);
        }
        return null;
    }

    @Override
    public String getKey() {
        return String.valueOf(this.topicId);
    }

    /**
     * Only title, content and images count; a draft holding just a video or a category is reported
     * empty.
     */
    public boolean isEmpty() {
        return (TextUtils.isEmpty(title)
                && TextUtils.isEmpty(content)
                && (images == null || images.isEmpty()));
    }

    public void addImage(String url, String localPath, boolean backup) {
        DraftImage image = new DraftImage();
        image.url = url;
        image.localPath = localPath;
        image.needBackup = backup;
        this.images.add(image);
    }

    void cleanupImages() {
        for (DraftImage image : this.images) {
            // Delegates to DraftImage.backupToDisk for every image in the list.
            image.backupToDisk();
        }
    }

    /**
     * 0 means no fingerprint has been taken yet.
     */
    private int contentHash;

    /**
     * The fingerprint joins content, category and each image's localPath; title, type and video
     * are left out. For example, content "hi", category 3 and no images give "hi3", and null
     * content appends "null". The method returns true when the hash changed, but lastModifiedTime
     * moves only if an earlier hash existed, so the first computation never counts as an edit.
     */
    public boolean updateContentHash() {
        StringBuilder b = new StringBuilder();
        b.append(content);
        b.append(category);
        if (images != null) {
            for (DraftImage image : this.images) {
                b.append(image.localPath);
            }
        }

        int newHashCode = b.toString().hashCode();
        boolean dirty = newHashCode != this.contentHash;
        if (dirty && this.contentHash != 0) {
            this.lastModifiedTime = System.currentTimeMillis();
        }
        this.contentHash = newHashCode;
        return dirty;
    }
}
