/*
 * Stand-in for ExoPlayer r1.4's API, written for this project: ExoPlayer r1.4 is served by no
 * registry. Only the classes and members that com.elmetia.video.ui.ExoRendererBuilder and
 * KTVideoViewExo use are here; playback itself is done by android.media.MediaPlayer.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a URI of any scheme MediaPlayer opens (http(s), file, content, android.resource),
 * sending the given user agent with network requests.
 */
public final class DefaultUriDataSource {

    private final Context context;
    private final String userAgent;

    /**
     * @param listener the meter that would hear the transfers; MediaPlayer reports none
     */
    public DefaultUriDataSource(Context context, BandwidthMeter listener, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    /**
     * Stand-in only: makes the player read the URI.
     */
    public void open(MediaPlayer player, Uri uri) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", userAgent);
        player.setDataSource(context, uri, headers);
    }
}
