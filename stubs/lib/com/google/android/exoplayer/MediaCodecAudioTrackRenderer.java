/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Renders the audio track. MediaPlayer plays the audio of the media it opens, so this renderer
 * only names the source, and has nothing to report to its listener.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    /**
     * Hears about the audio as it is rendered; nothing is reported here.
     */
    public interface EventListener {
    }

    /**
     * @param drmSessionManager null: this project plays no protected media
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities) {
        super(source);
    }
}
