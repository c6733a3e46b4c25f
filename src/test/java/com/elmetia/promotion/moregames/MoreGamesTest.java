package com.elmetia.promotion.moregames;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab's more-games button lists the games the server promotes, page by page. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void moreGamesPageListsTheServersGames() throws Exception {
        for (int i = 1; i <= 16; i++) {
            // Every game gets a fresh store id and a download URL under the server's root.
            server.store.games.add(new JSONObject().put("game_id", String.valueOf(server.store.nextId()))
                    .put("name", "Game " + i).put("description", "Level " + i + ".").put("icon_url", "")
                    .put("download_url", server.root() + "download/" + i));
        }
        server.start();
        Dialog window = openWindow(startGame());
        // Lets the window's opening settle before the button is clicked.
        idleFor(700);
        // The view with id 3000 is the home tab's more-games button.
        window.findViewById(3000).performClick();
        idleUntil(() -> OverlayController.getPanel().getTop() instanceof MoreGamesPage
                && describe(OverlayController.getPanel().getTop().getView(), "").contains("Level 2."));
        String shown = describe(OverlayController.getPanel().getTop().getView(), "");
        assertTrue(shown, shown.contains("\"Game 1\"") && shown.contains("\"Game 2\""));

        // Scrolling to the end loads the next page: the 16th game.
        ListView list = (ListView) OverlayController.getPanel().getTop().getView().findViewById(R.id.lanvotec_topic_listview);
        idleUntil(() -> {
            // Selecting the last row is repeated on each poll: each loaded page adds rows, so the
            // last row changes until the final page arrives.
            list.setSelection(list.getCount() - 1);
            return describe(list, "").contains("\"Game 16\"");
        });
        // Header and footer rows are removed from the count, so only game rows are compared with
        // 16, which rules out duplicate pages.
        assertEquals(16, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }
}
