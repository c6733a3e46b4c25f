/*
 * Holds one feed response split into five lists (topics, image topics, video topics, collections
 * and games) plus a flag for more collections. fromJSON clears each list and refills it from its
 * own array key, so a second parse replaces rather than appends. The getters return the lists
 * themselves, not copies.
 */
package com.elmetia.pagination;

import com.elmetia.model.Collection2;
import com.elmetia.model.Game;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Topic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicFeed implements JsonModel {
	/**
	 * The lists are created once and reused, so a caller holding a getter's result sees it change
	 * on the next parse.
	 */
	private ArrayList<Topic>		topics			= new ArrayList<Topic>();
	private ArrayList<Topic>		topicImages		= new ArrayList<Topic>();
	private ArrayList<Topic>		topicVideos		= new ArrayList<Topic>();
	private ArrayList<Collection2>	collections		= new ArrayList<Collection2>();
	private ArrayList<Game>			games			= new ArrayList<Game>();
	private boolean					collectionMore	= false;
	
	public ArrayList<Topic> getTopics() {
		return topics;
	}
	
	public ArrayList<Topic> getTopicImages() {
		return topicImages;
	}
	
	public ArrayList<Topic> getTopicVideos() {
		return topicVideos;
	}
	
	public boolean hasMoreCollections() {
		return collectionMore;
	}
	
	public ArrayList<Collection2> getCollections() {
		return collections;
	}
	
	public ArrayList<Game> getGames() {
		return games;
	}
	
	@Override
	public void fromJSON(JSONObject jobj, String oAuthVersion) {
		topics.clear();
		// A missing key yields an empty list; each element goes through Topic.parse and is added
		// as returned, in array order.
		JSONArray array = jobj.optJSONArray("topics");
		int len = null == array ? 0 : array.length();
		for (int i = 0; i < len; ++i) {
			Topic topic = Topic.parse(array.optJSONObject(i));
			topics.add(topic);
		}
		
		topicImages.clear();
		array = jobj.optJSONArray("topic_images");
		len = null == array ? 0 : array.length();
		for (int i = 0; i < len; ++i) {
			Topic topic = Topic.parse(array.optJSONObject(i));
			topicImages.add(topic);
		}
		
		topicVideos.clear();
		array = jobj.optJSONArray("topic_videos");
		len = null == array ? 0 : array.length();
		for (int i = 0; i < len; ++i) {
			Topic topic = Topic.parse(array.optJSONObject(i));
			topicVideos.add(topic);
		}
		
		// Any positive collection_more counts as true; a missing key gives 0 and so false.
		collectionMore = jobj.optInt("collection_more") > 0;
		collections.clear();
		array = jobj.optJSONArray("collections");
		len = null == array ? 0 : array.length();
		for (int i = 0; i < len; ++i) {
			Collection2 collection = Collection2.parse(array.optJSONObject(i));
			collections.add(collection);
		}
		
		games.clear();
		array = jobj.optJSONArray("games");
		len = null == array ? 0 : array.length();
		for (int i = 0; i < len; ++i) {
			Game game = Game.parse(array.optJSONObject(i));
			games.add(game);
		}
	}
}
