/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;

/**
 * Renders the video track onto the surface sent with {@link #MSG_SET_SURFACE}, and reports the
 * video's size to its listener.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    /**
     * Hears about the video as it is rendered.
     */
    public interface EventListener {
        /**
         * @param unappliedRotationDegrees rotation the surface still has to apply (0 here)
         * @param pixelWidthHeightRatio width over height of one pixel (1 here)
         */
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Message type whose message is the Surface to render to, or null for none. */
    public static final int MSG_SET_SURFACE = 1;

    private final Handler eventHandler;
    private final EventListener eventListener;
    private MediaPlayer player;
    private Surface surface;

    /**
     * MediaPlayer scales to fit (the only scaling mode used here), joins playback at once and
     * reports no dropped frames, so those three arguments are not used.
     *
     * @param eventHandler the handler the listener is called on
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, int videoScalingMode,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    void attach(MediaPlayer player) {
        this.player = player;
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
                if (eventHandler == null || eventListener == null) {
                    return;
                }
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onVideoSizeChanged(width, height, 0, 1f);
                    }
                });
            }
        });
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
            if (player != null) {
                player.setSurface(surface);
            }
        }
    }
}
