package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.open;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A player's topics, replies, favourites, received likes and topics in review, opened from the
 * rows of the own profile ("Me" tab), and another player's from that player's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTopicsTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the profile row with this title and waits for the list page to show one text and not another. */
    private static void openRow(String row, String page, String expected, String absent) throws Exception {
        tap(row);
        idleUntil(() -> topPage().equals(page));
        waitFor(expected);
        assertFalse(shown().contains(absent));
    }

    private static void back() throws Exception {
        tap(view(R.id.lanvotec_simpletitlebar_left));
        idleUntil(() -> topPage().equals("UserProfileView"));
    }

    @Test
    public void listsFromOwnAndAnotherPlayersProfile() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        JSONObject cid = server.store.addUser("Cid").put("last_like_date", System.currentTimeMillis() / 1000);
        JSONObject bea = server.store.addUser("Bea").put("login_user_id", "p1");
        String beaId = bea.getString("user_id");
        JSONObject raid = server.store.addTopic(bea, "My raid", "Who joins?", 1);
        JSONObject guide = server.store.addTopic(ann, "Boss guide", "Dodge left.", 2);
        JSONObject maps = server.store.addTopic(ann, "Map list", "All maps.", 2);
        server.topics.addReply(guide, bea, "Nice guide");
        JSONObject pending = server.store.addTopic(bea, "Pending post", "Awaits review.", 1);
        server.store.topics.remove(pending);
        server.topics.inReview.add(pending);
        server.topics.addReply(maps, ann, "More maps soon");
        server.topics.favourites.add(beaId + ":" + guide.getLong("topic_id"));
        server.topics.likes.add(beaId + ":" + maps.getLong("topic_id"));
        server.topics.likes.add(cid.getString("user_id") + ":" + raid.getLong("topic_id"));
        server.start();

        open("p1");
        ViewGroup tabBar = window().findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tap(tabBar.getChildAt(tabBar.getChildCount() - 1));
        idleUntil(() -> topPage().equals("UserProfileView"));
        waitFor("Bea");

        openRow("Topics", "UserTopicList", "My raid", "Boss guide");
        back();
        openRow("Replies 1", "UserTopicList", "Nice guide", "More maps soon");
        back();
        openRow("Likes", "UserLikesPage", "Cid", "Ann");
        // The first look at the likes marks none as new.
        assertEquals(View.GONE, row("Cid").findViewById(R.id.kt_newmsg).getVisibility());
        back();
        openRow("In review", "UserTopicList", "Pending post", "My raid");
        back();
        openRow("Favorites", "FavoritedTopicsPage", "Boss guide", "Map list");

        // Ann's profile, from her avatar in the favourites list: her lists, and Bea's like of her topic.
        tap(row("Boss guide").findViewById(R.id.kt_item_avatar));
        idleUntil(() -> topPage().equals("UserProfileView"));
        waitFor("Ann");
        openRow("Topics", "UserTopicList", "Map list", "My raid");
        waitFor("Boss guide");
        back();
        openRow("Replies 1", "UserTopicList", "More maps soon", "Nice guide");
        back();
        openRow("Likes", "UserLikesPage", "Bea", "Cid");
    }
}
