/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The media the renderers read.
 */
public interface SampleSource {

    /**
     * Stand-in only (r1.4's sources read samples themselves): gives the MediaPlayer that plays for
     * the renderers its data source.
     */
    void open(MediaPlayer player) throws IOException;
}
