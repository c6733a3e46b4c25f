package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.confirm;
import static com.elmetia.example.PlayerKit.forgetLastTap;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.pickMenu;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.tapRow;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static com.elmetia.example.PlayerKit.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.lanvotec.notification.NotificationCenter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A topic's page (TopicReplyPage): its replies, like and unlike, favourite and unfavourite, a
 * reply from the editor, a report with a reason, and the deletion of the player's own topic.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicDetailTest {
    private final CommunityServer server = new CommunityServer();

    @Before
    public void taps() throws Exception {
        forgetLastTap();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Scrolls the list back to its header (setSelection skips an unselectable header). */
    private static void scrollToTop(ListView list) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            list.scrollListBy(-10000);
        }
        waitFor("Dodge left.");
    }

    @Test
    public void detailRepliesLikesFavouritesReplyReportAndDelete() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        JSONObject bea = server.store.addUser("Bea").put("login_user_id", "p1");
        String beaId = bea.getString("user_id");
        server.store.addTopic(bea, "My raid", "Who joins?", 1);
        JSONObject guide = server.store.addTopic(ann, "Boss guide", "Dodge left.", 2);
        long guideId = guide.getLong("topic_id");
        server.topics.addReply(guide, ann, "First tip");
        server.topics.addReply(guide, ann, "Second tip");
        server.store.reportTypes.add(new JSONObject().put("rtype", "cheat").put("name", "Cheating"));
        server.start();

        openTopics("p1", "Boss guide");
        tapRow("Boss guide");
        idleUntil(() -> topPage().equals("TopicReplyPage"));
        waitFor("First tip");
        ListView replies = view(R.id.lanvotec_topicrepley_listview);
        replies.setSelection(replies.getCount() - 1);
        waitFor("Second tip");

        // Like, then unlike (the topic's own button, in the list's header).
        scrollToTop(replies);
        View like = row("Dodge left.").findViewById(R.id.kt_like);
        tap(like);
        idleUntil(() -> server.topics.likes.contains(beaId + ":" + guideId));
        tap(like);
        idleUntil(() -> !server.topics.likes.contains(beaId + ":" + guideId));

        // Favourite (the title bar's button 1), then unfavourite.
        View favourite = window().getWindow().getDecorView().findViewById(1);
        tap(favourite);
        idleUntil(() -> server.topics.favourites.contains(beaId + ":" + guideId) && favourite.isSelected());
        tap(favourite);
        idleUntil(() -> !server.topics.favourites.contains(beaId + ":" + guideId) && !favourite.isSelected());

        // A reply from the editor shows in the list.
        tap(view(R.id.lanvotec_topic_addbutton));
        idleUntil(() -> topPage().equals("DraftEditPage"));
        EditText content = view(R.id.lanvotec_createtopic_content);
        content.setText("Thanks, it works");
        tap(view(R.id.kt_createtopic_layout));
        idleUntil(() -> topPage().equals("TopicReplyPage"));
        waitFor("Replies: 3");
        replies.setSelection(replies.getCount() - 1);
        waitFor("Thanks, it works");
        scrollToTop(replies);

        // Report with a reason.
        tap(row("Dodge left.").findViewById(R.id.kt_item_menu));
        pickMenu("Report");
        idleUntil(() -> topPage().equals("TopicReportController"));
        View send = view(R.id.lanvotec_topic_reportbutton);
        assertFalse(send.isEnabled());
        tap("Cheating"); // a report type this run set
        assertTrue(send.isEnabled());
        tap(send);
        idleUntil(() -> topPage().equals("ReportResultPage"));
        JSONObject report = server.topics.reports.get(0);
        assertEquals(guideId, report.getLong("topic_id"));
        assertEquals("cheat", report.getString("report_type"));
        // The reported topic's page has closed; the result page's button returns to the list.
        tap(view(R.id.kt_action));
        idleUntil(() -> topPage().equals("CommunityTopicPage"));

        // Delete the player's own topic from its menu, after the confirmation.
        tapRow("My raid");
        idleUntil(() -> topPage().equals("TopicReplyPage"));
        waitFor("Who joins?");
        tap(row("Who joins?").findViewById(R.id.kt_item_menu));
        pickMenu("Delete");
        confirm("Confirm");
        idleUntil(() -> server.store.topics.size() == 1 && topPage().equals("CommunityTopicPage"));
        assertEquals("Boss guide", server.store.topics.get(0).getString("title"));
    }

    /** A like from the list answered while the liked topic's page still waits for the topic. */
    @Test
    public void likeAnsweredWhileTheTopicPageLoads() throws Exception {
        JSONObject plan = server.store.addTopic(server.store.addUser("Ann"), "Raid plan", "Saturday.", 1);
        server.store.addUser("Bea").put("login_user_id", "p1");
        server.start();
        openTopics("p1", "Raid plan");
        CountDownLatch pageAsked = new CountDownLatch(1);
        CountDownLatch likeArrived = new CountDownLatch(1);
        // The like is answered once the topic's page has asked for the topic, which is answered
        // once the like has arrived.
        server.route("topic/like", request -> {
            pageAsked.await(15, TimeUnit.SECONDS);
            return new JSONObject().put("like_count", 1);
        });
        server.route("topic/get", request -> {
            pageAsked.countDown();
            likeArrived.await(15, TimeUnit.SECONDS);
            return new JSONObject(plan.toString()).put("like_count", 1).put("is_liked", 1);
        });
        Observer likeSeen = (observable, event) -> likeArrived.countDown();
        NotificationCenter.addObserver(likeSeen, "kt.likedtopic");

        tap(row("Raid plan").findViewById(R.id.kt_item_like));
        tapRow("Raid plan");
        idleUntil(() -> likeArrived.getCount() == 0);
        NotificationCenter.removeObserver(likeSeen);
        assertEquals("TopicReplyPage", topPage());
        waitFor("Saturday.");
    }
}
