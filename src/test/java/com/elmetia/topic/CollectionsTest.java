/*
 * Seeds three collections of one topic each and opens the home tab. It opens "Boss guides" to see
 * its topic, then goes back. It follows "More collections" to the full list and opens "Patch
 * notes" from there. topPage is checked on each page.
 */
package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.open;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.tapRow;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.window;
import static org.junit.Assert.assertEquals;

import com.elmetia.standin.CommunityServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The collections on the home tab: a collection's topics, and the full list behind "More collections". */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The collection_id is the store's next id as a string, the content is the title plus "
     * picks", and the topics array holds the single topic passed in.
     */
    private void addCollection(String title, JSONObject topic) throws Exception {
        server.store.collections.add(new JSONObject().put("collection_id", String.valueOf(server.store.nextId()))
                .put("title", title).put("content", title + " picks").put("topics", new JSONArray().put(topic)));
    }

    @Test
    public void collectionShowsItsTopicsAndMoreListsTheRest() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        // addTopic returns the stored topic, which is placed inside the collection too.
        addCollection("Boss guides", server.store.addTopic(ann, "Beating the dragon", "Use ice.", 1));
        addCollection("Fan art", server.store.addTopic(ann, "My knight", "Drawn.", 1));
        addCollection("Patch notes", server.store.addTopic(ann, "Version 2", "New maps.", 1));
        server.start();
        open("p1");
        waitFor("Boss guides");

        tapRow("Boss guides");
        waitFor("Beating the dragon");
        assertEquals("CollectionDetailController", topPage());
        // Going back returns to the home tab, where "More collections" can be tapped.
        window().onBackPressed();

        tap("More collections");
        // "Patch notes", the third collection, is waited for in the full list.
        waitFor("Patch notes");
        assertEquals("CollectionsListController", topPage());
        tapRow("Patch notes");
        waitFor("Version 2");
    }
}
