/*
 * In the Chinese locale, the login window leads to PhoneRegisterPage and PhoneLoginPage, where
 * LoginWindowTest reaches the email and username pages. The test registers by phone with the SMS
 * code from the server's outbox, then logs out. The phone login page must then show the saved
 * number. The password is reset by SMS, and a login with the new password must return the
 * registered user id.
 */
package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.loginDialog;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.waitForLoginPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.widget.TextView;

import com.elmetia.account2.LoginDialog;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** In China the login window registers by phone and SMS code, logs in by phone and resets the password by SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PhoneLoginTest {
    private static final String PHONE = "13800138000";
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void registerByPhoneResetPasswordBySmsAndLogInByPhone() throws Exception {
        // Sets the JVM default locale as well as the resource qualifier.
        Locale.setDefault(Locale.CHINA);
        server.start();
        startGame();
        final List<KTUser> users = new ArrayList<>();
        KTAccountManager.showLoginView(true, (ok, user, error) -> users.add(ok ? user : null));
        waitForLoginPage("LoginLandingPage");
        LoginDialog window = loginDialog();

        tap(window, R.id.lanvotec_login_landing_register);
        waitForLoginPage("PhoneRegisterPage");
        type(window, R.id.lanvotec_phoneregister_number, PHONE);
        tap(window, R.id.lanvotec_phoneregister_getcode);
        // The code arrives in the outbox asynchronously, so the looper runs until it is there.
        idleUntil(() -> server.store.outbox.containsKey("+86 " + PHONE));
        type(window, R.id.lanvotec_phoneregister_code, server.store.outbox.get("+86 " + PHONE));
        type(window, R.id.lanvotec_phoneregister_password, "secret1");
        tap(window, R.id.lanvotec_phoneregister_register);
        idleUntil(() -> users.size() == 1 && loginDialog() == null);
        // The listener adds null on failure, so non-null means the registration succeeded.
        assertNotNull(users.get(0));

        KTAccountManager.logout();
        KTAccountManager.showLoginView(true, (ok, user, error) -> users.add(ok ? user : null));
        waitForLoginPage("AccountPage");
        window = loginDialog();
        tap(window, R.id.lanvotec_login_accounts_other);
        waitForLoginPage("LoginLandingPage");
        tap(window, R.id.lanvotec_login_landing_login);
        waitForLoginPage("PhoneLoginPage");
        // The phone login page is expected to come prefilled with the number just registered.
        assertEquals(PHONE, ((TextView) window.findViewById(R.id.lanvotec_phonelogin_number)).getText().toString());

        tap(window, R.id.lanvotec_phonelogin_forgetpassword);
        waitForLoginPage("RetrievePasswordPage");
        // Moves the looper's clock without real waiting, so the code request below is not held
        // back by the countdown that the registration's request started.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the SMS resend countdown
        // The registration's code is still stored under the same key; clearing the outbox makes
        // the next wait hold out for the new code.
        server.store.outbox.clear();
        tap(window, R.id.lanvotec_retrievepassword_getcode);
        idleUntil(() -> server.store.outbox.containsKey("+86 " + PHONE));
        type(window, R.id.lanvotec_retrievepassword_code, server.store.outbox.get("+86 " + PHONE));
        type(window, R.id.lanvotec_retrievepassword_password, "secret2");
        tap(window, R.id.lanvotec_retrievepassword_submit);
        // Submitting the reset returns to PhoneLoginPage, whose number field still holds the
        // phone, so only the new password is typed.
        waitForLoginPage("PhoneLoginPage");

        type(window, R.id.lanvotec_phonelogin_password, "secret2");
        tap(window, R.id.lanvotec_phonelogin_login);
        idleUntil(() -> users.size() == 2 && loginDialog() == null);
        // Both answers must carry the same user id, so the reset changed the password of the
        // registered account.
        assertEquals(users.get(0).getUserId(), users.get(1).getUserId());
    }
}
