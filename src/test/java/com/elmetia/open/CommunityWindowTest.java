/*
 * Opens the community window from the example game, switches each tab and dismisses the window.
 * Appear and disappear listeners record the window's life cycle in order.
 */
package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.ExampleLauncher.topPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** show() opens the window on the home tab, the tab bar switches pages, dismiss() closes it. */
@RunWith(RobolectricTestRunner.class)
public class CommunityWindowTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showSwitchTabsAndDismiss() throws Exception {
        server.start();
        final List<String> heard = new ArrayList<>();
        ElmeTia.setOnAppearListener(() -> heard.add("appear"));
        ElmeTia.setOnDisappearListener(() -> heard.add("disappear"));
        Dialog window = openWindow(startGame());
        assertTrue(ElmeTia.isShowing());
        assertEquals("HotPage", topPage());

        // The window has just opened, so this wait keeps the first tab click from being dropped as
        // a double tap.
        idleFor(700); // taps closer than 600 ms of the (virtual) clock are dropped as double taps
        ViewGroup tabBar = window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        String[] expected = {"HotPage", "CommunityTopicPage", "FriendsLoginPage", "LoginLandingPage"};
        // Goes from the last tab back to the first, so each click moves to a different page and
        // the final click returns to the home tab.
        for (int i = tabBar.getChildCount() - 1; i >= 0; i--) {
            tabBar.getChildAt(i).performClick();
            // Waits past the double-tap window before the next click and lets the page switch
            // finish before topPage is read.
            idleFor(700);
            assertEquals(expected[i], topPage());
        }

        ElmeTia.dismiss();
        idleFor(300);
        assertFalse(window.isShowing());
        assertFalse(ElmeTia.isShowing());
        // Exactly one appear and one disappear, in that order; another callback on a tab switch
        // would break this.
        assertEquals(java.util.Arrays.asList("appear", "disappear"), heard);
    }
}
