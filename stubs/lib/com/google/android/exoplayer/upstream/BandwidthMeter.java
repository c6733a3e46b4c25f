/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.upstream;

/**
 * Estimates the bandwidth from the data transferred.
 */
public interface BandwidthMeter {

    /**
     * Hears bandwidth samples; MediaPlayer gives none, so nothing is reported here.
     */
    interface EventListener {
    }
}
