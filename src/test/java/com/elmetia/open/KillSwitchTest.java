/*
 * Starts the example game against a server whose base info sets enabled to "off", then checks that
 * the SDK stays disabled and that the community button opens no window.
 */
package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.Manifest;

import com.elmetia.example.ExampleGame;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A base info with enabled "off" turns the SDK off: the window does not open. */
@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void serverKillSwitchKeepsWindowClosed() throws Exception {
        server.store.enabled = "off";
        server.start();
        // Grants storage permission before the game starts, so a permission prompt cannot stand in
        // for the missing window.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        // Waiting for the base info to be parsed keeps the check below from passing only because
        // startup has not finished.
        idleUntil(KTBaseInfo::isParsed);
        assertFalse(ElmeTia.isEnabled());
        game.communityButton.performClick();
        idleFor(500);
        // No dialog was ever created, so the disabled SDK did not even start to open the window.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ElmeTia.isShowing());
    }
}
