/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.upstream;

import android.os.Handler;

/**
 * The bandwidth meter the data source reports to. MediaPlayer transfers the data itself and
 * reports no samples, so this meter has no estimate to give.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter {

    /**
     * @param eventHandler the handler the listener would be called on
     */
    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
