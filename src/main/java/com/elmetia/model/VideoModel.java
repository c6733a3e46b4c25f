/*
 * Describes a video from two sources: a server JSON object giving its id, token and key, and a
 * locally stored JSON string giving its path, media id, size, playback urls and thumbnail.
 * toJsonString writes back the string form. fromJSON reads the object first and then the string,
 * so values taken from the string replace those from the object. getThumbnailUrl falls back to a
 * "videothumbnail:" form of the local path, and getVideoSizes reads the file's display dimensions.
 */
package com.elmetia.model;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Keyed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel implements Keyed, JsonSerializable, JsonModel {

	public Uri uri;
	public String path;
	public long duration;
	public String origId;
	public long size;
	public String title;
	public String mimeType;
	public boolean enabled;
	public int videoId;
	public String signType;
	public String token;
	public String key;
	public String thumbnailUrl;
	public long timestamp;
	/**
	 * fromJSON appends parsed urls to this list without clearing it first.
	 */
	public ArrayList<VideoUrl> urls = new ArrayList<VideoModel.VideoUrl>();

	public String getThumbnailUrl() {
		// The server thumbnail wins. With an empty thumbnailUrl and path "/sdcard/a.mp4", the
		// result is "videothumbnail:/sdcard/a.mp4", and with neither the result is null.
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			return thumbnailUrl;
		} else {
			if (!TextUtils.isEmpty(path)) {
				return "videothumbnail:" + path;
			}
		}
		return null;
	}

	@Override
	public String getKey() {
		// String concatenation turns a null origId into the text "null".
		return origId + "";
	}

	public static class VideoUrl {
		public String url;
		public String qualityName;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonObjStr) {
		if (jsonObj != null) {
			this.videoId = jsonObj.optInt("video_id");
			JSONObject sourceData = jsonObj.optJSONObject("source_data");
			// token and key come from a nested "source_data" object when one exists, otherwise
			// from the top level.
			if (sourceData != null) {
				this.token = sourceData.optString("token");
				this.key = sourceData.optString("key");
			} else {
				this.token = jsonObj.optString("token");
				this.key = jsonObj.optString("key");
			}
		}
		// The string form is parsed separately. Its "videoId" replaces the value read above, so
		// object "video_id" 12 with a string lacking "videoId" ends as 0.
		if (!TextUtils.isEmpty(jsonObjStr)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonObjStr);
				this.path = jsonObject.optString("path");
				this.duration = jsonObject.optLong("duration");
				this.origId = jsonObject.optString("origId");
				this.size = jsonObject.optLong("size");
				this.title = jsonObject.optString("title");
				this.mimeType = jsonObject.optString("mimeType");
				this.enabled = jsonObject.optBoolean("isEnabled");
				// The content uri is rebuilt from the media id under the external video collection
				// only when an id was stored.
				if (!TextUtils.isEmpty(origId)) {
					uri = Uri.withAppendedPath(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, origId);
				}
				JSONArray urlsObj = jsonObject.optJSONArray("urls");
				for (int i = 0; urlsObj != null && i < urlsObj.length(); i++) {
					JSONObject jsonObject2 = urlsObj.optJSONObject(i);
					VideoUrl videoUrl = new VideoUrl();
					videoUrl.qualityName = jsonObject2.optString("qName");
					videoUrl.url = jsonObject2.optString("url");
					urls.add(videoUrl);
				}

				videoId = jsonObject.optInt("videoId");
				thumbnailUrl = jsonObject.optString("thumbnailUrl");
				signType = jsonObject.optString("signType");

			} catch (JSONException e) {
				KTLog.e("KTVideoModel", "fromJSON failed", e);
			}
		}
	}

	@Override
	public String toJsonString() {
		String str = null;
		// Returns null when there is no local path. Otherwise it writes the keys that fromJSON
		// reads from the string, so uri is rebuilt on reload, while token and key are not written.
		if (!TextUtils.isEmpty(path)) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("duration", duration);
				jsonObj.put("origId", origId);
				jsonObj.put("size", size);
				jsonObj.put("path", path);
				jsonObj.put("title", title);
				jsonObj.put("mimeType", mimeType);
				jsonObj.put("isEnabled", enabled);
				JSONArray array = new JSONArray();
				for (int i = 0; i < urls.size(); i++) {
					VideoUrl videoUrl = urls.get(i);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("url", videoUrl.url);
					jsonObject.put("qName", videoUrl.qualityName);
					array.put(jsonObject);
				}

				jsonObj.put("urls", array);
				jsonObj.put("videoId", videoId);
				jsonObj.put("thumbnailUrl", thumbnailUrl);
				jsonObj.put("signType", signType);
				str = jsonObj.toString();
			} catch (JSONException e) {
				str = null;
				KTLog.e("KTVideoModel", "toJSON failed", e);
			}
		}
		return str;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public int[] getVideoSizes() {
		// Returns width then height, swapped when rotation is 90 or 270. For example, 1920x1080
		// rotated 90 gives {1080, 1920}. Missing metadata reads as 0. A bad path or unparsable
		// number throws a RuntimeException, which returns null. The retriever is released in every
		// case.
		if (!TextUtils.isEmpty(path)) {
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			try {
			retr.setDataSource(path);
			int width = 0;
			int height = 0;
			boolean swap = false;
			int rotation = 0;
			String widthStr = retr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			if (!TextUtils.isEmpty(widthStr)) {
				width = Integer.parseInt(widthStr);
			}
			String heightStr = retr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			if (!TextUtils.isEmpty(heightStr)) {
				height = Integer.parseInt(heightStr);
			}
			String rotationStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			if(!TextUtils.isEmpty(rotationStr)){
				rotation = Integer.parseInt(rotationStr);
			}
			if(rotation==90||rotation==270){
				swap = true;
			}
			int[] sizes = new int[2];
			sizes[0] = swap?height:width;
			sizes[1] = swap?width:height;
			return sizes;
			} catch (RuntimeException e) {
				return null;
			} finally {
				try {
					retr.release();
				} catch (Exception e) {
					KTLog.e("KTVideoModel", "release failed", e);
				}
			}
		}
		return null;
	}
}
