/*
 * Puts a JPEG in the camera folder and registers it in a DeviceMedia provider installed under the
 * MediaStore authority, so the album page lists exactly that one photo. It then seeds a topic,
 * opens the topics and the editor, and types a title. The photo is added through the image tool,
 * the album page and a confirm tap, after which the post is sent. The stored topic must carry the
 * typed title and one image.
 */
package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.pickMenu;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.video.DeviceMedia;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A photo picked from the album in the topic editor is posted with the topic. */
@RunWith(RobolectricTestRunner.class)
public class AlbumImageTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void photoPickedFromTheAlbumIsPostedWithTheTopic() throws Exception {
        // A photo in the camera folder, known to the media store.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder does not exist yet, hence the mkdirs before writing.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/castle.jpg");
        photo.getParentFile().mkdirs();
        // A 60 by 40 plain blue bitmap saved as JPEG at quality 90 gives the file real image data.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers DeviceMedia for MediaStore.AUTHORITY, so the resolver insert below and the
        // album's media queries go to that provider.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, photo.getAbsolutePath());
        // A row whose DATA column is the file's absolute path is what makes the photo known to the
        // media store.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // A seeded topic, "Old news", which openTopics is given along with p1.
        server.store.addTopic(server.store.addUser("Ann"), "Old news", "Hello.", 1);
        server.start();
        openTopics("p1", "Old news");
        tap("Post");
        idleUntil(() -> topPage().equals("DraftEditPage"));
        type(R.id.lanvotec_createtopic_title, "My castle");

        // The image tool, its add tile, "Choose from album", the photo's check mark, confirm.
        tap(view(R.id.kt_icon_select_image));
        // Kept across the trip to the album: its count is checked again on the way back.
        GridView tiles = view(R.id.lanvotec_createtopic_image_group);
        tap(tiles.getChildAt(0).findViewById(R.id.lanvotec_select_image_thumbnail));
        pickMenu("Choose from album");
        idleUntil(() -> topPage().equals("AlbumPage"));
        GridView album = view(R.id.lanvotec_album_gv);
        // The album holds exactly the one photo inserted above.
        idleUntil(() -> album.getChildCount() == 1);
        tap(album.getChildAt(0).findViewById(R.id.lanvotec_album_check));
        tap(view(1000000));
        // Back in the editor, the image grid must now have two tiles.
        idleUntil(() -> topPage().equals("DraftEditPage") && tiles.getCount() == 2);

        // kt_createtopic_layout is the editor's send control.
        tap(view(R.id.kt_createtopic_layout));
        waitFor("My castle");
        JSONObject stored = server.store.topics.get(0);
        assertEquals("My castle", stored.getString("title"));
        // The server stored one image with the topic.
        assertEquals(1, stored.getJSONArray("images").length());
    }
}
