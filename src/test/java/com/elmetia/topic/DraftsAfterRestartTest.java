package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.topic.TopicKit.open;
import static com.elmetia.topic.TopicKit.openTopics;
import static com.elmetia.topic.TopicKit.tap;
import static com.elmetia.topic.TopicKit.tapRow;
import static com.elmetia.topic.TopicKit.view;
import static com.elmetia.topic.TopicKit.waitFor;

import android.view.ViewGroup;
import android.widget.EditText;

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

import java.io.File;

/** The drafts box: a draft saved on leaving the editor is read back from its file when the SDK starts again. */
@RunWith(RobolectricTestRunner.class)
public class DraftsAfterRestartTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void draftSavedOnLeavingTheEditorIsInTheDraftsBoxAfterRestart() throws Exception {
        server.store.addTopic(server.store.addUser("Ann"), "Old news", "Hello.", 1);
        server.start();
        openTopics("p1", "Old news");
        tap("Post");
        idleUntil(() -> topPage().equals("DraftEditPage"));
        ((EditText) view(R.id.lanvotec_createtopic_title)).setText("Half done");
        ((EditText) view(R.id.lanvotec_createtopic_content)).setText("To be continued.");
        // Leaving the editor saves the draft to its file.
        ((BasePage) OverlayController.getPanel().getTop()).pushPage(RuntimeEnvironment.getApplication());
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("elmetia_drafts");
        idleUntil(() -> file.length() > 8);
        ElmeTia.dismiss();
        idleUntil(() -> !ElmeTia.isShowing());

        // A new process: the drafts in memory are gone; the game starts the SDK again.
        TopicDraftManager.getDrafts().clear();
        open("p1");
        ViewGroup tabBar = TopicKit.window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tap(tabBar.getChildAt(tabBar.getChildCount() - 1));
        waitFor("Drafts 1");
        tapRow("Drafts 1");
        idleUntil(() -> topPage().equals("DraftListPage"));
        waitFor("Half done");
    }
}
