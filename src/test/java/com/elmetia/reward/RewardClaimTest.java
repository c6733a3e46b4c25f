/*
 * Claims a reward message from the inbox in the community window and records what the SDK
 * dispatches to the game. claim() seeds a user and a two-item reward message, then starts the
 * server and the game. It logs in through loginWithGameUser, waits for the callback to report
 * success, opens the window and goes to the inbox. It then waits until a "Claim" label shows, taps
 * the action and waits again. The first test checks the dispatched reward's message id, user and
 * items, the relabelled button and a confirming dialog. The second changes the app secret first,
 * so the claim is sent but nothing is dispatched and the button keeps "Claim".
 */
package com.elmetia.reward;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.forgetLastTap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elmetia.example.ExampleGame;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.InboxRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A reward message is claimed from the inbox and handed to the game only when its signature holds. */
@RunWith(RobolectricTestRunner.class)
public class RewardClaimTest {
    private final CommunityServer server = new CommunityServer();
    private final List<ElmeTia.Reward> dispatched = new ArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    /** Logs the player in, opens the inbox on the reward message and taps Claim. */
    private Dialog claim(String gameUserId) throws Exception {
        forgetLastTap();
        // Each test passes its own game id (r1, r2), which becomes the player's login_user_id and
        // the reward's expected gameUserId.
        JSONObject player = server.store.addUser("Rae").put("login_user_id", gameUserId);
        // Gold 100 then gems 5; the first test's item assertions depend on this order.
        InboxRoutes.addReward(server.store, player, "Welcome gift",
                new JSONObject().put("type", "gold").put("value", 100).put("name", "Gold"),
                new JSONObject().put("type", "gem").put("value", 5).put("name", "Gems"));
        server.start();
        ExampleGame game = startGame();
        ElmeTia.setOnDispatchRewardsListener(dispatched::add);
        // A one-element array because the lambda cannot assign a local; idleUntil polls it until
        // the login callback reports ok.
        final boolean[] in = {false};
        KTAccountManager.loginWithGameUser(gameUserId, (ok, id, user, error) -> in[0] = ok);
        idleUntil(() -> in[0]);
        Dialog window = openWindow(game);
        idleFor(700);
        window.findViewById(999).performClick(); // the home tab's inbox button
        // Waits until the text dump of the window's views contains the quoted label "Claim", so
        // the message's action button exists before it is looked up.
        idleUntil(() -> describe(window.getWindow().getDecorView(), "").contains("\"Claim\""));
        idleFor(700);
        // kt_action is the message's action button, whose text the tests read after the claim.
        window.findViewById(R.id.kt_action).performClick();
        idleFor(1500);
        return window;
    }

    @Test
    public void claimedRewardIsDispatchedToTheGame() throws Exception {
        Dialog window = claim("r1");
        assertEquals(1, dispatched.size());
        ElmeTia.Reward reward = dispatched.get(0);
        // The only stored message is the one claim() added, so its msg_id must be the reward's
        // messageId.
        assertEquals(server.store.messages.get(0).getString("msg_id"), reward.messageId);
        assertEquals("r1", reward.gameUserId);
        assertEquals(2, reward.items.size());
        assertEquals("gold", reward.items.get(0).getTypeId());
        assertEquals(100, reward.items.get(0).getValue());
        assertEquals(5, reward.items.get(1).getValue());
        // After a successful claim, the action button's text turns to "Claimed".
        assertEquals("Claimed", ((TextView) window.findViewById(R.id.kt_action)).getText().toString());
        Dialog told = ShadowDialog.getLatestDialog();
        // The newest dialog must be a second, showing dialog saying "Reward claimed", not the
        // community window itself.
        assertTrue(told != window && told.isShowing()
                && describe(told.getWindow().getDecorView(), "").contains("Reward claimed"));
    }

    @Test
    public void rewardWithABadSignatureIsNotDispatched() throws Exception {
        // Set before claim(), so every answer from this point on is signed with a different
        // secret.
        server.store.appSecrets.put(ExampleGame.APP_KEY, "another-secret");
        Dialog window = claim("r2");
        // The claim request did reach the server, so the empty dispatched list comes from
        // rejecting the answer, not from a claim that was never sent.
        assertTrue(server.store.requests.stream().anyMatch(r -> r.path.equals("reward/claim")));
        assertTrue(dispatched.isEmpty());
        // Left unclaimed, the button still reads "Claim".
        assertEquals("Claim", ((TextView) window.findViewById(R.id.kt_action)).getText().toString());
    }
}
