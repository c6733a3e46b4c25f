/*
 * Checks that starting the example game requests the base info with the game's app key, fills
 * KTBaseInfo from the reply, and reports availability once, with the value true.
 */
package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.example.ExampleGame;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** startWithAppKey fetches the base info; the SDK turns enabled and tells the game. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void startFetchesBaseInfoAndReportsAvailability() throws Exception {
        server.start();
        final List<Boolean> heard = new ArrayList<>();
        ElmeTia.setOnAvailabilityChangedListener(heard::add);
        Robolectric.buildActivity(ExampleGame.class).setup();
        idleUntil(() -> !heard.isEmpty());
        // Exactly one availability callback: a second one, or an initial false, would fail this.
        assertEquals(java.util.Collections.singletonList(true), heard);
        assertTrue(ElmeTia.isEnabled());
        assertEquals("Example Game", KTBaseInfo.appName);
        assertEquals(3, KTBaseInfo.topicCategories.size());
        assertTrue(server.store.requests.stream().anyMatch(r -> r.path.equals("app/info")
                && ExampleGame.APP_KEY.equals(r.param("app_key"))));
    }
}
