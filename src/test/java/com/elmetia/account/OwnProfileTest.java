/*
 * Registers a player through LoginManager.register, opens the community window's last tab and its
 * settings, and changes nickname, username, password and bound email in turn. Each change goes
 * through ChangeUserInfoFragment and back to SettingsPage, and is checked on the server's stored
 * record and on the settings row. It ends by logging out through the confirm dialog and closing
 * the window by touching the title bar's left button. The steps share one window and one stored
 * record, so their order matters: the password change types "secret1", the password the
 * registration set.
 */
package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.lastToast;
import static com.elmetia.example.PlayerKit.tap;
import static com.elmetia.example.PlayerKit.textOf;
import static com.elmetia.example.PlayerKit.touch;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.ViewGroup;

import com.elmetia.account2.LoginManager;
import com.elmetia.example.ExampleGame;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The "me" tab shows the player's profile; its settings change the nickname, username and password, bind an email, log out. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void ownProfileAndSettings() throws Exception {
        server.start();
        ExampleGame game = startGame();
        // A one-element array lets the lambda set a flag that the method then polls, because
        // captured locals must be effectively final.
        final boolean[] in = {false};
        LoginManager.register("cy", "secret1", (ok, user, error) -> in[0] = ok);
        idleUntil(() -> in[0]);
        // Looked up once by the id of the account just registered; every later assertion on it
        // relies on the server updating this same object.
        JSONObject stored = server.store.users.get(KTAccountManager.currentAccount().getUserId());

        Dialog window = openWindow(game);
        ViewGroup tabBar = window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tap(tabBar.getChildAt(tabBar.getChildCount() - 1));
        waitForPage("UserProfileView");
        // The profile title fills in after the page shows, so the test waits for the registered
        // name rather than reading it at once.
        idleUntil(() -> "cy".equals(textOf(R.id.kt_item_title)));

        tap(((ViewGroup) view(R.id.lanvotec_title_addbutton)).getChildAt(0));
        waitForPage("SettingsPage");
        assertEquals("cy", textOf(R.id.lanvotec_settings_nickname_value));

        tap(view(R.id.lanvotec_settings_nickname));
        waitForPage("ChangeUserInfoFragment");
        // Each settings row opens the same ChangeUserInfoFragment, and the meaning of its fields
        // depends on the row.
        type(R.id.lanvotec_user_change_edit_one, "Cy Prime");
        tap(view(R.id.lanvotec_confrim));
        waitForPage("SettingsPage");
        assertEquals("Cy Prime", stored.getString("nickname"));
        assertEquals("Cy Prime", textOf(R.id.lanvotec_settings_nickname_value));

        tap(view(R.id.lanvotec_settings_username));
        waitForPage("ChangeUserInfoFragment");
        type(R.id.lanvotec_user_change_edit_one, "cyprime");
        tap(view(R.id.lanvotec_confrim));
        waitForPage("SettingsPage");
        assertEquals("cyprime", stored.getString("username"));
        assertEquals("cyprime", textOf(R.id.lanvotec_settings_username_value));

        tap(view(R.id.lanvotec_settings_password));
        waitForPage("ChangeUserInfoFragment");
        // For the password row, the first field takes the current password and the second the new
        // one.
        type(R.id.lanvotec_user_change_edit_one, "secret1");
        type(R.id.lanvotec_user_change_edit_two, "secret2");
        tap(view(R.id.lanvotec_confrim));
        waitForPage("SettingsPage");
        // Only the toast is checked for the password change; its text is read from resources so it
        // matches whatever locale the test runs in.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.kt_update_success), lastToast());

        tap(view(R.id.lanvotec_settings_binding));
        waitForPage("ChangeUserInfoFragment");
        type(R.id.lanvotec_user_change_edit_one, "cy@example.com");
        tap(view(R.id.lanvotec_confrim));
        waitForPage("BindEmailSuccessPage");
        assertEquals("cy@example.com", stored.getString("email"));
        // The email bind also leaves a verification message in the server's outbox, keyed by the
        // address.
        assertEquals("Please verify cy@example.com", server.store.outbox.get("cy@example.com"));
        tap(view(R.id.lanvotec_confrim));
        waitForPage("SettingsPage");
        assertEquals("cy@example.com", textOf(R.id.lanvotec_settings_binding_value));

        tap(view(R.id.lanvotec_settings_logout));
        // The logout asks first in a dialog, fetched as Robolectric's latest dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        tap(confirm, R.id.lanvotec_dialog_positive_button);
        idleUntil(() -> !KTAccountManager.isLoggedIn());
        waitForPage("AccountPage"); // the logout closes the settings, and the me tab offers the saved account
        // touch, unlike tap, dispatches a real down and up at the button's centre to the window's
        // root, so the touch path is exercised rather than performClick.
        touch(view(R.id.lanvotec_simpletitlebar_left));
        idleUntil(() -> !window.isShowing()); // Back on the window's only page closes the window
    }
}
