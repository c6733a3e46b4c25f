package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Dialog window = openWindow(startGame());
        idleUntil(() -> describe(window.getWindow().getDecorView(), "").contains("First raid tonight"));
        String shown = describe(window.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("\"Ann\""));
        assertTrue(shown, shown.contains("Active players"));
    }
}
