/*
 * Calls the SDK's KTFriendship methods directly, without opening the community window, against a
 * local CommunityServer that holds Ann and Bob. Each callback writes into the shared heard list,
 * and the list is cleared before the next call, so each wait counts only that call's results. The
 * order matters: requests are sent, one is accepted on the server, the friend list is read, and
 * the requests view is opened last.
 */
package com.elmetia.friends;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's friends calls: requests sent, the friend list once accepted, the requests view. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipApiTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sendRequestsListFriendsAndShowRequestsView() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        JSONObject bob = server.store.addUser("Bob");
        server.start();
        startGame();
        final List<Object> heard = new ArrayList<>();
        KTAccountManager.loginWithGameUser("player-1", (ok, id, user, error) -> heard.add(user));
        idleUntil(() -> heard.size() == 1);
        String me = ((KTUser) heard.get(0)).getUserId();

        heard.clear();
        // Both ids go in one call. The callback records sent on success, or else the error's
        // description, and both requests must then be on the server.
        KTFriendship.sendFriendRequests(2, new ArrayList<>(Arrays.asList(ann.getString("user_id"), bob.getString("user_id"))),
                (ok, failedId, error) -> heard.add(ok ? "sent" : error.description));
        idleUntil(() -> heard.size() == 1);
        assertEquals("sent", heard.get(0));
        assertEquals(2, server.friends.requests().size());

        // The server accepts Ann's request and returns true, so the friend list read next holds
        // Ann alone.
        assertTrue(server.friends.accept(me, ann.getString("user_id")));
        heard.clear();
        KTFriendship.friendList((ok, friends, total, error) -> {
            heard.add(total);
            heard.add(friends.get(0).getNickname());
            heard.add(friends.size());
        });
        idleUntil(() -> heard.size() == 3);
        // The callback adds total, the first nickname and the list size in that order, giving 1,
        // Ann, 1.
        assertEquals(Arrays.asList(1, "Ann", 1), heard);

        KTFriendship.showFriendRequestsView();
        // A showing dialog is not enough: the wait also needs the overlay panel's top page to be
        // an AddFriendsPage.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && OverlayController.getPanel().getTop() != null
                && OverlayController.getPanel().getTop() instanceof AddFriendsPage);
    }
}
