package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.lastToast;
import static com.elmetia.example.PlayerKit.loginDialog;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.waitForLoginPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elmetia.account2.LoginDialog;
import com.elmetia.account2.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A wrong password shows the server's error; the second offers to retrieve the password by mail. */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void wrongPasswordTwiceOffersForgotPassword() throws Exception {
        server.start();
        startGame();
        final boolean[] registered = {false};
        // Registering saves the account on the device, so the window below opens on AccountPage
        // and the test must pass through "other" to reach the password login.
        LoginManager.register("bo@example.com", "secret1", (ok, user, error) -> registered[0] = ok);
        idleUntil(() -> registered[0]);
        KTAccountManager.logout();

        // With a null listener, the test reads the outcome from the toast, the dialogs and
        // isLoggedIn.
        KTAccountManager.showLoginView(true, null);
        waitForLoginPage("AccountPage");
        LoginDialog window = loginDialog();
        tap(window, R.id.lanvotec_login_accounts_other);
        waitForLoginPage("LoginLandingPage");
        tap(window, R.id.lanvotec_login_landing_login);
        waitForLoginPage("UsernameLoginPage");
        type(window, R.id.lanvotec_usernamelogin_username, "bo@example.com");
        type(window, R.id.lanvotec_usernamelogin_password, "wrong12");
        tap(window, R.id.lanvotec_usernamelogin_login);
        // Waits for the server's exact error text as the latest toast.
        idleUntil(() -> "The password is wrong.".equals(lastToast()));
        // The latest dialog now is remembered, so the wait below can tell a newly opened dialog
        // from it.
        Dialog login = ShadowDialog.getLatestDialog();

        // The fields still hold the wrong password, so this tap is the second failed attempt.
        tap(window, R.id.lanvotec_usernamelogin_login);
        // A different dialog that is showing is taken as the offer to retrieve the password.
        idleUntil(() -> ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        tap(offer, R.id.lanvotec_dialog_positive_button);
        waitForLoginPage("ForgotPasswordPage");
        assertEquals("bo@example.com", ((TextView) window.findViewById(R.id.lanvotec_forgotpassword_account)).getText().toString());
        tap(window, R.id.lanvotec_forgotpassword_submit);
        waitForLoginPage("UsernameLoginPage");
        assertFalse(KTAccountManager.isLoggedIn());
        // Only the start of the mailed text is checked.
        assertTrue(server.store.outbox.get("bo@example.com").startsWith("Reset the password"));
    }
}
