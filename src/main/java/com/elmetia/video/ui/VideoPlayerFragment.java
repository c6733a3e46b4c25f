/*
 * Plays one video on a page, with a seek bar, a play/pause/replay control, a quality picker and a
 * bottom bar that hides itself after a few seconds. The constructor reads the video, optional
 * overlay layers and topic data from the page's data map, and onViewCreated builds the views and
 * picks the source URL. Playback starts on the first pre-draw pass. One background thread polls
 * the player every 500 ms: it applies the duration to the seek bar, moves the bar along and runs
 * queued seeks, then posts overlay, loading-bar and end-of-video updates to the UI thread.
 * Activity pause and resume arrive as notifications and are routed to onPause and onResume, and
 * onDestroy reports the play-delay event and releases the player.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmetia.core.CommunityManager;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.TimeFormatter;
import com.elmetia.video.VideoHelper;
import com.elmetia.video.VideoHelper.PlayDelayEvent;
import com.elmetia.widget.CompoundIconHelper;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class VideoPlayerFragment extends BasePage implements MediaPlayer.OnCompletionListener, View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private ViewGroup layerContainer;

    private SeekBar seekBar;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private ImageView controlIcon;

    private TextView definitionText;

    private LinearLayout definitionOverlay;

    private View bottomBar;

    private View overlay;

    private ProgressBar loadingBar;

    protected VideoPlayer videoView;

    private VideoModel videoData;

    /**
     * Set only when FeatureFlags.videoSignatureFlag is on; the poller shows its view once per
     * playthrough, and onDestroy hides it and clears it.
     */
    private VideoSignature controller;

    /**
     * Position seen on the previous poll tick, written on the UI thread. A value of 0 means there
     * is no baseline yet, so the overlay and loading-bar checks skip the "position has moved"
     * case.
     */
    private long lastPosition;

    /**
     * Length of the video in milliseconds, set by the poller once the player reports a positive
     * duration. Until then it stays 0, and the time labels and the end check work from that 0.
     */
    private long duration;

    /**
     * Read from the poller thread and the auto-hide timer. The poller only moves the seek bar
     * while this is true, and the timer only hides the bar while this is true.
     */
    private boolean playing;

    private CountdownTimer autoHideTimer;

    /**
     * Seek targets queued by switchSource. Entries are added at index 0 and the poller removes the
     * last one, so they run oldest first, one per tick. A Vector is used because the UI thread and
     * the poller both touch it, and Vector methods are synchronized.
     */
    private Vector<Integer> seekQueue = new Vector<Integer>();

    // 需要刷新界面？
    private boolean needsRestore = true;

    /**
     * Optional overlay layers from the page data. Each one is attached and added to layerContainer
     * in onViewCreated, and each one is told about bottom-bar changes.
     */
    private ArrayList<Layer> layers;

    /**
     * Makes sure the signature view is laid out only once per playthrough. Seek drags and replay
     * reset it so the view can appear again.
     */
    private boolean promoShown;

    private int topicId;

    private KTPromotePosition pausePromote;

    private KTPromotePosition backPromote;

    private View completionOverlay;

    /**
     * The last TopicVideoLayer found in layers, or null. It decides whether the completion screen
     * shows a like control.
     */
    private TopicVideoLayer likeLayer;

    /**
     * Set by onCompletion. The next touch clears it and hides the bottom bar instead of restarting
     * the auto-hide timer.
     */
    private boolean completed = false;

    /**
     * Created lazily the first time the like control is shown, then reused.
     */
    protected CompoundIconHelper likeButton;

    private String topicContent;

    private UserModel creator;

    ViewGroup wrapLayout;

    /**
     * Exists only when the video has URLs. It always records the first URL, whatever quality is
     * chosen later.
     */
    private PlayDelayEvent playStats;

    /**
     * The key "KTVideo" has to be present, because initPlayer dereferences videoData without a
     * check. topicId stays 0 when it is absent, and a 0 topicId turns off the view statistic sent
     * on replay.
     */
    public VideoPlayerFragment(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        videoData = (VideoModel) data.get("KTVideo");
        layers = (ArrayList<Layer>) data.get("layers");

        if (data.containsKey("topicId")) {
            topicId = (Integer) data.get("topicId");
        }
        if (data.containsKey("topicContent")) {
            topicContent = (String) data.get("topicContent");
        }
        if (data.containsKey("creator")) {
            creator = (UserModel) data.get("creator");
        }
    }

    @Override
    protected void onViewCreated(final Context context, final View view) {
        super.onViewCreated(context, view);
        // Matched by notifySoundStop in onDestroy.
        CommunityManager.getInstance().notifySoundStart();
        videoView = (KTVideoViewExo) view.findViewById(R.id.kt_video_view);
        seekBar = (SeekBar) view.findViewById(R.id.kt_sb);
        currentTimeText = (TextView) view.findViewById(R.id.kt_tv_time_current);
        totalTimeText = (TextView) view.findViewById(R.id.kt_tv_time_total);
        controlIcon = (ImageView) view.findViewById(R.id.kt_iv_ctrl);
        loadingBar = (ProgressBar) view.findViewById(R.id.kt_video_pb);
        overlay = view.findViewById(R.id.kt_video_overlay);
        definitionText = (TextView) view.findViewById(R.id.kt_tv_definition_select);
        definitionOverlay = (LinearLayout) view.findViewById(R.id.kt_video_select_definition_overlay);
        completionOverlay = view.findViewById(R.id.kt_video_completion_overlay);

        pausePromote = KTPromoteManager.positionById("ad_video_pause_pop");
        backPromote = KTPromoteManager.positionById("ad_video_back_pop");

        layerContainer = (ViewGroup) view.findViewById(R.id.kt_layer_container);
        bottomBar = view.findViewById(R.id.kt_operation_bottom);

        if (FeatureFlags.videoSignatureFlag) {
            controller = VideoSignatureHelper.getSignatureByName(getPageContext(), videoData.signType);
        }

        // Each layer is attached before its view is added, so the layer already has the page and
        // video when getView is called.
        if (layers != null) {
            for (Layer layer : layers) {
                layer.attach(this, videoData);
                layerContainer.addView(layer.getView());
                if (layer instanceof TopicVideoLayer) {
                    likeLayer = (TopicVideoLayer) layer;
                }
            }
        }

        initPlayer();

        bindEvents(view);

        // once the layout is first drawn, hide the click view and start playback
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it runs only once. Returning false cancels that
                // first draw, so the first visible frame already has the click view gone and
                // playback started.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                getContentView().findViewById(R.id.kt_video_onclick_view).setVisibility(View.GONE);
                startPlayback();
                return false;
            }
        });

    }

    /**
     * Registers for activity pause/resume and quality-selected notifications, resets the labels
     * and icon, sets the video source, and builds the quality picker. It has to run before the
     * pre-draw pass calls startPlayback, because the source is set here.
     */
    private void initPlayer() {
        // track activity state
        NotificationCenter.addObserver(this, "kt.activity.pause");
        NotificationCenter.addObserver(this, "kt.activity.resume");

        NotificationCenter.addObserver(this, "kt_video_selected_ok");

        addEventName("kt.activity.pause");
        addEventName("kt.activity.resume");

        currentTimeText.setText("00:00");
        totalTimeText.setText("-00:00");
        controlIcon.getDrawable().setLevel(0);

        // When more than one URL exists, this index also picks the quality label. If videoData.uri
        // is used instead, the label stays on the last URL.
        int selected = videoData.urls.size() - 1;
        // select one video
        int size = videoData.urls.size();
        
        // An explicit uri wins over the URL list. If there is no uri and the list is empty, no
        // source is set.
        if (videoData.uri != null) {
            videoView.setVideoURI(videoData.uri);
        } else if (size > 0) {
            selected = KTSharedProps.selectedUrlIndex;
            // The stored quality index is capped at the last entry. For example, a stored index of
            // 3 with 2 URLs gives index 1.
            selected = (selected < (size - 1)) ? selected : (size - 1);
            if (!TextUtils.isEmpty(videoData.urls.get(selected).url)) {
                Uri uri = Uri.parse(videoData.urls.get(selected).url);
                if (uri != null) {
                    videoView.setVideoURI(uri);
                }
            }
        }

        // 清晰度选择按钮
        if (size > 1) {
            definitionText.setVisibility(View.VISIBLE);
            definitionText.setText(videoData.urls.get(selected).qualityName);

            // Builds one 50×30 dp label for each URL. Every label after the first gets a 30 dp
            // left margin, set on the same params object that is already attached to the view.
            for (int i = 0; i < videoData.urls.size(); i++) {
                TextView view = new TextView(getPageContext());
                view.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(KeyboardUtil.dpToPx(getPageContext(), 50.0F),
                        KeyboardUtil.dpToPx(getPageContext(), 30.0F));
                view.setLayoutParams(params);
                if (i > 0) {
                    params.leftMargin = KeyboardUtil.dpToPx(getPageContext(), 30.0F);
                }
                view.setText(videoData.urls.get(i).qualityName);
                view.setTextSize(14);
                definitionOverlay.addView(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView) v;
                        String oldStr = definitionText.getText().toString();
                        String newStr = tv.getText().toString();
                        // Picking the quality that is already shown only closes the overlay.
                        if (!oldStr.equals(newStr)) {
                            definitionText.setText(newStr);
                            // The first URL whose qualityName equals the label wins, so if two
                            // URLs share a name the later one can never be picked.
                            for (int i = 0; i < videoData.urls.size(); i++) {
                                if (videoData.urls.get(i).qualityName.equals(newStr)) {
                                    // The choice is stored both in the shared static field and in
                                    // preferences, so later players start with the same quality.
                                    SharedPreferences.Editor e = PrefStore.edit(getPageContext());
                                    KTSharedProps.selectedUrlIndex = i;
                                    e.putInt("video_urls_selectedIndex", i);
                                    PrefStore.commit(e);
                                    switchSource(Uri.parse(videoData.urls.get(i).url));
                                    break;
                                }
                            }
                        }
                        definitionOverlay.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            definitionText.setVisibility(View.GONE);
        }
    }

    /**
     * Icon levels are used this way across the page: 0 means paused or idle, 1 means playing, and
     * 2 means finished. onClick treats level 2 as a request to replay.
     */
    private void startPlayback() {
        playing = true;
        controlIcon.getDrawable().setLevel(1);
        videoView.getView().requestFocus();
        videoView.start();
        VideoHelper.logVideoAction(getPageContext(), "start");
    }

    /**
     * Wires the listeners, creates the play-delay event, and starts the poller thread. The thread
     * runs until isDestroyed() returns true.
     */
    private void bindEvents(final View view) {
        // bottom visibility
        view.setOnTouchListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        controlIcon.setOnClickListener(this);
        definitionText.setOnClickListener(this);
        definitionOverlay.setOnClickListener(this);
        videoView.setOnCompletionListener(this);

        view.findViewById(R.id.kt_video_completion_reply).setOnClickListener(this);
        view.findViewById(R.id.kt_video_completion_like_layout).setOnClickListener(this);

        final boolean hasUrls = videoData != null && videoData.urls != null && !videoData.urls.isEmpty();
        if (hasUrls) {
            playStats = new PlayDelayEvent();
            playStats.url = videoData.urls.get(0).url;
            playStats.startTimeMillis = System.currentTimeMillis();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        // A seek bar max of 100 (the widget's default) means the real duration has
                        // not been applied yet. On the first tick with a positive duration, the
                        // bar seeks to its progress and max becomes the duration, for example
                        // 90000 for a 90-second clip.
                        if (videoView.getView().isEnabled()) {
                            final long duration = videoView.getDuration();
                            if ((seekBar.getMax() == 100 || seekQueue.size() > 0) && duration > 0) {
                                try {
                                    // Queued seeks are handled before the duration check comes
                                    // round again, and the queue is drained one entry per tick.
                                    if (seekQueue.size() > 0) {
                                        int prog = seekQueue.remove(seekQueue.size() - 1);
                                        videoView.seekTo(prog);
                                    }
                                    else {
                                        videoView.seekTo(seekBar.getProgress());
                                        seekBar.setMax((int)duration);
                                        VideoPlayerFragment.this.duration = duration;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // update controlbar
                            if (playing) {
                                long position = videoView.getCurrentPosition();

                                // Progress is pushed only while the bottom bar is visible and the
                                // position is past 0. The secondary progress shows the buffered
                                // position.
                                if (position > 0  && bottomBar.getVisibility() == View.VISIBLE) {
                                    seekBar.setProgress((int) position);
                                    seekBar.setSecondaryProgress((int) videoView.getBufferdPosition());
                                }

                                // The position is read again, so the stats and UI steps below use
                                // the latest value and not the one drawn on the bar.
                                position = videoView.getCurrentPosition();

                                if (hasUrls) {
                                    // The delay is computed once playback has moved off 0, and
                                    // again on later ticks after the event is marked reported.
                                    if (position != 0 || playStats.reported) {
                                        playStats.computeDelay();
                                    }
                                }
                                
                                final long pos = position;
                                // The work after this point touches views, so it is posted to the
                                // UI thread. The duration inside the Runnable is this tick's local
                                // value; the field is reached through VideoPlayerFragment.this.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The signature view is laid out when the player position
                                        // is within 500 ms of the configured showPosition. With
                                        // showPosition 10000, that is from 9500 to 10500
                                        // inclusive.
                                        if (FeatureFlags.videoSignatureFlag && controller != null
                                                && controller.getView() != null && !promoShown
                                                && videoView.getCurrentPosition() >= AppConfig.slideParams.showPosition - 500
                                                && videoView.getCurrentPosition() <= AppConfig.slideParams.showPosition + 500) {
                                            wrapLayout = (ViewGroup) getContentView().findViewById(R.id.kt_video_view_wrap_layout);
                                            VideoHelper.layoutFullscreen(getPageContext(), controller, (View) videoView,
                                                    wrapLayout, creator, true, topicContent);
                                            promoShown = true;
                                        }

                                        // The overlay covers the view while no duration is known.
                                        // It is removed once the position has changed from a
                                        // non-zero previous tick.
                                        if (duration <= 0 && overlay.getVisibility() == View.GONE) {
                                            overlay.setVisibility(View.VISIBLE);
                                        } else if (lastPosition != 0 && lastPosition != pos
                                                && overlay.getVisibility() == View.VISIBLE) {
                                            overlay.setVisibility(View.GONE);
                                        }
                                        // If the position has not moved since the last tick, that
                                        // is treated as stalled and the loading bar is shown.
                                        // Movement from a non-zero baseline hides it again.
                                        if (lastPosition == pos) {
                                            if (loadingBar.getVisibility() == View.GONE) {
                                                loadingBar.setVisibility(View.VISIBLE);
                                            }
                                        } else if (lastPosition != 0 && loadingBar.getVisibility() == View.VISIBLE) {
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                        // 重新播放
                                        if (pos != 0 && pos == VideoPlayerFragment.this.duration) {
                                                // The end is detected when the polled position
                                                // exactly equals the stored duration. At that point
                                                // playing is cleared and the icon goes to the replay
                                                // level, even if onCompletion has not run.
                                                if (loadingBar.getVisibility() == View.VISIBLE) {
                                                    loadingBar.setVisibility(View.GONE);
                                                }
                                                VideoPlayerFragment.this.playing = false;
                                                controlIcon.getDrawable().setLevel(2);
                                        }

                                        lastPosition = pos;
                                    }
                                });
                            } else {
                                // While paused, a visible loading bar is removed, and the overlay
                                // comes back if no duration was read on this tick.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingBar.getVisibility() == View.VISIBLE) {
                                            loadingBar.setVisibility(View.GONE);
                                            if (duration <= 0) {
                                                overlay.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        // This 500 ms sleep sets the pace for seek application, progress updates
                        // and the stall check, which compares positions across ticks.
                        SystemClock.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected View createTitleBar(final Context context) {
        return super.createTitleBar(context);
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kt_video_player_layout;
        config.pageName = "video_play";
        config.trackPageView = true;
    }

    /**
     * Runs only when this page is on top of its owner. It stops the player, shows the overlay and
     * sets the icon to level 0.
     */
    @Override
    public void onPause(Context context) {
        // only react when this page is on top
        if (getOwner().getTop() != this) {
            return;
        }
        overlay.setVisibility(View.VISIBLE);
        playing = false;
        // Cleared here and never set back. As a result, every resume after a pause restores the
        // seek position, while the first resume leaves the player alone.
        needsRestore = false;
        videoView.reset();
        videoView.stop();
        controlIcon.getDrawable().setLevel(0);
        // Zeroing the baseline makes the poller's overlay and loading checks start over after a
        // resume.
        lastPosition = 0;
        OverlayController.setFullScreen(false);
        super.onPause(context);

    }

    /**
     * After an earlier pause, this pauses the player and seeks it back to the seek bar's progress,
     * then restarts the auto-hide timer and turns on fullscreen. If the completion screen is up,
     * the replay icon is restored.
     */
    @Override
    public void onResume(Context context) {
        if (!needsRestore) {
            videoView.pause();
            videoView.setOnCompletionListener(this);
            final int progress = seekBar.getProgress();
            // A progress of 0 or 1 is left alone, so playback resumes from the start.
            if (progress > 1) {
                videoView.seekTo(progress);
            }
        }
        scheduleAutoHide(SHOW_BAR_TIME);
        OverlayController.setFullScreen(true);
        if (completionOverlay.getVisibility() == View.VISIBLE) {
            controlIcon.getDrawable().setLevel(2);
        }
        super.onResume(context);
    }

    /**
     * An event that was never reported is logged as "video.play.canceled" with its delay computed
     * and a threshold of 1. Either way, the event is tracked once here before the player is
     * released.
     */
    @Override
    public void onDestroy(Context context) {
        if (playStats != null) {
            if (!playStats.reported) {
                playStats.logType = "video.play.canceled";
                playStats.computeDelay();
                playStats.threshold = 1;
            }
            CommonUtils.trackLogEvent(context, playStats);
        }
        playing = false;
        if (wrapLayout != null) {
            wrapLayout.removeAllViews();
        }
        if (controller != null) {
            controller.setHidden(true);
        }
        controller = null;
        wrapLayout = null;
        // The topic layer observes topic notifications from its attach; it goes with this page.
        if (likeLayer != null) {
            NotificationCenter.removeObserver(likeLayer);
        }
        videoView.stop();
        videoView.release();
        // 释放唯一音乐源
        CommunityManager.getInstance().notifySoundStop();
        OverlayController.setFullScreen(false);
        // Clearing the player marks the page as torn down for the code above. The poller thread
        // catches any exception it hits in its current pass.
        videoView = null;
        VideoHelper.logVideoAction(getPageContext(), "back");
        super.onDestroy(context);
    }

    /**
     * Activity-level pause and resume are passed to the page's own handlers, where onPause applies
     * its top-of-stack check. A quality-selected notification closes the page.
     */
    @Override
    protected void handleNotification(NotificationEvent event) {
        super.handleNotification(event);
        if (event.matchesName("kt.activity.pause")) {
            onPause(getPageContext());
        } else if (event.matchesName("kt.activity.resume")) {
            onResume(getPageContext());
        }
        else if (event.matchesName("kt_video_selected_ok")) {
            getOwner().goBack(getPageContext());
        }
    }

    /**
     * For a 90000 ms duration with progress at 30000, the labels show formatDuration(30000) and
     * "-" followed by formatDuration(60000). Until the duration is known, the remaining value is
     * negative.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentTimeText.setText(TimeFormatter.formatDuration(progress));
        totalTimeText.setText("-" + TimeFormatter.formatDuration(duration - progress));
    }

    /**
     * A drag stops progress updates from the poller by clearing playing, and cancels auto-hide. It
     * also resets promoShown and hides the signature view, so the view can appear again after the
     * seek.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controlIcon.getDrawable().setLevel(1);
        playing = false;
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
        }
        promoShown = false;
        if (controller != null) {
            controller.setHidden(true);
        }
        completionOverlay.setVisibility(View.GONE);
    }

    /**
     * Because onStartTrackingTouch cancelled the timer, scheduleAutoHide starts it fresh here
     * instead of toggling the bar off.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        videoView.seekTo(seekBar.getProgress());
        playing = true;
        controlIcon.getDrawable().setLevel(1);
        videoView.start();
        videoView.getView().requestFocus();
        scheduleAutoHide(SHOW_BAR_TIME);
    }

    /**
     * The control icon and the completion replay button share one path: pausing when playing,
     * otherwise resuming or replaying based on the icon level. The quality label opens the picker
     * with the current quality highlighted, a tap on the picker backdrop closes it, and the
     * completion like button toggles the like.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == controlIcon.getId() || id == R.id.kt_video_completion_reply) {
            if (playing) {
                videoView.reset();
                controlIcon.getDrawable().setLevel(0);
                playing = false;
                VideoHelper.logVideoAction(getPageContext(), "pause");
            } else {
                // Level 2 is set only by onCompletion or by the poller's end check, so this branch
                // means the video has finished: it rewinds to 0, hides the completion screen, and
                // sends a view statistic when a topic id is set.
                if (controlIcon.getDrawable().getLevel() == 2) {
                    videoView.seekTo(0);
                    promoShown = false;
                    if (topicId > 0) {
                        PageUtils.sendViewStatistic(topicId);
                    }
                    completionOverlay.setVisibility(View.GONE);
                    VideoHelper.logVideoAction(getPageContext(), "replay");
                } else {
                    VideoHelper.logVideoAction(getPageContext(), "resume");
                }
                playing = true;
                controlIcon.getDrawable().setLevel(1);
                videoView.start();
                scheduleAutoHide(SHOW_BAR_TIME);
            }
        } else if (id == definitionText.getId()) {
            // Hiding the bottom bar keeps it out from under the picker.
            setBottomVisibility(View.GONE);
            String currentDef = definitionText.getText().toString();
            // Highlighting is matched by label text, so each child with the current quality name
            // is styled as selected.
            for (int i = 0; i < definitionOverlay.getChildCount(); i++) {
                TextView tv = (TextView) definitionOverlay.getChildAt(i);
                if (tv.getText().toString().equals(currentDef)) {
                    tv.setBackgroundResource(R.drawable.kt_video_definition_tv_background);
                    tv.setTextColor(getPageContext().getResources().getColor(R.color.kt_theme_color));
                } else {
                    tv.setBackgroundDrawable(null);
                    tv.setTextColor(getPageContext().getResources().getColor(R.color.lanvotec_base_color_white));
                }

            }
            definitionOverlay.setVisibility(View.VISIBLE);
        } else if (id == definitionOverlay.getId()) {
            definitionOverlay.setVisibility(View.GONE);
            scheduleAutoHide(SHOW_BAR_TIME);
        } else if (id == R.id.kt_video_completion_like_layout) {
            likeLayer.toggleLike();
        }
    }

    /**
     * Replaces the source and starts playback, then queues the current seek bar progress. The
     * poller seeks there once the new source reports a duration.
     */
    private void switchSource(Uri uri) {
        playing = false;
        videoView.stop();

        videoView.setVideoURI(uri);
        videoView.setOnCompletionListener(this);
        startPlayback();
        // The seek is queued and not run directly, because the new source may not be ready to seek
        // yet.
        seekQueue.add(0, seekBar.getProgress());
        scheduleAutoHide(SHOW_BAR_TIME);
    }

    /**
     * Completion events that arrive before the known end are ignored. For example, with a duration
     * of 90000 and a position of 89000 it returns early. While the duration is still 0, any
     * position passes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        long position = videoView.getCurrentPosition();
        if (position < duration) {
            return;
        }
        VideoHelper.logVideoAction(getPageContext(), "complete");
        controlIcon.getDrawable().setLevel(2);
        playing = false;
        seekBar.setProgress((int) duration);
        setBottomVisibility(View.VISIBLE);
        // The flag makes the next touch hide the bottom bar instead of restarting the auto-hide
        // timer.
        completed = true;
        // skip the black screen
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.setVisibility(View.GONE);
        }
        if (loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }

        // The like control is shown only when a TopicVideoLayer exists and its topic's liked flag
        // is false.
        if (likeLayer != null) {
            if (likeLayer.topic.liked) {
                setLikeVisibility(View.GONE);
            } else {
                setLikeVisibility(View.VISIBLE);
            }
        } else {
            setLikeVisibility(View.GONE);
        }
        completionOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * GONE hides the like layout. VISIBLE creates the icon helper the first time, then shows the
     * layout and selects the icon from the topic's liked flag. Any other value is ignored.
     */
    private void setLikeVisibility(int visibility) {
        View likeLay = completionOverlay.findViewById(R.id.kt_video_completion_like_layout);

        if (visibility == View.GONE) {
            likeLay.setVisibility(visibility);
        } else if (visibility == View.VISIBLE) {
            if (likeButton == null) {
                likeButton = new CompoundIconHelper(getPageContext(), likeLay);
                likeButton.getRootView().setBackgroundResource(R.drawable.kt_video_completion_background);
                likeButton.setIconResource(R.drawable.kt_icon_video_like);
            }
            likeLay.setVisibility(visibility);
            likeButton.setIconSelected(getPageContext(), likeLayer.topic.liked);
        }
    }

    /**
     * Does nothing until the like control has been shown at least once and is visible. The
     * animated flag is passed through to the icon helper.
     */
    protected void updateLike(boolean animated) {
        View likeLay = completionOverlay.findViewById(R.id.kt_video_completion_like_layout);
        if (likeButton != null && likeLay.getVisibility() == View.VISIBLE) {
            likeButton.setIconSelectedAnimated(getPageContext(), likeLayer.topic.liked, animated);
        }
    }

    @Override
    public void onBackPressed(Context context) {
        if (TextUtils.isEmpty(videoData.path) && backPromote != null && 0 != 0) {
            onPause(getPageContext());
            return;
        }
        // Closes the shared popup when one is open.
        if (PageUtils.popupView != null) {
            PageUtils.popupView.dismiss(getPageContext());
        }
    }

    /**
     * Returning false leaves the touch for other handlers. Outside the completed state, each touch
     * toggles the bar through scheduleAutoHide.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (completed) {
            completed = false;
            setBottomVisibility(View.GONE);
        } else {
            scheduleAutoHide(SHOW_BAR_TIME);
        }
        return false;
    }

    /**
     * This toggles the bar. If the timer is running it is cancelled and the bar hidden. Otherwise
     * it starts: onCountdownStart shows the bar and onCountdownFinish hides it, but only while playing. seconds only
     * takes effect when the timer is first created.
     */
    private void scheduleAutoHide(int seconds) {
        if (autoHideTimer == null) {
            autoHideTimer = new CountdownTimer(seconds, 1);
            autoHideTimer.setListener(new CountdownTimer.Listener() {

                @Override
                public void onCountdownTick(CountdownTimer timer, int tick) {
                }

                @Override
                public void onCountdownStart(CountdownTimer timer) {
                    setBottomVisibility(View.VISIBLE);
                }

                @Override
                public void onCountdownFinish(CountdownTimer timer) {
                    if (playing) {
                        setBottomVisibility(View.GONE);
                    }
                }
            });

        }

        if (autoHideTimer.isRunning()) {
            autoHideTimer.cancel();
            setBottomVisibility(View.GONE);
        } else {
            autoHideTimer.start();
        }
    }

    /**
     * Returns early when the bar is already in the requested state, so layers are told only about
     * real changes, and they are told before the animation starts.
     */
    private void setBottomVisibility(int visibility) {
        if (bottomBar.getVisibility() == visibility) {
            return;
        }
        if (layers != null) {
            for (Layer layer : layers) {
                layer.onBottomVisibilityChanged(visibility);
            }
        }
        switch (visibility) {
        // When hiding, the bar stays VISIBLE until the close animation ends and then becomes GONE,
        // so the animation can be seen.
        case View.GONE:
            Animation anim = AnimationUtils.loadAnimation(SdkCore.getAppContext(), R.anim.kt_video_bottom_to_close);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomBar.setVisibility(View.GONE);
                }
            });
            bottomBar.startAnimation(anim);
            break;
        // When showing, visibility is set right away while the show animation plays.
        case View.VISIBLE:
            Animation a = AnimationUtils.loadAnimation(SdkCore.getAppContext(), R.anim.kt_video_bottom_to_show);
            bottomBar.startAnimation(a);
            bottomBar.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Number of seconds passed to the auto-hide CountdownTimer when it is first created.
     */
    private static final int SHOW_BAR_TIME = 5;

    /**
     * Overlay drawn above the video. The page calls attach once in onViewCreated, adds getView()
     * to the layer container, and reports each real bottom-bar visibility change as View.GONE or
     * View.VISIBLE.
     */
    public static interface Layer {
        void attach(BasePage page, VideoModel video);

        View getView();

        void onBottomVisibilityChanged(int visibility);
    }

}
