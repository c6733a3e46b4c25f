/*
 * Searches from the topics tab, always the same way: tap the first child of the title bar's add
 * button, find the EditText in the top page's title bar, set a word and fire IME_ACTION_SEARCH as
 * the keyboard's search key would. The first test covers hot keywords, a filtered result, and the
 * search history kept and cleared. The second pages 22 results and checks that loading stops at
 * the end. The third has topic/states fail and expects the results to show anyway.
 */
package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.topPage;
import static com.elmetia.example.PlayerKit.confirm;
import static com.elmetia.example.PlayerKit.find;
import static com.elmetia.example.PlayerKit.forgetLastTap;
import static com.elmetia.example.PlayerKit.openTopics;
import static com.elmetia.example.PlayerKit.row;
import static com.elmetia.example.PlayerKit.shown;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.draft.SearchHistory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

/** Search from the topics tab: hot keywords, results for a word paged to their end, the history kept and cleared. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final CommunityServer server = new CommunityServer();

    @Before
    public void taps() throws Exception {
        forgetLastTap();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void hotKeywordsResultsAndHistory() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        server.store.addTopic(ann, "Raid plan", "Saturday.", 1);
        server.store.addTopic(ann, "Boss guide", "Dodge left.", 2);
        // "dragon" is served as a hot keyword; the same list later shows "boss", so searched words
        // are recorded there too.
        server.topics.searches.add("dragon");
        server.start();
        openTopics(null, "Boss guide");

        // The first child of the title bar's add button opens the search page.
        tap(((ViewGroup) view(R.id.lanvotec_title_addbutton)).getChildAt(0));
        idleUntil(() -> topPage().equals("TopicSearchController"));
        waitFor("dragon");

        EditText box = (EditText) find(((BasePage) OverlayController.getPanel().getTop()).getTitleBar(), v -> v instanceof EditText);
        box.setText("boss");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> topPage().equals("TopicSearchResultController"));
        waitFor("Boss guide");
        // "Raid plan" does not contain "boss", so it must be absent; shown() is the failure
        // message.
        assertFalse(shown(), shown().contains("Raid plan"));
        assertTrue(server.topics.searches.contains("boss"));

        // Back on the search page, the word is in the history; clearing empties it.
        ((BasePage) OverlayController.getPanel().getTop()).pushPage(RuntimeEnvironment.getApplication());
        // pushPage on the result page takes it back to the search page.
        idleUntil(() -> topPage().equals("TopicSearchController"));
        android.widget.ListView list = view(R.id.lanvotec_topic_search_listview);
        idleUntil(() -> row(list, "boss") != null); // the search field shows "boss" too
        // The row's own title is exactly "boss", not merely text elsewhere containing it.
        assertEquals("boss", ((android.widget.TextView) row(list, "boss").findViewById(R.id.kt_item_title)).getText().toString());
        View clear = view(R.id.lanvotec_search_clear_button);
        tap(clear);
        // Clearing asks first; the Confirm answer goes through.
        confirm("Confirm");
        // The clear button turns INVISIBLE once the history is empty.
        idleUntil(() -> clear.getVisibility() == View.INVISIBLE);
        // Only header and footer views remain, so the list holds no history rows.
        assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getCount());
        // The stored history is empty too, not just the list on screen.
        assertEquals(0, SearchHistory.loadSearchHistory(RuntimeEnvironment.getApplication()).size());
    }

    /** 22 results, 15 a page: the second page (offset 1, a page index) brings the last 7, none twice, then loading stops. */
    @Test
    public void resultsLoadTheNextPageAndStopAtTheEnd() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        for (int i = 1; i <= 22; i++) {
            // All 22 titles contain "Boss", so the search for "boss" matches every one.
            server.store.addTopic(ann, "Boss tip " + i, "Dodge " + i, 1);
        }
        server.start();
        openTopics(null, "Post"); // the topics tab, whose list may first show the earlier test's cached topics
        tap(((ViewGroup) view(R.id.lanvotec_title_addbutton)).getChildAt(0));
        idleUntil(() -> topPage().equals("TopicSearchController"));
        EditText box = (EditText) find(((BasePage) OverlayController.getPanel().getTop()).getTitleBar(), v -> v instanceof EditText);
        box.setText("boss");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> topPage().equals("TopicSearchResultController"));
        waitFor("Boss tip 22");

        ListView list = view(R.id.lanvotec_topic_listview);
        // Each poll scrolls to the last row to ask for the next page. It stops when "Boss tip 1"
        // followed by a quote appears; the quote keeps "Boss tip 10" to "Boss tip 19" from
        // matching.
        idleUntil(() -> {
            list.setSelection(list.getCount() - 1);
            return shown().contains("Boss tip 1\"");
        });
        idleFor(1500); // at the end, scrolling there again asks for no further page
        // A second scroll to the end once every result is loaded.
        list.setSelection(list.getCount() - 1);
        idleFor(1500);
        // 15 on the first page plus 7 on the second gives 22 rows, with none repeated.
        assertEquals(22, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The list is locked while streamed, as the server adds to it from its own side.
        synchronized (server.store.requests) {
            // Exactly two search requests, with offsets 0 and 1; a third page request would read
            // [0, 1, 2].
            assertEquals("[0, 1]", server.store.requests.stream().filter(r -> r.path.equals("topic/search"))
                    .map(r -> r.param("offset")).collect(Collectors.toList()).toString());
        }
    }

    /** The found topics still show when their states cannot be fetched. */
    @Test
    public void resultsShowWhenTheirStatesFail() throws Exception {
        JSONObject ann = server.store.addUser("Ann");
        server.store.addTopic(ann, "Raid plan", "Saturday.", 1);
        server.start();
        openTopics(null, "Raid plan");
        // Registered only after openTopics, so the tab opened normally; from now on every
        // topic/states call fails with code 1.
        server.route("topic/states", request -> {
            throw new CommunityServer.Failure(1, "Try again later");
        });

        tap(((ViewGroup) view(R.id.lanvotec_title_addbutton)).getChildAt(0));
        idleUntil(() -> topPage().equals("TopicSearchController"));
        EditText box = (EditText) find(((BasePage) OverlayController.getPanel().getTop()).getTitleBar(), v -> v instanceof EditText);
        box.setText("raid");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> topPage().equals("TopicSearchResultController"));
        // The search result still lists the topic despite the failed states call.
        waitFor("Raid plan");
    }
}
