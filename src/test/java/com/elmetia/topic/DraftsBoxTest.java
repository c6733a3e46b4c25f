package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.open;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.tapRow;
import static com.elmetia.example.PlayerKit.textOf;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.window;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The drafts box: saved drafts are read back from their file when the SDK starts again; one is
 * reopened in the editor and resent, another deleted.
 */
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
            type(R.id.lanvotec_createtopic_title, title);
            type(R.id.lanvotec_createtopic_content, "To be continued.");
            leaveEditor();
        }
        // A new process: once the drafts are in their file, the ones in memory are gone and the game
        // starts the SDK again.
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("elmetia_drafts");
        idleUntil(() -> savedDrafts(file) == 2);
        ElmeTia.dismiss();
        idleUntil(() -> !ElmeTia.isShowing());
        TopicDraftManager.getDrafts().clear();
        open("p1");
        ViewGroup tabBar = window().findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tap(tabBar.getChildAt(tabBar.getChildCount() - 1));
        waitFor("Drafts 2");
        tapRow("Drafts 2");
        idleUntil(() -> topPage().equals("DraftListPage"));
        waitFor("Half done");

        // Reopen: the editor shows the draft.
        tapRow("Half done");
        idleUntil(() -> topPage().equals("DraftEditPage"));
        assertEquals("Half done", textOf(R.id.lanvotec_createtopic_title));
        assertEquals("To be continued.", textOf(R.id.lanvotec_createtopic_content));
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

    /** The count of drafts in the drafts file (its layout: an int version, an int count, the drafts). */
    private static int savedDrafts(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readInt();
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }
}
