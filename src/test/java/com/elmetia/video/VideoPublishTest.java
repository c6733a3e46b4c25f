package com.elmetia.video;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.forgetLastTap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.example.ExampleGame;
import com.elmetia.open.KTAccountManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.video.ui.VideoSelectPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * In the editor a player picks a video of the device (a too large one is refused with the toast)
 * and publishes it: the ticket, the upload through the video plugin and the report make a video
 * topic, which the topic list then shows with its video card.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPublishTest {
    private final CommunityServer server = new CommunityServer();

    @Before
    public void taps() throws Exception {
        forgetLastTap();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Writes a file of the given length and adds it to the device's videos with the given size. */
    static File addDeviceVideo(String name, int bytes, long durationMs, long reportedSize) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Movies/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.TITLE, name);
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Video.Media.DURATION, durationMs);
        row.put(MediaStore.Video.Media.SIZE, reportedSize);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    private static BasePage top() {
        return (BasePage) OverlayController.getPanel().getTop();
    }

    @Test
    public void pickVideoRefuseTooLargeAndPublish() throws Exception {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addDeviceVideo("huge.mp4", 1024, 20000, 60L * 1024 * 1024);
        addDeviceVideo("clip.mp4", 300 * 1024, 20000, 300 * 1024);
        Dialog window = openVideoPicker();
        idleUntil(() -> top() instanceof VideoSelectPage && ((GridView) window.findViewById(R.id.kt_video_gv)).getChildCount() == 2);
        GridView grid = window.findViewById(R.id.kt_video_gv);
        idleFor(700);

        // the too large video (listed last) is refused
        grid.getChildAt(1).findViewById(R.id.kt_imageview_thumbnail_overlay).performClick();
        idleFor(700);
        assertEquals(window.getContext().getString(R.string.kt_video_exceed, 1, 50), ShadowToast.getTextOfLatestToast());
        assertTrue(VideoSelectPage.selectedVideos.isEmpty());
        assertTrue(top() instanceof VideoSelectPage);

        // the other is chosen and given to the editor
        grid.getChildAt(0).findViewById(R.id.kt_video_check).performClick();
        idleFor(700);
        top().getTitleBar().findViewById(1000000).performClick();
        idleFor(1000);
        BasePage editor = top();
        assertEquals("DraftEditPage", editor.getClass().getSimpleName());
        assertTrue(describe(window.getWindow().getDecorView(), "").contains("0.3 MB"));

        ((EditText) window.findViewById(R.id.lanvotec_createtopic_title)).setText("My best run");
        editor.getTitleBar().findViewById(R.id.kt_createtopic_layout).performClick();
        idleUntil(() -> describe(window.getWindow().getDecorView(), "").contains("My best run"));

        JSONObject topic = server.store.topics.get(0);
        assertEquals("My best run", topic.getString("title"));
        assertEquals(2, topic.getInt("style"));
        assertEquals(20, topic.getJSONObject("style_opts").getInt("duration"));
        assertTrue(server.store.requests.stream().anyMatch(r -> r.path.equals("video/upload")
                && r.files.get("file").length == 300 * 1024));
        assertTrue(window.findViewById(R.id.lanvotec_video_layout).isShown());
    }

    @Test
    public void pickerListsVideoWhoseFileCannotBeRead() throws Exception {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // no duration in the library, and the file is not a readable video
        File broken = addDeviceVideo("broken.mp4", 1024, 0, 1024);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getAbsolutePath()),
                new IllegalArgumentException("not a video"));
        addDeviceVideo("clip.mp4", 300 * 1024, 20000, 300 * 1024);
        Dialog window = openVideoPicker();

        // the picker finishes loading and shows both videos
        idleUntil(() -> top() instanceof VideoSelectPage && ((GridView) window.findViewById(R.id.kt_video_gv)).getChildCount() == 2);
    }

    /** A game user logs in and opens the picker: the topics tab, its post button, the editor's video tool. */
    private Dialog openVideoPicker() throws Exception {
        server.start();
        ExampleGame game = startGame();
        final boolean[] loggedIn = {false};
        KTAccountManager.loginWithGameUser("hero-1", (ok, id, user, error) -> loggedIn[0] = ok);
        idleUntil(() -> loggedIn[0]);
        Dialog window = openWindow(game);
        idleFor(700);
        ((ViewGroup) window.findViewById(R.id.lanvotec_tabpage_indicator_parentview)).getChildAt(1).performClick();
        idleFor(1000);
        window.findViewById(R.id.lanvotec_topic_addbutton).performClick();
        idleFor(1000);
        window.findViewById(R.id.kt_icon_select_video).performClick();
        idleFor(1000);
        window.findViewById(R.id.kt_create_topic_selected_video_layout).performClick();
        return window;
    }
}
