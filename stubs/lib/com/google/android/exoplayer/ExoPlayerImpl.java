/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The player {@link ExoPlayer.Factory} makes: one MediaPlayer per {@link #prepare}, opened on the
 * renderers' source. A seek before the media is ready is kept and applied once it is.
 */
final class ExoPlayerImpl implements ExoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeekMs;
    private int bufferedPercent;

    /**
     * The renderer count only sizes r1.4's internal tables; MediaPlayer needs none.
     */
    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        releaseMediaPlayer();
        SampleSource source = null;
        for (TrackRenderer renderer : renderers) {
            if (renderer.source != null) {
                source = renderer.source;
                break;
            }
        }
        // MediaPlayer calls back on the looper of the thread that makes it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        for (TrackRenderer renderer : renderers) {
            renderer.attach(mediaPlayer);
        }
        setPlaybackState(STATE_PREPARING);
        if (source == null) {
            reportError(new ExoPlaybackException("No renderer reads a source"));
            return;
        }
        try {
            source.open(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            reportError(new ExoPlaybackException(e));
        } catch (RuntimeException e) {
            reportError(new ExoPlaybackException(e));
        }
    }

    @Override
    public synchronized void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            reportError(e);
        }
    }

    /** Messages are handled on the calling thread, so this is {@link #sendMessage}. */
    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    /**
     * At the end, playback goes on only after a seek, as in r1.4.
     */
    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState != STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        notifyStateChanged();
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        if (!prepared) {
            pendingSeekMs = positionMs;
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (playbackState == STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            }
            setPlaybackState(STATE_READY);
        }
    }

    @Override
    public synchronized void release() {
        releaseMediaPlayer();
        listeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public synchronized long getDuration() {
        if (!prepared) {
            return UNKNOWN_TIME;
        }
        int duration = mediaPlayer.getDuration();
        return duration > 0 ? duration : UNKNOWN_TIME;
    }

    /**
     * Before the media is ready this is the position a seek asked for; at the end it is the
     * duration.
     */
    @Override
    public synchronized long getCurrentPosition() {
        if (!prepared) {
            return pendingSeekMs;
        }
        if (playbackState == STATE_ENDED) {
            return mediaPlayer.getDuration();
        }
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * MediaPlayer reports buffering in percent of the duration, and only for network media; what
     * has been played counts as buffered.
     */
    @Override
    public synchronized long getBufferedPosition() {
        long duration = getDuration();
        if (duration == UNKNOWN_TIME) {
            return UNKNOWN_TIME;
        }
        return Math.max(getCurrentPosition(), duration * bufferedPercent / 100);
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeekMs > 0) {
            mp.seekTo((int) pendingSeekMs);
        }
        pendingSeekMs = 0;
        if (playWhenReady) {
            mp.start();
        }
        setPlaybackState(STATE_READY);
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        setPlaybackState(STATE_ENDED);
    }

    /**
     * The MediaPlayer can't be used after an error: the player goes idle until prepared again.
     */
    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        releaseMediaPlayer();
        reportError(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra));
        return true;
    }

    @Override
    public synchronized boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlaybackState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setPlaybackState(STATE_READY);
        }
        return false;
    }

    @Override
    public synchronized void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        bufferedPercent = 0;
    }

    private void reportError(final ExoPlaybackException error) {
        setPlaybackState(STATE_IDLE);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            notifyStateChanged();
        }
    }

    /**
     * Listeners are called on the event thread with the state as it is now.
     */
    private void notifyStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int playbackState = this.playbackState;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }
}
