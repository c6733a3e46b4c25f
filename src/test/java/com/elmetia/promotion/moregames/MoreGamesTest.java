package com.elmetia.promotion.moregames;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab's more-games button lists the games the server promotes. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void moreGamesPageListsTheServersGames() throws Exception {
        String[][] games = {{"Tower Siege", "Hold the wall."}, {"Sky Racer", "Race the clouds."}};
        for (String[] game : games) {
            server.store.games.add(new JSONObject().put("game_id", String.valueOf(server.store.nextId()))
                    .put("name", game[0]).put("description", game[1]).put("icon_url", "")
                    .put("download_url", server.root() + "download/" + game[0]));
        }
        server.start();
        Dialog window = openWindow(startGame());
        idleFor(700);
        window.findViewById(3000).performClick();
        idleUntil(() -> OverlayController.getPanel().getTop() instanceof MoreGamesPage
                && describe(OverlayController.getPanel().getTop().getView(), "").contains("Race the clouds."));
        String shown = describe(OverlayController.getPanel().getTop().getView(), "");
        assertTrue(shown, shown.contains("\"Tower Siege\"") && shown.contains("\"Sky Racer\""));
    }
}
