package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.login;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.textOf;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitForPage;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.elmetia.example.ExampleGame;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** In China the settings bind a phone number with an SMS code, setting the account's first password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class BindPhoneTest {
    /**
     * Typed without a country prefix; the outbox key adds "+86 " in front, while the stored record
     * keeps the bare number and "86" as a separate region code.
     */
    private static final String PHONE = "13900139000";
    /**
     * JUnit builds a new test object for each test method, so each test gets its own server; it is
     * started inside the test and stopped in stop.
     */
    private final CommunityServer server = new CommunityServer();

    /**
     * Runs even when the test fails, so a server never outlives its test.
     */
    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void bindPhoneFromSettings() throws Exception {
        // The qualifier only picks resources; this also sets the JVM default locale for code that
        // reads Locale.getDefault().
        Locale.setDefault(Locale.CHINA);
        server.start();
        ExampleGame game = startGame();
        // Read once, before the bind; the assertions at the end read this same object, so they
        // rely on the server updating the record in place.
        JSONObject stored = server.store.users.get(login("hero-3").getUserId());

        ViewGroup tabBar = openWindow(game).findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        // The last child of the tab indicator is the "me" tab, whose page is UserProfileView.
        tap(tabBar.getChildAt(tabBar.getChildCount() - 1));
        waitForPage("UserProfileView");
        // The title bar's add button is a ViewGroup; its first child is what opens SettingsPage.
        tap(((ViewGroup) view(R.id.lanvotec_title_addbutton)).getChildAt(0));
        waitForPage("SettingsPage");

        tap(view(R.id.lanvotec_settings_binding));
        waitForPage("BindPhonePage");
        type(R.id.lanvotec_phonebinding_number, PHONE);
        tap(view(R.id.lanvotec_phonebinding_done));
        waitForPage("BindPhoneVerifyPage"); // the game user has no password yet: one is set with the code
        tap(view(R.id.lanvotec_phonebinding_getcode));
        // Runs the main looper until the server has filed a code under the prefixed number;
        // reading the outbox earlier would give null.
        idleUntil(() -> server.store.outbox.containsKey("+86 " + PHONE));
        type(R.id.lanvotec_phonebinding_code, server.store.outbox.get("+86 " + PHONE));
        type(R.id.lanvotec_phonebinding_password, "secret1");
        tap(view(R.id.lanvotec_phonebinding_done));
        waitForPage("SettingsPage");
        assertEquals(PHONE, textOf(R.id.lanvotec_settings_binding_value));
        assertEquals(PHONE, stored.getString("phone_number"));
        assertEquals("86", stored.getString("phone_regioncode"));
        // The stored password is read as the number 1, so this checks that the bind set a
        // password, not which one.
        assertEquals(1, stored.getInt("password"));
    }
}
