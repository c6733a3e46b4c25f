package com.elmetia.leaderboard;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.FeatureFlags;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * With the SDK's friends switched off (FeatureFlags.friendsEnabled; the base info carries no
 * friends switch), both friends boards fail at once with the unsupported error and ask the server
 * nothing, while the global board still answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsOffLeaderboardTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void friendsBoardsFailUnsupported() throws Exception {
        server.start();
        startGame();
        final List<Object> heard = new ArrayList<>();
        KTAccountManager.loginWithGameUser("player-1", (ok, id, user, error) -> heard.add(ok));
        idleUntil(() -> heard.size() == 1);
        FeatureFlags.friendsEnabled = false;

        heard.clear();
        KTLeaderboard.friendsLeaderboard("stage-1", 0, 10, (ok, id, board, error) -> heard.add(ok + " " + error.description));
        KTLeaderboard.lastFriendLeaderboard("stage-1", 0, 10, (ok, id, board, error) -> heard.add(ok + " " + error.description));
        String unsupported = "false Unsupported: the feature is not enabled";
        assertEquals(Arrays.asList(unsupported, unsupported), heard);
        KTLeaderboard.globalLeaderboard("stage-1", 0, 10, (ok, id, board, error) -> heard.add(ok));
        idleUntil(() -> heard.size() == 3);
        assertEquals(true, heard.get(2));
        synchronized (server.store.requests) {
            assertTrue(server.store.requests.stream().noneMatch(r -> r.path.startsWith("leaderboard/friends")));
        }
    }
}
