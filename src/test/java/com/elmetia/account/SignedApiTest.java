/*
 * Logs a game user in, then calls ElmeTiaAPIInternal's entry points with four values that must not
 * pass as signatures: null, empty, a plain word, and 64 random bytes in Base64. Each value must be
 * refused: no valid signature, no token, no callback, and the session untouched. The server's
 * request log must hold no username or quick login request.
 */
package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.example.ExampleGame;
import com.elmetia.open.KTAccountManager;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

/** ElmeTiaAPIInternal refuses its calls without a valid RSA signature. */
@RunWith(RobolectricTestRunner.class)
public class SignedApiTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void callsWithoutAValidSignatureAreRefused() throws Exception {
        server.start();
        Robolectric.buildActivity(ExampleGame.class).setup();
        final boolean[] in = {false};
        KTAccountManager.loginWithGameUser("hero-9", (ok, id, user, error) -> in[0] = ok);
        idleUntil(() -> in[0]);

        byte[] forged = new byte[64]; // the size of a signature by the SDK's 512-bit key
        // A fixed seed makes the forged bytes the same on every run, so a failure repeats.
        new Random(7).nextBytes(forged);
        for (String ua : Arrays.asList(null, "", "elmetia", Base64.encodeToString(forged, Base64.NO_WRAP))) {
            assertFalse(ElmeTiaAPIInternal.isSignatureValid(ua));
            assertNull(ElmeTiaAPIInternal.currentAccountToken(ua));
            // A refused logout must leave the session, which the isLoggedIn check after the loop
            // relies on.
            ElmeTiaAPIInternal.logout(ua);
            ElmeTiaAPIInternal.loginWithUsername(ua, "someone", "secret1", (ok, user, error) -> {
                throw new AssertionError("a refused call answered");
            });
            ElmeTiaAPIInternal.quickLogin(ua);
        }
        // Gives any call that was wrongly accepted 300 ms of looper time to reach the server or
        // answer before the checks.
        idleFor(300);
        assertTrue(KTAccountManager.isLoggedIn());
        // Searches the server's request log for the two login paths, which loginWithUsername and
        // quickLogin must not have requested.
        assertFalse(server.store.requests.stream().anyMatch(r -> r.path.equals("account/login/username")
                || r.path.equals("account/login/quick")));
    }
}
