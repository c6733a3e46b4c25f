package com.elmetia.video;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** ElmeTia.shareVideoToKT, in both forms, opens the editor with the game's video and text. */
@RunWith(RobolectricTestRunner.class)
public class ShareVideoTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    private static String editorShows(String title, String content) throws Exception {
        idleUntil(() -> OverlayController.getPanel() != null && OverlayController.getPanel().getTop() != null
                && OverlayController.getPanel().getTop().getClass().getSimpleName().equals("DraftEditPage"));
        idleFor(1000);
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertEquals(title, ((EditText) window.findViewById(R.id.lanvotec_createtopic_title)).getText().toString());
        assertEquals(content, ((EditText) window.findViewById(R.id.lanvotec_createtopic_content)).getText().toString());
        return describe(window.getWindow().getDecorView(), "");
    }

    @Test
    public void shareVideoOpensTheEditorWithIt() throws Exception {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File clip = VideoPublishTest.addDeviceVideo("replay.mp4", 300 * 1024, 15000, 300 * 1024);
        server.start();
        startGame();
        final boolean[] loggedIn = {false};
        KTAccountManager.loginWithGameUser("hero-2", (ok, id, user, error) -> loggedIn[0] = ok);
        idleUntil(() -> loggedIn[0]);

        ElmeTia.shareVideoToKT(clip.getAbsolutePath(), "Look at this combo");
        String shown = editorShows("", "Look at this combo");
        assertTrue(shown, shown.contains("00:15") && shown.contains("0.3 MB"));
        ElmeTia.dismiss();
        idleUntil(() -> !ElmeTia.isShowing());

        ElmeTia.shareVideoToKT(clip.getAbsolutePath(), "Combo", "Ten hits");
        shown = editorShows("Combo", "Ten hits");
        assertTrue(shown, shown.contains("00:15") && shown.contains("0.3 MB"));
    }
}
