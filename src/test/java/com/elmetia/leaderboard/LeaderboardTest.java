package com.elmetia.leaderboard;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertEquals;

import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The game reports a score; every board lists the players ranked by the stored scores, paged by
 * start index and count, with the player's own rank and score; the friends boards hold only the
 * player and their friends; the "last" boards show the period before the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private final CommunityServer server = new CommunityServer();
    /**
     * Shared inbox for listener results: the login callback writes to it directly, and await
     * clears it before each call.
     */
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    /** "rank name score" of each user, then "me rank score", then the total. */
    private static String describe(KTLeaderboardPaginator board) {
        StringBuilder sb = new StringBuilder();
        for (KTUser user : board.getUsers()) {
            sb.append(user.getRank()).append(' ').append(user.getNickname()).append(' ').append(user.getScore()).append(", ");
        }
        return sb.append("me ").append(board.getMyRank()).append(' ').append(board.getMyScore())
                .append(", of ").append(board.getTotal()).toString();
    }

    /**
     * Returns the first value heard, not the last. If a call answered twice, later entries would
     * be ignored; if it never answers, idleUntil is what stops the wait.
     */
    private String await(Consumer<List<Object>> call) throws InterruptedException {
        heard.clear();
        call.accept(heard);
        idleUntil(() -> !heard.isEmpty());
        return String.valueOf(heard.get(0));
    }

    /**
     * A failed call becomes "failed: " plus the error text, so the assertEquals message shows the
     * server's reason instead of a null board.
     */
    private static Object result(boolean ok, KTLeaderboardPaginator board, com.elmetia.open.KTError error) {
        return ok ? describe(board) : "failed: " + error.description;
    }

    @Test
    public void reportScoreThenEveryBoard() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        JSONObject bob = server.store.addUser("Bob");
        JSONObject carl = server.store.addUser("Carl");
        server.friends.submitScore("stage-1", ann.getString("user_id"), 500, "");
        server.friends.submitScore("stage-1", bob.getString("user_id"), 300, "");
        server.friends.submitScore("stage-1", carl.getString("user_id"), 100, "");
        server.start();
        startGame();
        KTAccountManager.loginWithGameUser("player-1", (ok, id, user, error) -> heard.add(user));
        idleUntil(() -> heard.size() == 1);
        server.friends.befriend(((KTUser) heard.get(0)).getUserId(), bob.getString("user_id"));

        // The report's callback echoes back the score and info it sent, here 400 and "level 3".
        assertEquals("true stage-1 400 level 3", await(h -> KTLeaderboard.reportScore(400, "stage-1", "level 3",
                (ok, id, score, info, error) -> h.add(ok + " " + id + " " + score + " " + info))));
        // Four scores are stored: Ann 500, player 400, Bob 300 and Carl 100. Start 0 with count 2
        // gives ranks 1 and 2, and the total counts all four.
        assertEquals("1 Ann 500, 2 Player player-1 400, me 2 400, of 4", await(h -> KTLeaderboard.globalLeaderboard("stage-1", 0, 2,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));
        // Start 2 gives ranks 3 and 4. The player's own rank and score stay the same on every
        // page.
        assertEquals("3 Bob 300, 4 Carl 100, me 2 400, of 4", await(h -> KTLeaderboard.globalLeaderboard("stage-1", 2, 2,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));
        // Start 1 with count 2 gives the entries ranked 2 and 3.
        assertEquals("2 Player player-1 400, 3 Bob 300, me 2 400, of 4", await(h -> KTLeaderboard.gameLeaderboard("stage-1", 1, 2,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));
        // Only the player (400) and Bob (300) are friends, so the total is 2 and the ranks are
        // renumbered from 1. Carl and Ann are left out.
        assertEquals("1 Player player-1 400, 2 Bob 300, me 1 400, of 2", await(h -> KTLeaderboard.friendsLeaderboard("stage-1", 0, 10,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));

        // A new period starts: the last boards show the one just ended.
        server.friends.closePeriod("stage-1");
        // The result is ignored. The call only waits until the 50 is stored, so the board read
        // next sees it.
        await(h -> KTLeaderboard.reportScore(50, "stage-1", "", (ok, id, score, info, error) -> h.add(ok)));
        // The new period holds only the player's 50, so the total is 1 and the earlier 400 does
        // not appear.
        assertEquals("1 Player player-1 50, me 1 50, of 1", await(h -> KTLeaderboard.globalLeaderboard("stage-1", 0, 10,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));
        // The last global board repeats the ranking from before the period closed.
        assertEquals("1 Ann 500, 2 Player player-1 400, me 2 400, of 4", await(h -> KTLeaderboard.lastGlobalLeaderboard("stage-1", 0, 2,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));
        // Start 1 skips the player's row and shows Bob at rank 2. "me 1 400" still gives the
        // player's rank and score from the closed period.
        assertEquals("2 Bob 300, me 1 400, of 2", await(h -> KTLeaderboard.lastFriendLeaderboard("stage-1", 1, 10,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));
    }

    /** A score reported without a listener is stored, and the game goes on. */
    @Test
    public void reportScoreWithoutListener() throws Exception {
        server.start();
        startGame();
        KTAccountManager.loginWithGameUser("player-2", (ok, id, user, error) -> heard.add(user));
        idleUntil(() -> heard.size() == 1);

        // A null listener must not throw. Whether the score was stored is checked only through the
        // board read below.
        KTLeaderboard.reportScore(700, "stage-2", "", null);
        idleUntil(() -> {
            // The request log is read while its lock is held, so this stream and any writer
            // holding the same lock do not overlap.
            synchronized (server.store.requests) {
                return server.store.requests.stream().anyMatch(r -> r.path.equals("leaderboard/score/submit"));
            }
        });
        // Seeing the submit request logged does not mean it has been handled, so an extra second
        // lets it finish before the board is read.
        idleFor(1000);
        assertEquals("1 Player player-2 700, me 1 700, of 1", await(h -> KTLeaderboard.globalLeaderboard("stage-2", 0, 10,
                (ok, id, board, error) -> h.add(result(ok, board, error)))));
    }
}
