/*
 * Runs the video signature flow end to end under Robolectric: it registers the DeviceMedia
 * provider, mounts external storage, adds a device video and starts the community server. It then
 * launches the example game, logs a game user in and shares the clip so that the draft editor
 * opens in the latest dialog. The player's taps are driven through view clicks, and the main
 * looper is idled between steps until the expected page is on top. The stored preference is
 * checked under a key that holds the logged-in user's id.
 */
package com.elmetia.video;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.ExampleLauncher.topPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.example.ExampleGame;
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

/** The signature editor, opened from the editor's video, stores the signature the player chose. */
@RunWith(RobolectricTestRunner.class)
public class VideoSignatureTest {
    /**
     * Each test instance gets its own server; stop() shuts it down after the test.
     */
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void chosenSignatureIsStored() throws Exception {
        // Registered before the video is added and before the game starts, so DeviceMedia answers
        // for the "media" authority from the first query on.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File clip = VideoPublishTest.addDeviceVideo("replay.mp4", 300 * 1024, 20000, 300 * 1024);
        server.start();
        ExampleGame game = startGame();
        // A one-element array, because the lambda may capture only effectively final locals; the
        // login callback writes the id into it.
        final String[] userId = {null};
        // The callback reads only user, ignoring ok and error, so the wait below ends only once a
        // user id has been set.
        KTAccountManager.loginWithGameUser("hero-4", (ok, id, user, error) -> userId[0] = user.getUserId());
        idleUntil(() -> userId[0] != null);

        ElmeTia.shareVideoToKT(clip.getAbsolutePath(), "Signed", "With my name on it");
        // Both conditions are needed: the overlay panel must exist and DraftEditPage must be the
        // top page before the dialog's views are looked up.
        idleUntil(() -> OverlayController.getPanel() != null && "DraftEditPage".equals(topPage()));
        idleFor(1000);
        // The SDK's pages are shown inside this dialog, so every later findViewById goes through
        // it, including after the page changes.
        Dialog window = ShadowDialog.getLatestDialog();
        // a 20 s video offers the default signature in the editor; tapping it opens the signature editor
        View offered = window.findViewById(R.id.kt_create_topic_video_signature_hint_layout_windows);
        assertTrue(offered.isShown());
        offered.performClick();
        idleUntil(() -> "VideoSignatureFragment".equals(topPage()));
        idleFor(700);
        AdapterView<?> signatures = window.findViewById(R.id.kt_video_signature_vp);
        // Two entries are offered, and one of them reads "No signature".
        assertEquals(2, signatures.getAdapter().getCount());
        assertTrue(describe(signatures, "").contains("No signature"));

        // the player chooses no signature and confirms: it is stored for this player
        signatures.performItemClick(signatures.getChildAt(0), 0, 0);
        window.findViewById(R.id.kt_video_signature_layer_selecter_ok).performClick();
        idleUntil(() -> "DraftEditPage".equals(topPage()));
        // Choosing "No signature" is stored as the value "default", under the key
        // "kt_video_signature_model_" followed by the logged-in user's id.
        assertEquals("default", com.lanvotec.util.PrefStore.getPreferences(game)
                .getString("kt_video_signature_model_" + userId[0], null));
        assertTrue(window.findViewById(R.id.kt_create_topic_signature_no).isShown());
    }
}
