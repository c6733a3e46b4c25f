package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.confirm;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.pickMenu;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.tapRow;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A topic's page (TopicReplyPage) beyond replies: casting a vote in a vote topic, a manager
 * deleting a reply and locking a topic from their menus (ManageReplyPage), and the preview of a
 * topic's image.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicManageTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void voteImagePreviewAndManagersLock() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        // Role 1 makes Bea a manager, which makes Manage show in the menus.
        JSONObject bea = server.store.addUser("Bea").put("login_user_id", "p1").put("role", 1);
        // Style 1 with vote_data makes a vote topic with two options. Its one image URL comes from
        // the server's image store, filled with png().
        JSONObject topic = server.store.addTopic(ann, "Best weapon?", "Pick one.", 1).put("style", 1)
                .put("style_opts", new JSONObject().put("duration", 86400))
                .put("images", new JSONArray().put(new JSONObject().put("url", server.topics.addImage(png()))))
                .put("vote_data", new JSONObject().put("type", 1).put("options", new JSONArray()
                        .put(new JSONObject().put("desc", "Sword")).put(new JSONObject().put("desc", "Bow"))));
        server.topics.addReply(topic, ann, "Swords rule");
        // Ann has already voted "1", so the count starts at 1 before the player votes.
        server.topics.votes.put(ann.getString("user_id") + ":" + topic.getLong("topic_id"), "1");
        server.start();
        openTopics("p1", "Best weapon?");
        tapRow("Best weapon?");
        idleUntil(() -> topPage().equals("TopicReplyPage"));
        waitFor("Vote now");
        waitFor("Vote in progress, votes so far: 1");

        // Vote: pick an option, send it; the counts come back from the server.
        View voteButton = view(R.id.kt_vote_button);
        // The vote button stays disabled until an option is picked.
        assertFalse(voteButton.isEnabled());
        tapRow("Bow");
        assertTrue(voteButton.isEnabled());
        tap(voteButton);
        idleUntil(() -> server.topics.votes.size() == 2);
        // Picking "Bow" is stored as "2", the second option. Two votes split one each, hence "1
        // (50%)" below.
        assertEquals("2", server.topics.votes.get(bea.getString("user_id") + ":" + topic.getLong("topic_id")));
        waitFor("Thanks for voting");
        waitFor("1 (50%) Voted");
        waitFor("Vote in progress, votes so far: 2");

        // The topic's image opens in the preview (a dialog of its own), loaded from its URL.
        tap(view(R.id.kt_item_image));
        // The preview opens as a separate dialog, so the test waits until the latest dialog is no
        // longer the overlay window.
        idleUntil(() -> ShadowDialog.getLatestDialog() != window());
        View preview = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // "1/1" means image one of one. shows() checks that the loaded bitmap is png()'s 40x30
        // picture.
        idleUntil(() -> describe(preview, "").contains("\"1/1\"")
                && shows(preview.findViewById(R.id.lanvotec_more_imageview)));
        tap(preview.findViewById(R.id.lanvotec_more_imagepreview_title_left_imageview));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A manager (role 1) deletes a reply: it leaves the topic's page.
        ListView replies = view(R.id.lanvotec_topicrepley_listview);
        // Scrolls to the last row so the reply's row is laid out before its menu is tapped.
        replies.setSelection(replies.getCount() - 1);
        waitFor("Swords rule");
        tap(row("Swords rule").findViewById(R.id.kt_item_menu));
        pickMenu("Manage");
        idleUntil(() -> topPage().equals("ManageReplyPage"));
        tap("Delete this reply");
        confirm("Confirm");
        long topicId = topic.getLong("topic_id");
        // The topic's replies are kept under its id; the list is empty once the delete has reached
        // the server.
        idleUntil(() -> topPage().equals("TopicReplyPage") && server.topics.replies.get(topicId).isEmpty());
        assertFalse(shown(), shown().contains("Swords rule"));
        // Goes back to the header row, where the topic's own menu is.
        replies.setSelection(0);

        // A manager locks the topic from its menu.
        tap(row("Pick one.").findViewById(R.id.kt_item_menu));
        pickMenu("Manage");
        idleUntil(() -> topPage().equals("ManageReplyPage"));
        tap("Lock");
        // The server sets locked on the same topic object the test holds, so the test can poll it
        // directly.
        idleUntil(() -> topic.optInt("locked") == 1);
        waitFor("Unlock");
    }

    /** Whether the image view shows the 40x30 picture png() made. */
    private static boolean shows(ImageView view) {
        // The bitmap is null while the drawable is not yet a BitmapDrawable, for example while the
        // image is still loading.
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return bitmap != null && bitmap.getWidth() == 40 && bitmap.getHeight() == 30;
    }

    /**
     * A blank 40x30 ARGB picture, compressed losslessly; its size is the only thing shows()
     * matches.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
