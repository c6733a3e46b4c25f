package com.elmetia.feed.cell;

import com.elmetia.core.Keyed;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;

import java.util.List;

/**
 * A post shown as a feed row: a topic, a reply, a reply's answer, a feed entry, a friend's update
 * or a promoted app. The parent is the post it answers (a reply's topic), or null. A removed post
 * has lost its content on the server.
 */
public interface FeedItem extends Keyed {

    FeedItem getParent();

    String getTitle();

    CharSequence getContent();

    List<String> getImages();

    UserModel getCreator();

    long getCreateTime();

    VideoModel getVideo();

    boolean isRemoved();
}
