/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

/**
 * The audio encodings the device's output can play. MediaPlayer picks the output format itself,
 * so one plain value stands for every device here.
 */
public final class AudioCapabilities {

    private static final AudioCapabilities DEFAULT = new AudioCapabilities();

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return DEFAULT;
    }
}
