package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** The home tab shows the topics (an image topic as a picture tile) and active players the server holds. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void homeTabShowsStoredTopicsAndPlayers() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        server.store.addTopic(ann, "First raid tonight", "Meet at the gate.", 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×30 PNG; its width of 40 is what the final check matches, so the tile is known to
        // show this picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The topic's images list points at the URL the server returns for the uploaded bytes.
        server.store.addTopic(ann, "My base", "", 3).put("images", new JSONArray()
                .put(new JSONObject().put("url", server.topics.addImage(png.toByteArray()))));
        server.start();
        Dialog window = openWindow(startGame());
        idleUntil(() -> describe(window.getWindow().getDecorView(), "").contains("First raid tonight"));
        String shown = describe(window.getWindow().getDecorView(), "");
        // describe puts quotes around the text it shows, so this matches the name itself and not
        // part of other text.
        assertTrue(shown, shown.contains("\"Ann\""));
        assertTrue(shown, shown.contains("Active players"));
        // the image topic's tile shows its picture
        idleUntil(() -> {
            ImageView tile = window.findViewById(R.id.lanvotec_hot_item_image);
            // The tile may not exist yet, or may still show a placeholder, so the condition checks
            // for null and the drawable type before reading the width.
            return tile != null && tile.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth() == 40;
        });
    }
}
