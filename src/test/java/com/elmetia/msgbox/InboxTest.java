package com.elmetia.msgbox;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.forgetLastTap;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.text;
import static com.elmetia.example.PlayerKit.touch;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.windowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.example.ExampleGame;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.InboxRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The inbox: the player's messages newest first, the badge, a topic message opening the topic,
 * delete one, clear all, and a deep-link message going to the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the window's Close is as wide as a player sees it
public class InboxTest {
    private final CommunityServer server = new CommunityServer();

    @Before
    public void taps() throws Exception {
        // Clears the tap helper's record of the last tap, so a tap from an earlier test has no
        // effect here.
        forgetLastTap();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void inboxListsOpensDeletesAndClears() throws Exception {
        // Linking the stored user to game id "g1" makes the login below sign in as this user, who
        // owns the messages added later.
        JSONObject player = server.store.addUser("Pia").put("login_user_id", "g1");
        JSONObject topic = server.store.addTopic(server.store.addUser("Ann"), "Raid tonight", "Meet at the gate.", 1);
        server.start();
        ExampleGame game = startGame();
        // One-element array, so the login lambda can set a flag the test then polls.
        final boolean[] in = {false};
        KTAccountManager.loginWithGameUser("g1", (ok, id, user, error) -> in[0] = ok);
        idleUntil(() -> in[0]);
        Dialog window = openWindow(game);
        // The view with id 999 is used as the inbox button; its kt_newmsg child is the badge.
        View inboxButton = window.findViewById(999);
        // The badge starts hidden because no messages are stored yet.
        assertEquals(View.GONE, inboxButton.findViewById(R.id.kt_newmsg).getVisibility());

        // messages arrive while the window is open: the next sync badges the inbox button
        InboxRoutes.addMessage(server.store, player, "notification", "Old news", "Maintenance is done.", "", 1);
        JSONObject topicMessage = InboxRoutes.addMessage(server.store, player, "gotopic", "Hot topic", "Read this.",
                topic.getString("topic_id"), 1);
        // Moves the virtual clock five minutes forward so the periodic sync runs and fetches the
        // new messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        idleUntil(() -> inboxButton.findViewById(R.id.kt_newmsg).getVisibility() == View.VISIBLE);

        touch(inboxButton); // a finger on the title bar's button, not on the window's Close beside it
        assertTrue(window.isShowing());
        idleUntil(() -> shown().contains("Old news"));
        String shown = shown();
        // The topic message was added after "Old news" and is listed above it (newest first). The
        // full shown text is the failure message.
        assertTrue(shown, shown.indexOf("Hot topic") < shown.indexOf("Old news"));
        // Being listed marks a message read on the server; the test waits for status "1" on the
        // stored record.
        idleUntil(() -> "1".equals(topicMessage.optString("status"))); // listed messages are marked read

        tap("Go");
        idleFor(500);
        // Go on a topic message opens that topic's reply page on top of the inbox.
        assertEquals("TopicReplyPage", OverlayController.getPanel().getTop().getClass().getSimpleName());
        // Opening the message also sets its handled flag on the server.
        idleUntil(() -> topicMessage.optInt("handled") == 1);
        // Going back pops the reply page, so the inbox is on top again for the delete steps.
        OverlayController.getPanel().getTop().onBackPressed(window.getContext());
        idleFor(700);

        // delete one from the row's long-press menu
        View row = text("Hot topic");
        // The text view is not itself long-clickable, so the loop climbs to the nearest ancestor
        // that is, which is the list row.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idleFor(300);
        // Taps Delete inside the window that shows it, the row's menu, not any other view with
        // that text.
        tap(text(windowWith("Delete"), "Delete"));
        idleUntil(() -> !shown().contains("Hot topic"));
        // Deleting removes the message from the server store as well as from the list.
        assertEquals(1, server.store.messages.size());

        // clear all from the title bar, confirmed
        idleFor(700);
        // The inbox page's title bar holds the clear-all control as the first child of its
        // add-button group.
        BasePage inbox = (BasePage) OverlayController.getPanel().getTop();
        ((ViewGroup) inbox.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0).performClick();
        idleFor(300);
        // Clear-all asks for confirmation first; nothing is deleted until the positive button is
        // pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.lanvotec_dialog_positive_button).performClick();
        idleUntil(() -> !shown().contains("Old news"));
        assertEquals(0, server.store.messages.size());
        // Once every message is gone, the inbox shows its empty-state text.
        waitFor("No messages yet");
    }

    @Test
    public void deepLinkMessageGoesToTheGame() throws Exception {
        JSONObject player = server.store.addUser("Dee").put("login_user_id", "g2");
        JSONObject message = InboxRoutes.addMessage(server.store, player, "deeplink", "Double gold", "Open the shop.",
                "game://shop/gold", 1);
        server.start();
        ExampleGame game = startGame();
        final List<String> links = new ArrayList<>();
        // Collects every link the SDK passes to the game, so the test can check it is passed
        // exactly once.
        ElmeTia.setOnDeepLinkListener(links::add);
        final boolean[] in = {false};
        KTAccountManager.loginWithGameUser("g2", (ok, id, user, error) -> in[0] = ok);
        idleUntil(() -> in[0]);
        Dialog window = openWindow(game);
        tap(window.findViewById(999));
        waitFor("Double gold");
        assertEquals("MsgBoxListPage", OverlayController.getPanel().getTop().getClass().getSimpleName());

        tap("Go");
        idleFor(500);
        // The game receives the message's link unchanged.
        assertEquals(Collections.singletonList("game://shop/gold"), links);
        // Following a deep link closes both the community window and the SDK overlay, which
        // returns the player to the game.
        assertTrue(!window.isShowing() && !ElmeTia.isShowing());
        idleUntil(() -> message.optInt("handled") == 1);
    }
}
