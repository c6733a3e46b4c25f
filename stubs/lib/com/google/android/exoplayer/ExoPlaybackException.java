/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

/**
 * A failure while opening or playing the media.
 */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
