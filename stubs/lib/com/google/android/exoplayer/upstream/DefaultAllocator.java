/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.upstream;

/**
 * Hands out the memory a sample source buffers media in. MediaPlayer keeps its own buffer, so
 * nothing is handed out here.
 */
public final class DefaultAllocator {

    /**
     * @param individualAllocationSize the size in bytes of each block
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
