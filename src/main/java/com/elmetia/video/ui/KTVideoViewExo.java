package com.elmetia.video.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elmetia.core.AppConfig;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.lanvotec.util.KTLog;

/**
 * The video view of the player pages: a SurfaceView that plays one URI with ExoPlayer, through
 * renderers an {@link ExoRendererBuilder} builds. The player is made on the first start and
 * dropped by stop, so a later start or seek opens the URI again. The view keeps the video's aspect
 * ratio inside the space it is given.
 */
public class KTVideoViewExo extends SurfaceView implements VideoPlayer, SurfaceHolder.Callback,
        ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, TextRenderer {

    /**
     * Builds the renderers for the view's URI and hands them to injectRenderers; told when the
     * player they went to is released.
     */
    public interface PlayerListener {
        void buildRenderers(KTVideoViewExo player);

        void onReleased();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PlayerListener rendererBuilder;

    /**
     * Read by the pages' polling threads too, so each use reads it once.
     */
    private volatile ExoPlayer player;

    private TrackRenderer videoRenderer;

    private Surface surface;

    private MediaPlayer.OnCompletionListener completionListener;

    private boolean playWhenReady;

    /**
     * Where playback starts when the player is made; set by a seek while there is none.
     */
    private long pendingSeekMs;

    /**
     * Width over height of the video, 0 until the video renderer reports its size.
     */
    private float videoAspectRatio;

    public KTVideoViewExo(Context context) {
        super(context);
        init();
    }

    public KTVideoViewExo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KTVideoViewExo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * The handler the renderers report on.
     */
    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Called by the renderer builder with the renderers in the order video, audio, text; empty
     * slots get a renderer that renders nothing. The bandwidth meter is the one the builder's data
     * source reports to; nothing here reads it.
     */
    public void injectRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i] == null) {
                renderers[i] = new DummyTrackRenderer();
            }
        }
        videoRenderer = renderers[0];
        player = ExoPlayer.Factory.newInstance(renderers.length);
        player.addListener(this);
        player.seekTo(pendingSeekMs);
        player.prepare(renderers);
        if (surface != null) {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
        player.setPlayWhenReady(playWhenReady);
    }

    private void preparePlayer() {
        if (player == null && rendererBuilder != null) {
            rendererBuilder.buildRenderers(this);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            videoRenderer = null;
            rendererBuilder.onReleased();
        }
        pendingSeekMs = 0;
    }

    private static String getUserAgent(Context context) {
        return "ElmeTia/" + AppConfig.getVersion(context) + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void start() {
        playWhenReady = true;
        if (player == null) {
            preparePlayer();
        } else {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Stops playback and drops the player; the URI stays, for a later start.
     */
    @Override
    public void stop() {
        playWhenReady = false;
        releasePlayer();
    }

    @Override
    public void release() {
        stop();
        rendererBuilder = null;
    }

    /**
     * Sets the URI to play from its start; playback waits for start.
     */
    @Override
    public void setVideoURI(Uri uri) {
        releasePlayer();
        rendererBuilder = new ExoRendererBuilder(getContext(), getUserAgent(getContext()), uri);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * In ms; ExoPlayer.UNKNOWN_TIME (-1) until the media is open.
     */
    @Override
    public long getDuration() {
        ExoPlayer player = this.player;
        return player != null ? player.getDuration() : ExoPlayer.UNKNOWN_TIME;
    }

    @Override
    public void seekTo(int i) {
        ExoPlayer player = this.player;
        if (player != null) {
            player.seekTo(i);
        } else {
            pendingSeekMs = i;
        }
    }

    @Override
    public long getCurrentPosition() {
        ExoPlayer player = this.player;
        return player != null ? player.getCurrentPosition() : pendingSeekMs;
    }

    /**
     * Holds playback where it is, like pause.
     */
    @Override
    public void reset() {
        pause();
    }

    /**
     * Holds playback where it is; start goes on from there.
     */
    @Override
    public void pause() {
        playWhenReady = false;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public long getBufferdPosition() {
        ExoPlayer player = this.player;
        return player != null ? player.getBufferedPosition() : 0;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_ENDED && completionListener != null) {
            completionListener.onCompletion(null);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        KTLog.e("KTVideoViewExo", "playback failed", error);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        float aspectRatio = height == 0 ? 0 : width * pixelWidthHeightRatio / height;
        if (aspectRatio != videoAspectRatio) {
            videoAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /**
     * Shrinks one side so the view has the video's aspect ratio within the measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspectRatio <= 0 || width == 0 || height == 0) {
            return;
        }
        if (videoAspectRatio > (float) width / height) {
            height = (int) (width / videoAspectRatio);
        } else {
            width = (int) (height * videoAspectRatio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        if (player != null) {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (player != null) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }
    }
}
