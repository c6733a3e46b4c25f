package com.elmetia.video;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.touch;
import static com.elmetia.example.PlayerKit.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.helper.PageUtils;
import com.elmetia.example.ExampleGame;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.video.ui.KTVideoViewExo;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PrefStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Observable;

/**
 * A topic's video card opens the player (KTVideoViewExo over the ExoPlayer stand-in): it plays,
 * pauses, switches quality, at the end offers like and replay, and its Reply opens the reply editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class VideoPlayerTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    /** Lets the video play on (the virtual clock runs) until the condition holds. */
    private static void playUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void playPauseSwitchQualityLikeReplayAndReply() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        String file = server.root() + "video/file?key=boss";
        JSONObject topic = server.store.addTopic(ann, "Boss fight", "", 1).put("style", 2).put("style_value", 3)
                .put("style_opts", new JSONObject().put("duration", 8).put("video_urls", new JSONArray()
                        .put(new JSONObject().put("q_name", "SD").put("url", file + "&q=sd"))
                        .put(new JSONObject().put("q_name", "HD").put("url", file + "&q=hd"))));
        // the device's media player knows both files: 8 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file + "&q=sd"), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file + "&q=hd"), new ShadowMediaPlayer.MediaInfo(8000, 0));
        server.start();
        ExampleGame game = startGame();
        final boolean[] loggedIn = {false};
        KTAccountManager.loginWithGameUser("hero-3", (ok, id, user, error) -> loggedIn[0] = ok);
        idleUntil(() -> loggedIn[0]);

        Dialog window = openWindow(game);
        idleFor(700);
        ((ViewGroup) window.findViewById(R.id.lanvotec_tabpage_indicator_parentview)).getChildAt(1).performClick();
        idleUntil(() -> window.findViewById(R.id.lanvotec_video_layout) != null && window.findViewById(R.id.lanvotec_video_layout).isShown());
        idleFor(700);
        window.findViewById(R.id.lanvotec_video_layout).performClick();
        idleUntil(() -> PageUtils.popupView != null && PageUtils.popupView.getTop() != null);
        Dialog player = ShadowDialog.getLatestDialog();
        KTVideoViewExo video = player.findViewById(R.id.kt_video_view);
        ImageView control = player.findViewById(R.id.kt_iv_ctrl);

        // plays, once the player knows the duration
        android.widget.SeekBar bar = player.findViewById(R.id.kt_sb);
        playUntil(() -> bar.getMax() == 8000);
        // the player seeks to the bar's place as it learns the duration; that seek ends first
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        playUntil(() -> video.getCurrentPosition() > 500);
        assertEquals(1, control.getDrawable().getLevel());

        // pauses: the position holds
        control.performClick();
        assertEquals(0, control.getDrawable().getLevel());
        long held = video.getCurrentPosition();
        idleFor(1000);
        assertEquals(held, video.getCurrentPosition());

        // plays on, then switches to HD, which is remembered and goes on from about where it was
        control.performClick();
        playUntil(() -> video.getCurrentPosition() > held + 300);
        TextView quality = player.findViewById(R.id.kt_tv_definition_select);
        assertEquals("SD", quality.getText().toString());
        quality.performClick();
        ViewGroup qualities = player.findViewById(R.id.kt_video_select_definition_overlay);
        assertTrue(qualities.isShown());
        qualities.getChildAt(1).performClick();
        assertEquals("HD", quality.getText().toString());
        assertEquals(1, PrefStore.getPreferences(game).getInt("video_urls_selectedIndex", 0));
        playUntil(() -> video.getCurrentPosition() > held + 300 && video.getDuration() == 8000);

        // at the end: the completion overlay with like and replay
        View completion = player.findViewById(R.id.kt_video_completion_overlay);
        playUntil(completion::isShown);
        assertEquals(2, control.getDrawable().getLevel());
        View like = player.findViewById(R.id.kt_video_completion_like_layout);
        assertTrue(like.isShown());
        like.performClick();
        idleUntil(() -> topic.optInt("like_count") == 1);
        int likeWatchers = watcherCount("kt.likedtopic");

        long views = server.store.requests.stream().filter(r -> r.path.equals("topic/view")).count();
        player.findViewById(R.id.kt_video_completion_reply).performClick();
        assertTrue(!completion.isShown());
        assertEquals(1, control.getDrawable().getLevel());
        idleUntil(() -> server.store.requests.stream().filter(r -> r.path.equals("topic/view")).count() == views + 1);
        playUntil(() -> video.getCurrentPosition() > 0 && video.getCurrentPosition() < 4000);

        // Reply closes the player and shows the reply editor in the community window
        touch(player.findViewById(R.id.kt_video_reply_layout));
        assertFalse(player.isShowing());
        waitForPage("DraftEditPage");
        // the closed player's topic overlay no longer watches the topic's likes
        assertEquals(likeWatchers - 1, watcherCount("kt.likedtopic"));
    }

    /** How many observers the notification center holds for the name. */
    @SuppressWarnings("unchecked")
    private static int watcherCount(String name) throws Exception {
        Field field = NotificationCenter.class.getDeclaredField("observersByName");
        field.setAccessible(true);
        Observable observable = ((Map<String, Observable>) field.get(null)).get(name);
        return observable == null ? 0 : observable.countObservers();
    }
}
