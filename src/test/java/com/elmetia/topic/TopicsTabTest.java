package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.pickMenu;
import static com.elmetia.example.PlayerKit.pull;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The topics tab: the All list with its pinned header and the pinned page, a category from the
 * All tab's menu, summary and full-text modes, load more and pull to refresh; the Recommended and
 * Video tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsTabTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    private long listRequests(String offset) {
        synchronized (server.store.requests) {
            return server.store.requests.stream().filter(r -> r.path.equals("topic/list") && offset.equals(r.param("offset"))).count();
        }
    }

    @Test
    public void topicsTabListsPagesAndModes() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        for (int i = 1; i <= 22; i++) {
            server.store.addTopic(ann, "Chat " + i, "Line " + i, 1);
        }
        server.store.addTopic(ann, "Great guide", "Read this", 2).put("highlighted", 1);
        server.store.addTopic(ann, "Boss clip", "Watch", 1).put("style", 2);
        server.store.addTopic(ann, "Boss guide", "Dodge left.", 2);
        server.store.addTopic(ann, "Pinned rules", "Be nice.", 1).put("topped", 1);
        server.start();

        openTopics(null, "Boss guide");
        assertTrue(shown(), shown().contains("Pinned rules"));

        // Load more: scrolling to the end asks for the next page and shows it.
        ListView list = view(R.id.lanvotec_topic_listview);
        list.setSelection(list.getCount() - 1);
        idleUntil(() -> listRequests("20") > 0);
        idleUntil(() -> {
            list.setSelection(list.getCount() - 1);
            return shown().contains("Chat 1\"");
        });

        // Pull to refresh asks for the first page again.
        long firstPages = listRequests("0");
        list.setSelection(0);
        pull((android.view.View) list.getParent());
        idleUntil(() -> listRequests("0") > firstPages);

        // Summary mode, then full text again.
        tap(((android.view.ViewGroup) view(R.id.lanvotec_title_addbutton)).getChildAt(1));
        pickMenu("Summary");
        waitFor("Expand");
        tap(((android.view.ViewGroup) view(R.id.lanvotec_title_addbutton)).getChildAt(1));
        pickMenu("Full text");
        idleUntil(() -> !shown().contains("Expand"));

        // A category from the All tab's menu.
        tap("All");
        pickMenu("Guides");
        waitFor("Boss guide");
        assertFalse(shown(), shown().contains("Chat 22"));

        // Recommended lists the highlighted topics only, Video the video topics only.
        tap("Recommended");
        waitFor("Great guide");
        assertFalse(shown(), shown().contains("Boss clip") || shown().contains("Boss guide"));
        tap("Video");
        waitFor("Boss clip");
        assertFalse(shown(), shown().contains("Great guide") || shown().contains("Boss guide"));

        // The pinned header opens the pinned topics page.
        tap("Pinned");
        idleUntil(() -> shown().contains("Pinned topics"));
        assertEquals("TopicListController2", topPage());
    }
}
