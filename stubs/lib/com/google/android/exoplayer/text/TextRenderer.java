/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.text;

/**
 * Receives the text (subtitles) of a text track. MediaPlayer reports no text for the media this
 * project plays, so nothing is delivered here.
 */
public interface TextRenderer {
}
