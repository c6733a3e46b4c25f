/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

import android.media.MediaPlayer;

/**
 * One track of the media (video, audio or text) that the player renders.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** The media this renderer reads; null for a renderer that reads none. */
    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    /**
     * Stand-in only: called by the player when it has made the MediaPlayer that plays the media.
     */
    void attach(MediaPlayer player) {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
