/*
 * Checks what the topic page does when the server no longer has a topic the list still shows. One
 * topic is seeded and listed, then the store's topics are cleared, so the page's request for the
 * topic finds nothing. The test then checks the toast, the hidden reply button and the title bar
 * button's removal toast.
 */
package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A topic deleted on the server after the list showed it: its page answers code 150103. */
@RunWith(RobolectricTestRunner.class)
public class TopicGoneTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void deletedTopicShowsAsRemoved() throws Exception {
        server.store.addTopic(server.store.addUser("Ann"), "Old news", "Gone soon.", 1);
        server.start();
        openTopics("p1", "Old news");
        // The clear happens after the list has loaded, so the row can still be tapped while the
        // server lacks the topic.
        server.store.topics.clear();

        tapRow("Old news");
        idleUntil(() -> topPage().equals("TopicReplyPage") && "This topic has been deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The page drops the topic: no header, no reply button, and its buttons say it is gone.
        assertFalse(shown(), shown().contains("Gone soon."));
        BasePage page = (BasePage) OverlayController.getPanel().getTop();
        assertEquals(View.GONE, page.getView().findViewById(R.id.lanvotec_topic_addbutton).getVisibility());
        // Title bar button id 1. With the topic dropped, a tap on it only gives the removal toast.
        tap(page.getTitleBar().findViewById(1));
        assertEquals("This content has been removed.", ShadowToast.getTextOfLatestToast());
    }
}
