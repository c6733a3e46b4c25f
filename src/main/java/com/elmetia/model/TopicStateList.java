package com.elmetia.model;

/**
 * The per-player states of a set of topics (liked, favourited, latest replies, share reward),
 * under "states"; each is applied to its topic with Topic.TopicState.applyTo.
 */
public class TopicStateList extends Paginator<Topic.TopicState> {

	public TopicStateList() {
		super("states", Topic.TopicState.class);
	}
}
