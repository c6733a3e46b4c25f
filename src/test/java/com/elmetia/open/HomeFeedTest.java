package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;

import com.elmetia.example.ExampleGame;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The home tab shows the topics and active players the server holds. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void homeTabShowsStoredTopicsAndPlayers() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        server.store.addTopic(ann, "First raid tonight", "Meet at the gate.", 1);
        server.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        idleUntil(ElmeTia::isEnabled);
        game.communityButton.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog window = ShadowDialog.getLatestDialog();
        idleUntil(() -> describe(window.getWindow().getDecorView(), "").contains("First raid tonight"));
        String shown = describe(window.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("\"Ann\""));
        assertTrue(shown, shown.contains("Active players"));
    }
}
