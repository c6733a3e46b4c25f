/*
 * Runs one long scenario for a logged-in player against a local CommunityServer with five stored
 * users. Carl is already a friend, Ann and Bob have sent requests, and Dave and Eve are strangers.
 * The test walks the friends tab, leaves it and comes back through the tab bar, accepts, deletes
 * and clears requests, then sends a request from the add-friends page and searches by nickname.
 * Server state is changed between UI steps and read back through server.friends, so each idleUntil
 * must end before the next assertion reads that state.
 */
package com.elmetia.friends;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.text;
import static com.elmetia.example.PlayerKit.touch;
import static com.elmetia.example.PlayerKit.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.example.ExampleGame;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The friends tab of a logged-in player: the friend list with the new requests above it, and the
 * tab bar below that leads to the other tabs; the requests page accepts, deletes and clears
 * requests; the add-friends page recommends players, sends requests to the ticked ones and
 * searches players by nickname.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void myFriendsRequestsAndAddFriends() throws Exception {
        String ann = server.store.addUser("Ann").getString("user_id");
        String bob = server.store.addUser("Bob").getString("user_id");
        String carl = server.store.addUser("Carl").getString("user_id");
        String dave = server.store.addUser("Dave").getString("user_id");
        server.store.addUser("Eve");
        server.start();
        ExampleGame game = startGame();
        final List<KTUser> players = new ArrayList<>();
        // Logs in through the SDK and collects the KTUser from the callback. The wait below needs
        // exactly one entry, and that user's id keys every server relation set next.
        KTAccountManager.loginWithGameUser("player-1", (ok, id, user, error) -> players.add(user));
        idleUntil(() -> players.size() == 1);
        String me = players.get(0).getUserId();
        // The relations are set after login because they need the player's id, and before the
        // window opens so the first friends page already shows them.
        server.friends.befriend(me, carl);
        server.friends.request(ann, me);
        server.friends.request(bob, me);

        Dialog window = openWindow(game);
        View root = window.getWindow().getDecorView();
        ViewGroup tabBar = window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tap(tabBar.getChildAt(2));
        idleUntil(() -> text(root, "Carl") != null && "MyFriendsPage".equals(topPage()));
        assertEquals("All players", ((TextView) view(root, R.id.lanvotec_simpletitlebar_left)).getText().toString());
        // The tab's new-message badge counts the two pending requests from Ann and Bob.
        assertEquals("2", ((TextView) view(root, R.id.lanvotec_tabindicator_new_msg)).getText().toString());

        // The tab bar stays: a touch on Home leaves the friends tab, one on Friends comes back.
        assertTrue(tabBar.isShown());
        touch(tabBar.getChildAt(0));
        idleUntil(() -> "HotPage".equals(topPage()));
        touch(tabBar.getChildAt(2));
        idleUntil(() -> text(root, "Carl") != null && "MyFriendsPage".equals(topPage()));

        // The requests: accept Bob's, delete Ann's from its menu, then clear Dave's.
        tap(view(root, R.id.lanvotec_friendspage_friends_request_layout));
        // Both rows must exist before acting, since the accept and delete below look up rows by
        // nickname.
        idleUntil(() -> row(root, "Ann") != null && row(root, "Bob") != null);
        tap(view(row(root, "Bob"), R.id.lanvotec_friendrequest_accept));
        idleUntil(() -> text(root, "Bob") == null);
        // Accepting Bob puts him after Carl in the server's friend list; the list equality checks
        // that order too.
        assertEquals(Arrays.asList(carl, bob), server.friends.friendsOf(me));

        // Fixed pauses come before and after the long click. The menu is then read as the latest
        // popup window the application shadow recorded, so no other popup may open in between.
        idleFor(700);
        row(root, "Ann").performLongClick();
        idleFor(300);
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The tap goes to the view that holds the Delete label, not to the label itself.
        tap((View) text(menu.getContentView(), "Delete").getParent());
        idleUntil(() -> text(root, "Ann") == null);
        // With Bob accepted and Ann deleted, the server has no request left.
        assertEquals(Collections.emptyList(), server.friends.requests());

        // Dave's request is added on the server while the requests page is open. Clearing then
        // asks for confirmation in a dialog, found as the latest one Robolectric recorded.
        server.friends.request(dave, me);
        tap(view(root, 0)); // the title bar's delete button
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(text(confirm, "Delete"));
        // Success is judged on the server: the wait ends once its request list is empty.
        idleUntil(() -> server.friends.requests().isEmpty());
        tap(text(root, "Back"));
        idleUntil(() -> "MyFriendsPage".equals(topPage()));

        // Add friends: the players not yet friends; tick Eve and send; search by nickname.
        tap(view(view(root, R.id.lanvotec_title_addbutton), 0));
        idleUntil(() -> row(root, "Eve") != null);
        // Carl and Bob are friends by now, so neither may appear among the recommended players.
        assertNull(text(root, "Carl"));
        assertNull(text(root, "Bob"));
        View send = view(root, R.id.lanvotec_add_friends_action);
        // With nothing ticked, send is disabled; tapping Eve's row ticks her and enables it.
        assertFalse(send.isEnabled());
        tap(row(root, "Eve"));
        assertTrue(send.isEnabled());
        tap(send);
        idleUntil(() -> !server.friends.requests().isEmpty());
        // The request just sent is the only one on the server, so it is at index 0. Its to id is
        // resolved back to a nickname through the store.
        JSONObject sent = server.friends.requests().get(0);
        assertEquals(me, sent.getString("from"));
        assertEquals("Eve", server.store.users.get(sent.getString("to")).getString("nickname"));
        assertNotNull(text(row(root, "Eve"), "Invited"));

        tap(view(root, 516)); // the title bar's search button
        EditText search = (EditText) view(root, R.id.lanvotec_simpletitlebar_search);
        // With the search text AV, Dave is expected to stay, since his nickname holds those
        // letters in another case, while Ann and Eve drop out.
        search.setText("AV");
        // Fires the editor's search action, as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> row(root, "Dave") != null && row(root, "Ann") == null);
        assertNull(row(root, "Eve"));
    }
}
