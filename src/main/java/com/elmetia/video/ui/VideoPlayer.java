/*
 * Declares a playback contract: a view to embed, a URI source, start, stop, pause, reset and seek
 * controls, and duration and position queries.
 */
package com.elmetia.video.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

public interface VideoPlayer {

	View getView();
	
	void start();

	void stop();

	void release();
	
	void setVideoURI(Uri uri);

	void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

	long getDuration();

	void seekTo(int i);

	long getCurrentPosition();

    void reset();

    void pause();

    long getBufferdPosition();
}
