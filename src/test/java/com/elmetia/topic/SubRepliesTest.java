package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.confirm;
import static com.elmetia.example.PlayerKit.find;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.pickMenu;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.tapRow;
import static com.elmetia.example.PlayerKit.text;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.waitForPage;
import static com.elmetia.example.PlayerKit.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sub-replies (SubReplyDetailPage): reply to a reply, the answers shown when the page opens, an
 * emoji picked into the input, like the reply, delete one's own sub-reply. On a phone-sized
 * screen, where the answers fit below the reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SubRepliesTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void subReplyLikeAndDelete() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        String beaId = server.store.addUser("Bea").put("login_user_id", "p1").getString("user_id");
        JSONObject guide = server.store.addTopic(ann, "Boss guide", "Dodge left.", 2);
        long replyId = server.topics.addReply(guide, ann, "First tip").getLong("reply_id");
        server.start();

        openTopics("p1", "Boss guide");
        tapRow("Boss guide");
        waitFor("First tip");
        tap(row("First tip").findViewById(R.id.kt_sub_replay));
        idleUntil(() -> topPage().equals("SubReplyDetailPage"));

        // Reply to the reply.
        EditText input = view(R.id.kt_sub_replay_input);
        input.setText("Me too");
        tap(view(R.id.kt_sub_replay_publish));
        idleUntil(() -> !server.topics.answersOf(replyId).isEmpty() && shown().contains("Me too"));
        assertEquals("Me too", server.topics.answersOf(replyId).get(0).getString("content"));

        // Opened again by the reply's Reply button, which opens the input too: the answers show at once.
        tap(text("Back"));
        tap(row("First tip").findViewById(R.id.kt_sub_replay));
        waitForPage("SubReplyDetailPage");
        assertTrue(row("Bea: Me too").getHeight() > 0);
        ListView list = view(R.id.kt_sub_reply_listview);

        // The input's Emoji button opens the emoji panel; a picked emoji goes into the field as a picture.
        tap(view(R.id.kt_sub_replay_input_emoji));
        tap(view(R.id.lanvotec_emoji_cell_icon));
        EditText field = view(R.id.kt_sub_replay_input);
        assertEquals("\uD83D\uDE0A", field.getText().toString());
        assertEquals(1, field.getText().getSpans(0, 2, ImageSpan.class).length);

        // The panel's delete key (each page's last cell) takes only the "!" after a heart.
        field.setText("I \u2764!");
        field.setSelection(field.length());
        tap(find(window().getWindow().getDecorView(), v -> v.getId() == R.id.lanvotec_emoji_cell_icon));
        assertEquals("I \u2764", field.getText().toString());

        // Like the reply (its header, back at the top).
        for (int i = 0; i < 5; i++) {
            list.scrollListBy(-10000);
        }
        waitFor("First tip");
        tap(view(R.id.kt_like));
        idleUntil(() -> server.topics.likes.contains(beaId + ":r:" + replyId));

        // Delete one's own sub-reply: a long press opens its menu.
        list.setSelection(list.getCount() - 1);
        waitFor("Me too");
        View row = row("Bea: Me too");
        idleFor(700);
        row.performLongClick();
        pickMenu("Delete");
        confirm("Confirm");
        idleUntil(() -> server.topics.answersOf(replyId).isEmpty() && !shown().contains("Me too"));
    }
}
