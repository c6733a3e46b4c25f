/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.extractor;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

/**
 * The media at one URI, read through a data source. Every renderer built on one instance reads the
 * same media.
 */
public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DefaultUriDataSource dataSource;

    /**
     * MediaPlayer keeps its own buffer, so the allocator and the buffer size are not used.
     */
    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public void open(MediaPlayer player) throws IOException {
        dataSource.open(player, uri);
    }
}
