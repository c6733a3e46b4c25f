/*
 * Tests the interstitial notifications that a game registers with showInterstitialNotification,
 * using InboxRoutes to store one interstitial per feature on the local server. Each test waits
 * until hasInterstialNotification reports the fetched item; request then asks for it and returns
 * the newest showing dialog. The listener adds one feature-and-event line to heard per callback,
 * and the order of those lines is checked after each step. The tests cover the action link and
 * server counters, a show limit across two requests, and a request made while another notification
 * is on screen.
 */
package com.elmetia.interstial;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.forgetLastTap;
import static com.elmetia.example.PlayerKit.login;
import static com.elmetia.example.PlayerKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.AdapterView;

import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.InboxRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's interstitial notifications: fetched ahead, shown on request, their events, action and show limit. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialNotificationTest {
    private final CommunityServer server = new CommunityServer();
    private final List<String> heard = new ArrayList<>();
    /**
     * Each event becomes the feature, a space and the enum name with the KTInterstialNotification
     * prefix removed, for example level_end WillAppear.
     */
    private final ElmeTia.OnInterstialNotificationEventListener listener =
            (feature, event) -> heard.add(feature + " " + event.name().replace("KTInterstialNotification", ""));

    /**
     * Runs before each test to reset PlayerKit's last-tap record.
     */
    @Before
    public void taps() throws Exception {
        forgetLastTap();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void start() throws Exception {
        // Tests store their interstitials and users before calling this, so the server starts with
        // them.
        server.start();
        startGame();
    }

    private Dialog request(String feature) throws Exception {
        // The dialog seen before the request is kept, so the wait ends only when a different
        // dialog is showing. A fixed 700 ms idle follows before that dialog is returned.
        Dialog before = ShadowDialog.getLatestDialog();
        ElmeTia.requestInterstialNotification(feature);
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        idleFor(700);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void notificationShowsAndRunsItsAction() throws Exception {
        // The returned object is the stored interstitial; its shows and clicks fields are read at
        // the end to see what the server counted.
        JSONObject ad = InboxRoutes.putInterstitial(server.store, "level_end", 2, "game://bonus", "Bonus week",
                "Twice the coins all week.", 0);
        JSONObject player = server.store.addUser("Ivy").put("login_user_id", "i1");
        // Ivy, who logs in as i1, is made friends with Ann, who has an avatar URL on the server,
        // so the notification's friends list should hold one entry.
        server.friends.befriend(player.getString("user_id"),
                server.store.addUser("Ann").put("head_url", server.root() + "ann.png").getString("user_id"));
        start();
        login("i1");
        final List<String> links = new ArrayList<>();
        ElmeTia.setOnDeepLinkListener(links::add);
        // Nothing is held for level_end before showInterstitialNotification registers it.
        assertFalse(ElmeTia.hasInterstialNotification("level_end"));
        ElmeTia.showInterstitialNotification("level_end", listener);
        idleUntil(() -> ElmeTia.hasInterstialNotification("level_end"));

        Dialog shown = request("level_end");
        String text = describe(shown.getWindow().getDecorView(), "");
        assertTrue(text, text.contains("Bonus week") && text.contains("Twice the coins all week."));
        assertEquals(Arrays.asList("level_end WillAppear"), heard);
        AdapterView<?> friends = shown.findViewById(R.id.lanvotec_strong_msg_bottom_friends_listview);
        // The friends list is awaited until its adapter holds one entry.
        idleUntil(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        assertTrue(text, text.contains("Players who already joined")); // beside the player's friends
        tap(shown.findViewById(R.id.kt_strong_action_text));
        assertEquals(Arrays.asList("game://bonus"), links);
        assertEquals(Arrays.asList("level_end WillAppear", "level_end DidFinish"), heard);
        assertFalse(shown.isShowing());
        assertEquals(1, ad.getInt("shows"));
        // shows is asserted at once, while clicks is only waited for.
        idleUntil(() -> ad.optInt("clicks") == 1);
    }

    @Test
    public void showLimitHoldsAcrossRequests() throws Exception {
        // This interstitial has an empty link and a last argument of 1; the second request below
        // must open no dialog and fire no event.
        JSONObject ad = InboxRoutes.putInterstitial(server.store, "daily", 0, "", "Daily tip", "Collect your chest.", 1);
        start();
        ElmeTia.showInterstitialNotification("daily", listener);
        idleUntil(() -> ElmeTia.hasInterstialNotification("daily"));
        Dialog shown = request("daily");
        tap(shown.findViewById(R.id.kt_strong_action_text)); // "I know"
        assertFalse(shown.isShowing());
        assertEquals(Arrays.asList("daily WillAppear", "daily DidFinish"), heard);

        ElmeTia.requestInterstialNotification("daily");
        // No new dialog is expected, so there is nothing to wait on. A fixed 1500 ms idle is used,
        // after which the latest dialog must still be the closed one.
        idleFor(1500);
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("daily WillAppear", "daily DidFinish"), heard);
        // The server counted a single show across both requests.
        assertEquals(1, ad.getInt("shows"));
    }

    @Test
    public void cancelledNotificationAndTheOneAskedForMeanwhile() throws Exception {
        InboxRoutes.putInterstitial(server.store, "shop", 0, "", "Shop sale", "Half price.", 0);
        InboxRoutes.putInterstitial(server.store, "arena", 0, "", "Arena open", "Fight now.", 0);
        start();
        ElmeTia.showInterstitialNotification("shop", listener);
        ElmeTia.showInterstitialNotification("arena", listener);
        idleUntil(() -> ElmeTia.hasInterstialNotification("shop") && ElmeTia.hasInterstialNotification("arena"));
        Dialog shop = request("shop");
        ElmeTia.requestInterstialNotification("arena"); // waits while the shop's is on screen
        idleFor(700);
        // After the idle the shop dialog is still the latest one, so the arena request has opened
        // nothing yet.
        assertEquals(shop, ShadowDialog.getLatestDialog());
        // Closing with kt_close records DidCancel rather than DidFinish.
        tap(shop.findViewById(R.id.kt_close));
        assertFalse(shop.isShowing());

        ElmeTia.showInterstialNotification(); // the game shows the one that waited
        idleUntil(() -> ShadowDialog.getLatestDialog() != shop && ShadowDialog.getLatestDialog().isShowing());
        Dialog arena = ShadowDialog.getLatestDialog();
        assertTrue(describe(arena.getWindow().getDecorView(), "").contains("Arena open"));
        // The arena's WillAppear comes only after the shop's DidCancel.
        assertEquals(Arrays.asList("shop WillAppear", "shop DidCancel", "arena WillAppear"), heard);
        tap(arena.findViewById(R.id.kt_close)); // the tests share the SDK's statics: none is left on screen
        assertFalse(arena.isShowing());
    }
}
