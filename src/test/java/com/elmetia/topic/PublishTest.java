/*
 * Opens the topic editor and checks its send control. Sending is refused while the post is empty
 * or only blank, and allowed once a title and content are typed. A tap then publishes, and the new
 * topic shows in the list and in the server's store with the same title and content.
 */
package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Publishing a topic from the editor, the editor's refusal of an empty post. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void publishedTopicShowsInListsAndEmptyPostIsRefused() throws Exception {
        server.store.addTopic(server.store.addUser("Ann"), "Old news", "Hello.", 1);
        server.start();
        openTopics("p1", "Old news");

        tap("Post");
        idleUntil(() -> topPage().equals("DraftEditPage"));
        // kt_createtopic_layout serves as the send control; its enabled state is the editor's
        // verdict on the post.
        View send = view(R.id.kt_createtopic_layout);
        assertFalse("an empty post can't be sent", send.isEnabled());
        EditText title = view(R.id.lanvotec_createtopic_title);
        EditText content = view(R.id.lanvotec_createtopic_content);
        // Three spaces with an empty title: the content counts as blank and the control stays
        // disabled.
        content.setText("   ");
        assertFalse("blank text is no content", send.isEnabled());

        title.setText("Raid at dawn");
        content.setText("Bring potions.");
        // A title plus real content enables sending.
        assertTrue(send.isEnabled());
        tap(send);
        // The editor closes once the post is sent.
        idleUntil(() -> !topPage().equals("DraftEditPage"));
        waitFor("Raid at dawn");
        // Index 0 holds the new topic, ahead of the seeded "Old news".
        JSONObject stored = server.store.topics.get(0);
        assertEquals("Raid at dawn", stored.getString("title"));
        assertEquals("Bring potions.", stored.getString("content"));
    }
}
