package com.elmetia.tagging;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import com.elmetia.example.ExampleGame;
import com.elmetia.open.ElmeTia;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tagging, configured from the base info's data_stats, registers the device and the account and
 * submits its batches (community open and close, the game's own track calls) signed as the stand-in
 * verifies them.
 */
@RunWith(RobolectricTestRunner.class)
public class TaggingTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        synchronized (server.store.taggingEvents) {
            for (JSONObject event : server.store.taggingEvents) {
                JSONObject params = event.optJSONObject("params");
                actions.add(event.optString("action") + ":" + (params == null ? "" : params.optString("key")));
            }
        }
        return actions;
    }

    @Test
    public void batchesReachTheServerSigned() throws Exception {
        ActivityController<ExampleGame> controller = startTaggedGame();
        ExampleGame game = controller.get();

        openWindow(game);
        idleUntil(() -> sent().contains("calculate:community_open"));
        ElmeTia.dismiss();
        idleUntil(() -> !ElmeTia.isShowing());

        Context context = game;
        assertTrue(Tagging.trackLabel(context, "boss", "beaten"));
        assertTrue(Tagging.trackLevelUp(context, 3, 42));
        controller.pause();
        idleUntil(() -> sent().contains("usage:"));

        List<String> actions = sent();
        assertTrue(actions.toString(), actions.contains("keyusage:community_open"));
        assertTrue(actions.toString(), actions.contains("label:boss"));
        assertTrue(actions.toString(), actions.contains("level:"));
        JSONObject level = server.store.taggingEvents.stream().filter(e -> e.optString("action").equals("level"))
                .findFirst().get();
        assertEquals(3, level.getJSONObject("params").getInt("level"));
        assertEquals(42, level.getJSONObject("params").getInt("duration"));

        // The first start's activate came before the ids were stored: it waits in the app key's
        // cache for the next start, which names that cache again (a new process: setAppKey), once
        // this session's last send has settled (its answer deletes the cache it names).
        assertEquals(0, Collections.frequency(actions, "activate:"));
        idleFor(1000);
        Tagging.setAppKey(context, ExampleGame.APP_KEY);
        controller.resume();
        idleUntil(() -> Collections.frequency(sent(), "activate:") == 2);
    }

    @Test
    public void unansweredBatchIsKeptForTheNextStart() throws Exception {
        ActivityController<ExampleGame> controller = startTaggedGame();
        ExampleGame game = controller.get();

        server.stop(); // the player goes offline: the send gets no answer at all
        assertTrue(Tagging.trackLabel(game, "chest", "opened"));
        controller.pause();
        idleFor(2000);
        server.start();
        controller.resume();
        idleUntil(() -> sent().contains("label:chest"));
    }

    /** Starts the game against the server and waits until Tagging has its account. */
    private ActivityController<ExampleGame> startTaggedGame() throws Exception {
        server.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ExampleGame> controller = Robolectric.buildActivity(ExampleGame.class).setup();
        idleUntil(() -> server.store.requests.stream().anyMatch(r -> r.path.equals("1/account/init"))
                && com.lanvotec.util.PrefStore.getPreferences(controller.get()).contains("tagging_account_id"));
        return controller;
    }
}
