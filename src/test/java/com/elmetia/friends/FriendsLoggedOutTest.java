/*
 * Drives the game's community window through the friends tab while the player is logged out,
 * against a local CommunityServer that stores one user, Ann. The first window checks that Back on
 * the login prompt closes the dialog. A second window then logs in through the first login plugin
 * and follows the welcome page to the add-friends page, where Ann appears. Each step waits on
 * topPage() or on visible text before the next tap, so the steps must keep their order.
 */
package com.elmetia.friends;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.text;
import static com.elmetia.example.PlayerKit.touch;
import static com.elmetia.example.PlayerKit.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetia.example.ExampleGame;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logged out, the friends tab asks the player to log in (its Back closes the window); once logged in from there, a player
 * without friends or requests sees the friends welcome page, which leads to adding friends.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsLoggedOutTest {
    /**
     * Each test instance gets its own server, and stop() shuts it down after the test.
     */
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginFromTheFriendsTabThenWelcome() throws Exception {
        // Ann is stored before start(), so she is the only other player the add-friends page can
        // list at the end.
        server.store.addUser("Ann");
        server.start();
        ExampleGame game = startGame();
        Dialog first = openWindow(game);
        // Child 2 of the tab indicator opens the friends tab, which shows FriendsLoginPage while
        // no one is logged in.
        touch(((ViewGroup) first.findViewById(R.id.lanvotec_tabpage_indicator_parentview)).getChildAt(2));
        idleUntil(() -> "FriendsLoginPage".equals(topPage()));
        touch(first.findViewById(R.id.lanvotec_simpletitlebar_left));
        idleUntil(() -> !first.isShowing()); // Back on the window's only page closes the window

        // The first dialog is closed, so a new window is opened and its root and tab bar are
        // looked up again.
        Dialog window = openWindow(game);
        View root = window.getWindow().getDecorView();
        ViewGroup tabBar = window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);

        tap(tabBar.getChildAt(2));
        idleUntil(() -> "FriendsLoginPage".equals(topPage()));
        assertNotNull(text(root, "Log in to play with your friends"));
        tap(view(root, R.id.kt_action));
        idleUntil(() -> "LoginLandingPage".equals(topPage()));
        GridView plugins = (GridView) view(root, R.id.lanvotec_login_landing_sns_list);
        // Taps the icon in the first cell of the landing grid. Reaching FriendsSplashPage
        // afterwards shows that the login went through and the new player has neither friends nor
        // requests.
        tap(((ViewGroup) plugins.getChildAt(0)).findViewById(R.id.lanvotec_shareto_sns_item_icon));
        idleUntil(() -> "FriendsSplashPage".equals(topPage()));
        assertEquals("All players", ((TextView) view(root, R.id.lanvotec_simpletitlebar_left)).getText().toString());

        tap(text(root, "Add friends"));
        // The wait needs both the page and Ann's name, so it does not end while the list is still
        // empty.
        idleUntil(() -> "AddFriendsPage".equals(topPage()) && text(root, "Ann") != null);
    }
}
