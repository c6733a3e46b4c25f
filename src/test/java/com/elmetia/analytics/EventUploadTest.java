/*
 * Checks that an analytics event whose upload failed still reaches the server with a later batch.
 * With the server stopped, one event is tracked and the activity paused. After the server
 * restarts, a second event is tracked and the activity paused again. Both events must then appear
 * in the server's records.
 */
package com.elmetia.analytics;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;

import android.Manifest;

import com.elmetia.example.ExampleGame;
import com.elmetia.open.ElmeTia;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The SDK's analytics events reach the data stats server in batches, also after a failed send. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Holds the records list's lock while scanning, so the scan does not overlap another holder of
     * that lock changing the list; optString gives an empty string when record_key is missing.
     */
    private boolean recorded(String eventName) {
        synchronized (server.store.records) {
            for (JSONObject record : server.store.records) {
                if (eventName.equals(record.optString("record_key"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void batchWhoseSendFailedGoesWithTheNextOne() throws Exception {
        server.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ExampleGame> controller = Robolectric.buildActivity(ExampleGame.class).setup();
        // Waits until the SDK reports itself enabled before any event is tracked.
        idleUntil(ElmeTia::isEnabled);

        server.stop(); // the server is down: the send fails although the device is online
        EventTracker.trackEvent(controller.get(), "chest_opened", null);
        controller.pause();
        // Gives the send two seconds to fail while the server is down.
        idleFor(2000);
        server.start();
        controller.resume();
        EventTracker.trackEvent(controller.get(), "level_won", null);
        controller.pause();
        // The new event is awaited first, then the one from the failed send, which must arrive as
        // well.
        idleUntil(() -> recorded("level_won"));
        idleUntil(() -> recorded("chest_opened"));
    }
}
