/*
 * Builds ExoPlayer renderers for progressive playback of a single URI and hands them to a
 * KTVideoViewExo. Video, audio and text renderers all read one ExtractorSampleSource, and their
 * events go to the player on its main handler. Nothing is held after building, so onReleased has
 * nothing to free.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class ExoRendererBuilder implements KTVideoViewExo.PlayerListener {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExoRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(KTVideoViewExo player) {
        // Buffer memory is allocated in 64 KiB pieces, and the sample source below may buffer up
        // to 1 MiB (1048576 bytes), that is 16 such pieces.
        DefaultAllocator allocator = new DefaultAllocator(65536);
        // Bandwidth estimates are posted on the player's main handler with no listener attached.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        DefaultUriDataSource dataSoruce = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

        // build video and analyse source
        ExtractorSampleSource sampleSource =  new ExtractorSampleSource(uri, dataSoruce, allocator,
                1048576);
        // Scales frames to fit the surface, allows up to 5000 ms to join playback, and notifies
        // the player once 50 dropped frames accumulate.
        MediaCodecVideoTrackRenderer videoRender = new MediaCodecVideoTrackRenderer(
                context, sampleSource,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, player.getMainHandler(), player, 50);

        // build audio
        MediaCodecAudioTrackRenderer audioRender = new MediaCodecAudioTrackRenderer(sampleSource,
                null, true, player.getMainHandler(), player,
                AudioCapabilities.getCapabilities(context));

        // invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[4];
        // The audio renderer has no DRM session manager and plays clear samples without keys.
        // Slots 0–2 are filled here, and slot 3 stays null when the array is passed on.
        renderers[0] = videoRender;
        renderers[1] = audioRender;
        renderers[2] = new TextTrackRenderer(sampleSource, player, player.getMainHandler().getLooper());

        // The player receives the renderers together with the bandwidth meter they were built
        // with.
        player.injectRenderers(renderers, bandwidthMeter);
    }

    @Override
    public void onReleased() {
    }

}
