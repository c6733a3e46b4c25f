package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.topic.TopicKit.openTopics;
import static com.elmetia.topic.TopicKit.row;
import static com.elmetia.topic.TopicKit.shown;
import static com.elmetia.topic.TopicKit.tap;
import static com.elmetia.topic.TopicKit.tapRow;
import static com.elmetia.topic.TopicKit.view;
import static com.elmetia.topic.TopicKit.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The drafts box: a saved draft is reopened in the editor, resent, and another one deleted. */
@RunWith(RobolectricTestRunner.class)
public class DraftsBoxTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void draftIsReopenedResentAndDeleted() throws Exception {
        server.store.addTopic(server.store.addUser("Ann"), "Old news", "Hello.", 1);
        server.start();
        openTopics("p1", "Old news");
        for (String title : new String[] {"Scrap", "Half done"}) {
            tap("Post");
            idleUntil(() -> topPage().equals("DraftEditPage"));
            ((EditText) view(R.id.lanvotec_createtopic_title)).setText(title);
            ((EditText) view(R.id.lanvotec_createtopic_content)).setText("To be continued.");
            leaveEditor();
        }
        ViewGroup tabBar = TopicKit.window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tap(tabBar.getChildAt(tabBar.getChildCount() - 1));
        waitFor("Drafts 2");
        tapRow("Drafts 2");
        idleUntil(() -> topPage().equals("DraftListPage"));
        waitFor("Half done");

        // Reopen: the editor shows the draft.
        tapRow("Half done");
        idleUntil(() -> topPage().equals("DraftEditPage"));
        assertEquals("Half done", ((EditText) view(R.id.lanvotec_createtopic_title)).getText().toString());
        assertEquals("To be continued.", ((EditText) view(R.id.lanvotec_createtopic_content)).getText().toString());
        leaveEditor();
        idleUntil(() -> topPage().equals("DraftListPage"));

        // Resend: published, and gone from the box.
        tap(row("Half done").findViewById(R.id.kt_resend));
        idleUntil(() -> server.store.topics.size() == 2);
        assertEquals("Half done", server.store.topics.get(0).getString("title"));
        idleUntil(() -> TopicDraftManager.getDrafts().size() == 1 && !shown().contains("Half done"));

        // Delete, once confirmed.
        tap(row("Scrap").findViewById(R.id.kt_delete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.lanvotec_dialog_positive_button));
        waitFor("No drafts yet");
        assertEquals(0, TopicDraftManager.getDrafts().size());
    }

    /** Leaves the editor as its close does; the draft is saved. */
    private static void leaveEditor() throws InterruptedException {
        ((BasePage) OverlayController.getPanel().getTop()).pushPage(RuntimeEnvironment.getApplication());
        idleUntil(() -> !topPage().equals("DraftEditPage"));
    }
}
