/*
 * Exercises profile pages and friend lists against a local CommunityServer with Ann, Bob and Carl.
 * Carl and Bob have each posted a topic, and Carl is friends with both the player and Ann.
 * Starting from the player's own profile tab, the test checks friend updates, then goes through
 * All players to ask Bob, lists Carl's friends and deletes Carl. It picks grid children by
 * position and reads the server's request and friend lists, so the stored users and friendships
 * must stay as set up here.
 */
package com.elmetia.friends;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.login;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.text;
import static com.elmetia.example.PlayerKit.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elmetia.example.ExampleGame;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The player's friend updates show what their friends posted; from the friends tab, all players
 * lead to profiles where a player is asked to be a friend, a friend's friends are listed and a
 * friend is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersAndProfilesTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void friendUpdatesAllPlayersAndProfiles() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        JSONObject bob = server.store.addUser("Bob");
        JSONObject carl = server.store.addUser("Carl");
        // Both topics get the same last argument; only Carl's may show in friend updates, because
        // only Carl is the player's friend.
        server.store.addTopic(carl, "Carl's castle", "Built it.", 1);
        server.store.addTopic(bob, "Bob's boat", "Sails well.", 1);
        server.start();
        ExampleGame game = startGame();
        // PlayerKit's login returns the KTUser, whose id keys the friendships set next.
        String me = login("player-1").getUserId();
        server.friends.befriend(me, carl.getString("user_id"));
        // Ann is made Carl's friend so that Carl's friend list later holds both Ann and the
        // player.
        server.friends.befriend(ann.getString("user_id"), carl.getString("user_id"));

        Dialog window = openWindow(game);
        View root = window.getWindow().getDecorView();
        ViewGroup tabBar = window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);

        // The player's own profile (no friend button): friend updates hold the friend's topic, not the others'.
        tap(tabBar.getChildAt(3));
        idleUntil(() -> row(root, "Friend updates") != null);
        assertNull(text(root, "Add friend"));
        tap(row(root, "Friend updates"));
        idleUntil(() -> text(root, "Carl's castle") != null);
        assertNull(text(root, "Bob's boat"));

        // All players (the friends tab's left button), then Bob's profile: ask him.
        tap(tabBar.getChildAt(2));
        idleUntil(() -> "MyFriendsPage".equals(topPage()) && text(root, "Carl") != null);
        tap(view(root, R.id.lanvotec_simpletitlebar_left));
        // Children are picked by position below (child 1 opens Bob's profile, child 2 Carl's), so
        // the wait needs the grid to hold all four children first.
        idleUntil(() -> "AllPlayersPage".equals(topPage()) && gridSize(root) == 4);
        tap(((GridView) view(root, R.id.lanvotec_users_grieview_id)).getChildAt(1));
        idleUntil(() -> text(root, "Bob") != null && text(root, "Add friend") != null);
        tap(text(root, "Add friend"));
        idleUntil(() -> text(root, "Invited") != null);
        // The only request on the server goes from the player to Bob; both ends are checked.
        assertEquals(me, server.friends.requests().get(0).getString("from"));
        assertEquals(bob.getString("user_id"), server.friends.requests().get(0).getString("to"));

        // Carl's profile: his friends, then delete him.
        tap(text(root, "Back"));
        idleUntil(() -> "AllPlayersPage".equals(topPage()));
        tap(((GridView) view(root, R.id.lanvotec_users_grieview_id)).getChildAt(2));
        idleUntil(() -> text(root, "Carl") != null && row(root, "Friends") != null);
        tap(row(root, "Friends"));
        idleUntil(() -> "FriendsListPage".equals(topPage()) && row(root, "Ann") != null);
        // Besides Ann, Carl's friend list shows the player under the label Player player-1.
        assertNotNull(row(root, "Player player-1"));
        tap(text(root, "Back"));
        // Back returns from Carl's friend list to his profile. There, Delete friend opens a dialog
        // whose Confirm is tapped through the latest recorded dialog.
        tap(text(root, "Delete friend"));
        tap(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm"));
        // After the deletion the profile offers Add friend again, and the server holds no friend
        // for the player.
        idleUntil(() -> text(root, "Add friend") != null);
        assertEquals(Collections.emptyList(), server.friends.friendsOf(me));
    }

    /**
     * Returns the grid's child count, or -1 while no grid view is found, so the wait in the test
     * keeps polling instead of failing on a null view.
     */
    private static int gridSize(View root) {
        View grid = view(root, R.id.lanvotec_users_grieview_id);
        return grid == null ? -1 : ((GridView) grid).getChildCount();
    }
}
