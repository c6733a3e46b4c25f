/*
 * Checks logging in with the game's own user id and logging out. The login-status listener records
 * each change as "in:gameUserId". The test compares its entries and the login callbacks with
 * currentAccount. A second test shows that an empty id is rejected before any request is sent.
 */
package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.example.ExampleGame;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** KTAccountManager.loginWithGameUser logs the game's own user in; logout() logs out. */
@RunWith(RobolectricTestRunner.class)
public class GameUserLoginTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void gameUserLogsInAsTheSameUserAndLogsOut() throws Exception {
        server.start();
        Robolectric.buildActivity(ExampleGame.class).setup();
        final List<String> status = new ArrayList<>();
        KTAccountManager.setLoginStatusChangedListener((in, user) -> status.add(in + ":" + (user == null ? null : user.getGameUserId())));
        final List<KTUser> users = new ArrayList<>();
        // Shared by both logins: each must succeed for "hero-7" and add its user, so the two calls
        // can be compared.
        KTAccountManager.KTGameUserLoginListener listener = (ok, id, user, error) -> {
            assertTrue(String.valueOf(error), ok);
            assertEquals("hero-7", id);
            users.add(user);
        };

        KTAccountManager.loginWithGameUser("hero-7", listener);
        // Waits for both the login callback and the status change, since the test reads both next.
        idleUntil(() -> users.size() == 1 && status.size() == 1);
        assertEquals("hero-7", users.get(0).getGameUserId());
        assertNotNull(users.get(0).getUserId());
        assertTrue(KTAccountManager.isLoggedIn());
        assertEquals(users.get(0).getUserId(), KTAccountManager.currentAccount().getUserId());

        KTAccountManager.loginWithGameUser("hero-7", listener);
        idleUntil(() -> users.size() == 2);
        // Logging in again with the same game id returns the same community user id, not a new
        // account.
        assertEquals(users.get(0).getUserId(), users.get(1).getUserId());

        KTAccountManager.logout();
        idleFor(300);
        assertFalse(KTAccountManager.isLoggedIn());
        assertNull(KTAccountManager.currentAccount());
        assertEquals("true:hero-7", status.get(0));
        // Only the first and last status entries are checked, so extra entries between login and
        // logout would not fail this test.
        assertEquals("false:null", status.get(status.size() - 1));
    }

    @Test
    public void emptyGameUserIdFailsAtOnceAndSendsNothing() throws Exception {
        server.start();
        Robolectric.buildActivity(ExampleGame.class).setup();
        // Waits until the SDK is enabled, so the failure below comes from the empty id and not
        // from an unstarted SDK.
        idleUntil(ElmeTia::isEnabled);
        final List<KTError> errors = new ArrayList<>();
        KTAccountManager.loginWithGameUser("", (ok, id, user, error) -> {
            assertFalse(ok);
            assertNull(user);
            errors.add(error);
        });
        // No idling happened before this check, so the listener must have run during the
        // loginWithGameUser call itself.
        assertEquals(1, errors.size());
        assertEquals(0, errors.get(0).code);
        idleFor(300);
        // The wait gives any request time to reach the server before the log is checked for
        // account calls.
        assertFalse(server.store.requests.stream().anyMatch(r -> r.path.startsWith("account/")));
        assertFalse(KTAccountManager.isLoggedIn());
    }
}
