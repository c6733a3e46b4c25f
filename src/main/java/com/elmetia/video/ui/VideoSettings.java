/*
 * Holds mutable display options for one video: its model, topic, fullscreen and visibility flags,
 * width and aspect ratio.
 */
package com.elmetia.video.ui;

import android.view.View;

import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.model.VideoModel;

public class VideoSettings {
	
	public VideoModel video;
	public Topic topic;
	public boolean fullscreen = false;
	/**
	 * Defaults to 80% of the card width, truncated by the cast; a card width of 401 gives 320.
	 */
	public int width = (int) ((double) LayoutMetrics.cardWidth * 0.8);
	public double aspectRatio = 1.67;
	
	public View container;
	public ImageLoader controller;
	public boolean ready;
	public boolean visible = false;
}
