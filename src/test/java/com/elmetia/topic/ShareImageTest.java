package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.login;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.textOf;
import static com.elmetia.example.PlayerKit.view;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A game shares an image file, then a screenshot of its view, to the community editor, and posts them;
 * a share left before a login stays among the drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sharedImageAndScreenshotArePosted() throws Exception {
        server.start();
        startGame();
        // Shared before a login: the editor asks for one first; declined, the editor is left and the
        // share stays among the drafts.
        ElmeTia.shareScreenshotToKT("Trophy", "Got it!");
        idleUntil(() -> OverlayController.getPanel() != null && topPage().equals("LoginLandingPage"));
        leave();
        idleUntil(() -> topPage().equals("DraftEditPage"));
        leave();
        idleUntil(() -> !ElmeTia.isShowing());
        assertEquals(1, TopicDraftManager.getDrafts().size());
        assertEquals("Trophy", TopicDraftManager.getDrafts().get(0).title);
        assertEquals("Got it!", TopicDraftManager.getDrafts().get(0).content);
        login("p1");

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trophy.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ElmeTia.shareImageToKT(image.getAbsolutePath(), "Trophy", "Got it!");
        JSONObject first = publish("Trophy", "Got it!");
        assertEquals(1, first.getJSONArray("images").length());

        ElmeTia.shareScreenshotToKT("Got it!");
        JSONObject second = publish("", "Got it!");
        assertEquals(1, second.getJSONArray("images").length());
    }

    /** Leaves the window's top page as its close does. */
    private static void leave() {
        ((BasePage) OverlayController.getPanel().getTop()).pushPage(RuntimeEnvironment.getApplication());
    }

    /** Waits for the editor with the title, text and one image, sends it and returns the stored topic. */
    private JSONObject publish(String title, String content) throws Exception {
        int before = server.store.topics.size();
        idleUntil(() -> OverlayController.getPanel() != null && topPage().equals("DraftEditPage"));
        assertEquals(title, textOf(R.id.lanvotec_createtopic_title));
        assertEquals(content, textOf(R.id.lanvotec_createtopic_content));
        // the image tile, then the add tile
        GridView images = view(R.id.lanvotec_createtopic_image_group);
        idleFor(1000);
        idleUntil(() -> images.getAdapter().getCount() == 2);
        tap(view(R.id.kt_createtopic_layout));
        idleUntil(() -> server.store.topics.size() > before);
        return server.store.topics.get(0);
    }
}
