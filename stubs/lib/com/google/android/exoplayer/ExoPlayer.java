/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

/**
 * A player for the media a set of renderers reads. Commands may come from any thread; listeners
 * hear state changes and errors on the thread that created the player (the main thread if it has
 * no looper).
 */
public interface ExoPlayer {

    /**
     * Makes players.
     */
    final class Factory {

        private Factory() {
        }

        /**
         * @param rendererCount how many renderers will be given to {@link #prepare}
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /**
     * Hears the player's state changes and errors.
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /**
     * Something that takes messages sent through the player, such as a renderer.
     */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    /** Not prepared, stopped or failed. */
    int STATE_IDLE = 1;
    /** Opening the media. */
    int STATE_PREPARING = 2;
    /** Waiting for data before it can play on. */
    int STATE_BUFFERING = 3;
    /** Able to play from the current position. */
    int STATE_READY = 4;
    /** Played to the end. */
    int STATE_ENDED = 5;

    /** A time that is not known yet. */
    long UNKNOWN_TIME = -1;

    void addListener(Listener listener);

    /**
     * Opens the media the renderers read. Playback starts once ready if play-when-ready is set.
     */
    void prepare(TrackRenderer... renderers);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** Hands the message on and returns once the target has handled it. */
    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    /**
     * Frees the player; it is not used after this.
     */
    void release();

    /**
     * @return the duration in ms, or {@link #UNKNOWN_TIME}
     */
    long getDuration();

    long getCurrentPosition();

    /**
     * @return how far in ms the media is buffered, or {@link #UNKNOWN_TIME}
     */
    long getBufferedPosition();
}
