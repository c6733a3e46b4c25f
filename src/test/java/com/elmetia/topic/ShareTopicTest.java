package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.pickMenu;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.tapRow;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.StandInSnsPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A topic shared from its page through the game's SNS plugin; a topic with a share reward shows
 * its campaign, and sharing it earns the reward, claimed from RewardSharePage.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTopicTest {
    private final CommunityServer server = new CommunityServer();

    /**
     * Runs even when an assertion fails, so the server is always stopped.
     */
    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void shareTopicThenEarnAndClaimItsShareReward() throws Exception {
        // Ann writes both topics. Bea is given login id p1, the id that openTopics signs in with,
        // so the player is not the topics' author.
        JSONObject ann = server.store.addUser("Ann");
        server.store.addUser("Bea").put("login_user_id", "p1");
        // The share options set title "Guide to the boss" and summary "Read it". The checks below
        // expect title "Boss guide" and content "Read it": the post takes the topic's own title
        // but the options' summary.
        server.store.addTopic(ann, "Boss guide", "Dodge left.", 1).put("share_url", "http://game.example/t/guide")
                .put("share_options", new JSONObject().put("title", "Guide to the boss").put("summary", "Read it"));
        // The reward has one item, gold with value 50 named Gold. The campaign text below joins
        // name and value as "Goldx50".
        JSONObject gift = server.store.addTopic(ann, "Share day", "Share this topic.", 1)
                .put("share_url", "http://game.example/t/gift").put("share_reward", new JSONObject().put("duration", 3600)
                        .put("contents", new JSONArray().put(new JSONObject().put("type", "gold").put("value", 50).put("name", "Gold"))));
        List<ElmeTia.Reward> dispatched = new ArrayList<>();
        // posted is static and outlives a test, so it is cleared first; indexes 0 and 1 below then
        // mean this run's two posts.
        StandInSnsPlugin.posted.clear();
        server.start();

        // Share a topic from the share button of its title bar.
        openTopics("p1", "Boss guide");
        // Every reward passed to the game lands in dispatched, which is checked once the claim is
        // done.
        ElmeTia.setOnDispatchRewardsListener(dispatched::add);
        tapRow("Boss guide");
        idleUntil(() -> topPage().equals("TopicReplyPage"));
        waitFor("Dodge left.");
        ViewGroup buttons = view(R.id.lanvotec_title_addbutton);
        // Child 1 of the title bar's button group is the share button.
        tap(buttons.getChildAt(1));
        pickMenu("Stand-in SNS");
        // Sharing is asynchronous, so the test idles until the plugin has recorded the post before
        // reading it.
        idleUntil(() -> StandInSnsPlugin.posted.size() == 1);
        HashMap<String, Object> post = StandInSnsPlugin.posted.get(0);
        assertEquals("Boss guide", post.get("title"));
        assertEquals("Read it", post.get("content"));
        assertEquals("http://game.example/t/guide", post.get("url"));
        assertEquals(StandInSnsPlugin.NAME, post.get("target"));

        // A topic with a share reward shows its campaign; sharing it earns the reward.
        window().onBackPressed();
        // The back press pops the topic's page, leaving the topic list to tap the next row in.
        idleUntil(() -> !topPage().equals("TopicReplyPage"));
        tapRow("Share day");
        idleUntil(() -> topPage().equals("TopicReplyPage"));
        waitFor("Share to get Goldx50");
        tap(view(R.id.kt_item_sharecampaign_button));
        pickMenu("Stand-in SNS");
        idleUntil(() -> topPage().equals("RewardSharePage"));
        // Two posts in all: the plain share and the campaign share.
        assertEquals(2, StandInSnsPlugin.posted.size());
        assertEquals("http://game.example/t/gift", StandInSnsPlugin.posted.get(1).get("url"));
        waitFor("Gold");
        // The earned reward arrives as the store's first message; its id is kept to match against
        // the dispatched reward.
        String msgId = server.store.messages.get(0).getString("msg_id");
        // Status goes from unset to "1" when RewardSharePage shows the message, and to "2" once it
        // is claimed.
        idleUntil(() -> "1".equals(server.store.messages.get(0).optString("status"))); // marked read

        // The reward is claimed from RewardSharePage and handed to the game.
        tap(view(R.id.kt_action));
        idleUntil(() -> topPage().equals("RewardResultPage"));
        assertEquals("2", server.store.messages.get(0).getString("status"));
        assertEquals(1, dispatched.size());
        assertEquals(msgId, dispatched.get(0).messageId);
        assertEquals(50, dispatched.get(0).items.get(0).getValue());
        // The reward request names the shared topic: its share_id equals the gift topic's id as a
        // string.
        assertEquals(String.valueOf(gift.getLong("topic_id")), server.store.requests.stream()
                .filter(r -> r.path.equals("reward/share")).findFirst().get().param("share_id", ""));
        // Confirm closes the pages; the topic's campaign is gone.
        tap("Confirm");
        idleUntil(() -> topPage().equals("TopicReplyPage"));
        waitFor("Share this topic.");
        // Gives the reopened page time to finish redrawing, so the absence check does not pass
        // only because nothing has rendered yet.
        idleFor(1000);
        assertFalse(shown().contains("Share to get"));
    }
}
