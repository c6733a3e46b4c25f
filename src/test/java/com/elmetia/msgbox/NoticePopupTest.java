/*
 * Checks the notice popup that appears over the running game when a sync brings a new
 * notification. noticeShowing moves the virtual clock forward and waits for a window showing the
 * title. The test then closes one popup and taps another, and checks that tapping the body opens
 * the inbox while the close button only dismisses it.
 */
package com.elmetia.msgbox;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.login;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.text;
import static com.elmetia.example.PlayerKit.windowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.InboxRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A notice sent while the game runs pops up over the game; close dismisses it, "read more" opens the inbox. */
@RunWith(RobolectricTestRunner.class)
public class NoticePopupTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    private View noticeShowing(String title) throws Exception {
        // Five virtual minutes are enough for the next sync to fetch messages stored since the
        // last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the periodic sync
        idleUntil(() -> windowWith(title) != null);
        // Looks the window up again after the wait, since the value polled inside idleUntil is not
        // kept.
        return windowWith(title);
    }

    @Test
    public void noticePopsUpOverTheGame() throws Exception {
        JSONObject player = server.store.addUser("Nia").put("login_user_id", "n1");
        server.start();
        startGame();
        login("n1");

        InboxRoutes.addMessage(server.store, player, "notification", "Season two", "New maps are out.", "", 1);
        View popup = noticeShowing("Season two");
        assertTrue(text(popup, "New maps are out.") != null);
        // The close button detaches the popup without opening the community window.
        tap(popup.findViewById(R.id.lanvotec_frame_game_inform_close));
        assertFalse(popup.isAttachedToWindow());
        assertFalse(ElmeTia.isShowing());

        InboxRoutes.addMessage(server.store, player, "notification", "Double XP", "All weekend long.", "", 1);
        popup = noticeShowing("Double XP");
        // Tapping the popup's frame rather than its close button opens the community window on the
        // inbox list.
        tap(popup.findViewById(R.id.lanvotec_frame_game_inform));
        idleUntil(ElmeTia::isShowing);
        idleFor(500);
        // The popup is detached once the inbox opens.
        assertFalse(popup.isAttachedToWindow());
        assertEquals("MsgBoxListPage", OverlayController.getPanel().getTop().getClass().getSimpleName());
    }
}
