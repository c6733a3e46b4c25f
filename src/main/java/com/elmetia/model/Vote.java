package com.elmetia.model;

import java.util.ArrayList;

import com.elmetia.core.Keyed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a vote attached to a topic: its total, type, end time, whether the user voted, per-option
 * counters, option descriptions and child topics. After fromJSON, each of the three lists is a
 * fresh list, empty when its array is missing, while a Vote that was never parsed keeps them null
 * as set in the constructor. Options and child topics get their position in the source array as
 * index, which VoteOption also uses as its key.
 */
public class Vote implements Keyed,JsonModel {

    public int topicId;
    public int total;
    public int type;
    public int endTime;
    public boolean voted;

    public static class VoteCounter implements Keyed,JsonModel {
        public int count;
        public boolean selected;

        public static VoteCounter parse(JSONObject source) {
            VoteCounter counter = new VoteCounter();
            counter.fromJSON(source, null);
            return counter;
        }

        @Override
        public void fromJSON(JSONObject data, String category) {
            if (data == null) {
                return;
            }
            this.count = data.optInt("count");
            // Any positive select value marks the counter as selected.
            this.selected = data.optInt("select") > 0;
        }

        @Override
        public String getKey() {
            return null;
        }


    }

    public ArrayList<VoteCounter> counters;
    public ArrayList<VoteOption> options;
    public ArrayList<Topic> childTopics;

    public static class VoteOption implements Keyed,JsonModel {
        public String desc;
        public String iconUrl;
        public int type;
        public int typeId;
        /**
         * index is not read from JSON; Vote.fromJSON sets it to the option's array position, so an
         * option parsed alone keeps 0 and key "0".
         */
        public int index;

        public static VoteOption parse(JSONObject data) {
            VoteOption option = new VoteOption();
            option.fromJSON(data, null);
            return option;
        }

        @Override
        public void fromJSON(JSONObject data, String category) {
            if (data == null) {
                return;
            }
            this.desc = data.optString("desc");
            this.iconUrl = data.optString("icon_url");
            this.type = data.optInt("type");
            this.typeId = data.optInt("type_id");
        }

        @Override
        public String getKey() {
            return index + "";
        }

    }

    /**
     * parse(null) returns a Vote whose lists are still null, since fromJSON returns early.
     */
    public static Vote parse(JSONObject data) {
        Vote vote = new Vote();
        vote.fromJSON(data, null);
        return vote;
    }

    public Vote() {
        counters = null;
        options = null;
        childTopics = null;
        voted = false;
    }

    @Override
    public void fromJSON(JSONObject data, String category) {
        if (data == null) {
            return;
        }

        this.topicId = data.optInt("topic_id");
        this.total = data.optInt("total");

        JSONArray counterSource = data.optJSONArray("counters");
        // Each call replaces counters with a new list, so a reparsed Vote drops counters from
        // earlier data.
        this.counters = new ArrayList<VoteCounter>();
        if (counterSource != null) {
            for (int i = 0; i < counterSource.length(); i++) {
                VoteCounter voteCounter = new VoteCounter();
                voteCounter = voteCounter.parse(counterSource.optJSONObject(i));
                counters.add(voteCounter);
            }
        }
        voted = data.optInt("total") > 0;
        this.type = data.optInt("type");
        this.endTime = data.optInt("end_time");
        // The final voted value comes from the voted key; any positive number means true.
        this.voted = data.optInt("voted") > 0;

        JSONArray optionsSource = data.optJSONArray("options");
        this.options = new ArrayList<VoteOption>();

        if (optionsSource != null) {
            for (int i = 0; i < optionsSource.length(); i++) {
                VoteOption option = new VoteOption();
                option = option.parse(optionsSource.optJSONObject(i));
                // e.g. the third option in the array gets index 2 and key "2".
                option.index = i;
                options.add(option);
            }
        }

        JSONArray topicsSource = data.optJSONArray("child_topics");
        this.childTopics = new ArrayList<Topic>();
        if (topicsSource != null) {
            for (int i = 0; i < topicsSource.length(); i++) {
                Topic topic = new Topic();
                topic = topic.parse(topicsSource.optJSONObject(i));
                // Child topics get the same positional index in Topic.index.
                topic.index = i;
                childTopics.add(topic);
            }
        }
    }

    @Override
    public String getKey() {
        return String.valueOf(topicId);
    }
}
