/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Renders the text track of the media to a {@link TextRenderer}. MediaPlayer reports no text for
 * the media this project plays, so the text renderer is never called.
 */
public class TextTrackRenderer extends TrackRenderer {

    /**
     * @param textRendererLooper the looper of the thread the text renderer would be called on
     */
    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        super(source);
    }
}
