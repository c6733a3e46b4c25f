/*
 * Drives the login window through four rounds that share one list of answers: register by email,
 * log in by username and password, log in with the saved account, and ask while already logged in.
 * Between the first three rounds the player logs out. Each callback appends the user, or null on
 * failure, so the list's size counts the answers and its entries show that every round reached the
 * same account. The windowed rounds wait until loginDialog() returns null, meaning the window is
 * no longer showing.
 */
package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.loginDialog;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.waitForLoginPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.account2.LoginDialog;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** KTAccountManager.showLoginView: the login window registers and logs the player in. */
@RunWith(RobolectricTestRunner.class)
public class LoginWindowTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void registerByEmailThenLogInWithUsernameAndPassword() throws Exception {
        server.start();
        startGame();
        final List<KTUser> users = new ArrayList<>();
        // On failure the listener adds null, so the list still grows and the getNickname or
        // getUserId calls below fail at once rather than the wait hanging.
        KTAccountManager.showLoginView(true, (ok, user, error) -> users.add(ok ? user : null));
        waitForLoginPage("LoginLandingPage");
        LoginDialog dialog = loginDialog();

        tap(dialog, R.id.lanvotec_login_landing_register);
        waitForLoginPage("EmailRegisterPage");
        // type sets the field's text directly, so no key events reach the field.
        type(dialog, R.id.lanvotec_emailregister_email, "ann@example.com");
        type(dialog, R.id.lanvotec_emailregister_password, "secret1");
        tap(dialog, R.id.lanvotec_emailregister_register);
        // Waits for the answer and the closed window together; the nickname then expected is the
        // part of the email before "@".
        idleUntil(() -> users.size() == 1 && loginDialog() == null);
        assertEquals("ann", users.get(0).getNickname());
        assertTrue(KTAccountManager.isLoggedIn());

        KTAccountManager.logout(); // the account is now saved on the device: the window offers it first
        KTAccountManager.showLoginView(true, (ok, user, error) -> users.add(ok ? user : null));
        waitForLoginPage("AccountPage");
        dialog = loginDialog();
        assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.lanvotec_simpletitlebar_left).getVisibility()); // the window's only page has no Back
        // The back key is sent as a down and then an up event, as a hardware key arrives.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitForLoginPage("AccountPage"); // and the back key keeps it
        tap(dialog, R.id.lanvotec_login_accounts_other);
        waitForLoginPage("LoginLandingPage");
        tap(dialog, R.id.lanvotec_login_landing_login);
        waitForLoginPage("UsernameLoginPage");
        // The email is typed into the username field, and the assertion below expects the user id
        // the registration made.
        type(dialog, R.id.lanvotec_usernamelogin_username, "ann@example.com");
        type(dialog, R.id.lanvotec_usernamelogin_password, "secret1");
        tap(dialog, R.id.lanvotec_usernamelogin_login);
        idleUntil(() -> users.size() == 2 && loginDialog() == null);
        assertEquals(users.get(0).getUserId(), users.get(1).getUserId());

        KTAccountManager.logout();
        KTAccountManager.showLoginView(true, (ok, user, error) -> users.add(ok ? user : null));
        waitForLoginPage("AccountPage");
        dialog = loginDialog();
        ListView saved = dialog.findViewById(R.id.lanvotec_login_accounts_list);
        // Only one account was ever used, so after two logins with it the saved list still has
        // exactly one row.
        assertEquals(1, saved.getChildCount());
        tap(saved.getChildAt(0));
        idleUntil(() -> users.size() == 3 && loginDialog() == null);
        assertEquals(users.get(0).getUserId(), users.get(2).getUserId());

        // No logout since the last login, so the player is still logged in for this call.
        KTAccountManager.showLoginView(true, (ok, user, error) -> users.add(ok ? user : null));
        assertEquals(4, users.size()); // already logged in: at once, no window
        assertEquals(users.get(0).getUserId(), users.get(3).getUserId());
        // loginDialog reads LoginManager's static field and checks isShowing, so null means no
        // login window is on screen.
        assertNull(loginDialog());
    }
}
