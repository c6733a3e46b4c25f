package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.loginDialog;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.waitForLoginPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.GridView;

import com.elmetia.account2.LoginDialog;
import com.elmetia.account2.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.StandInSnsPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The login window offers the game's SNS sign-in plugin; a tap logs in with its account. */
@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void tapOnTheSnsPluginLogsInAndTakesItsProfile() throws Exception {
        server.start();
        startGame();
        final List<KTUser> users = new ArrayList<>();
        KTAccountManager.showLoginView(true, (ok, user, error) -> users.add(ok ? user : null));
        waitForLoginPage("LoginLandingPage");
        LoginDialog window = loginDialog();
        GridView plugins = window.findViewById(R.id.lanvotec_login_landing_sns_list);
        // Counts the grid's item views, so exactly one plugin is offered.
        assertEquals(1, plugins.getChildCount());

        // The icon is found inside the grid's item view; tap climbs to the nearest clickable
        // parent if the icon itself is not clickable.
        tap(((ViewGroup) plugins.getChildAt(0)).findViewById(R.id.lanvotec_shareto_sns_item_icon));
        idleUntil(() -> users.size() == 1 && loginDialog() == null);
        assertTrue(KTAccountManager.isLoggedIn());
        // Looked up by the id the login answer carried.
        JSONObject stored = server.store.users.get(users.get(0).getUserId());
        assertEquals(StandInSnsPlugin.ACCOUNT_USER_ID, stored.getJSONObject("sns_list").getString(StandInSnsPlugin.NAME));
        // The nickname reaches LoginManager's current user only after the login answer, so the
        // test waits for it before checking the stored profile.
        idleUntil(() -> StandInSnsPlugin.ACCOUNT_NICKNAME.equals(LoginManager.getCurrentUser().nickname));
        assertEquals(StandInSnsPlugin.ACCOUNT_NICKNAME, stored.getString("nickname"));
        assertEquals(StandInSnsPlugin.ACCOUNT_CITY, stored.getString("city"));
    }
}
