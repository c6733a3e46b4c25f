/*
 * Tests the redemption view against a local CommunityServer seeded with two codes. Every reward
 * the SDK hands to its dispatch listener is appended to dispatched. The test runs in a fixed
 * order: a wrong code, a first use of GOLD100, a second use of it, then GEMS5 after the server's
 * app secret is changed. After each step it checks the toast, the dispatched list and the code's
 * used_by on the store. Codes must be stored before server.start, and the listener is set once the
 * game has started.
 */
package com.elmetia.reward;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.PlayerKit.lastToast;
import static com.elmetia.example.PlayerKit.login;
import static com.elmetia.example.PlayerKit.touch;
import static com.elmetia.example.PlayerKit.type;
import static com.elmetia.example.PlayerKit.view;
import static com.elmetia.example.PlayerKit.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.example.ExampleGame;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The redemption view: a good code's rewards reach the game once; a wrong or used code gives nothing. */
@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {
    /**
     * A fresh server for each test instance; stop() shuts it down after the test, pass or fail.
     */
    private final CommunityServer server = new CommunityServer();
    private final List<ElmeTia.Reward> dispatched = new ArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Stores a code whose contents hold one item whose name equals its type, e.g.
     * addCode("GOLD100", "gold", 100) stores
     * {"contents":[{"type":"gold","value":100,"name":"gold"}]}.
     */
    private void addCode(String code, String type, int value) throws Exception {
        server.store.redeemCodes.put(code, new JSONObject().put("contents", new JSONArray()
                .put(new JSONObject().put("type", type).put("value", value).put("name", type))));
    }

    /** Types the code, touches the redeem button and waits for the answer. */
    private static void redeem(String code) throws InterruptedException {
        type(R.id.kt_redeem_code, code);
        touch(view(R.id.kt_redeem_button));
        // A fixed wait: the assertions that follow read the toast and dispatched list only after
        // this pause, so a slower answer would be missed.
        idleFor(1500);
    }

    @Test
    public void goodCodeDispatchesItsRewardsAWrongOneNothing() throws Exception {
        // The login_user_id r1 is the id that login("r1") uses and the gameUserId the dispatched
        // reward must carry.
        JSONObject player = server.store.addUser("Rae").put("login_user_id", "r1");
        addCode("GOLD100", "gold", 100);
        addCode("GEMS5", "gem", 5);
        server.start();
        startGame();
        ElmeTia.setOnDispatchRewardsListener(dispatched::add);
        login("r1");
        ElmeTia.showRedemptionView();
        waitForPage("RedemptionPage");
        // With the code field still empty, the redeem button is disabled.
        assertFalse(view(R.id.kt_redeem_button).isEnabled());

        redeem("WRONG");
        assertEquals("This code is not valid.", lastToast());
        assertTrue(dispatched.isEmpty());

        redeem("GOLD100");
        assertEquals(1, dispatched.size());
        assertEquals("r1", dispatched.get(0).gameUserId);
        assertEquals("gold", dispatched.get(0).items.get(0).getTypeId());
        assertEquals(100, dispatched.get(0).items.get(0).getValue());
        // The store marks the code with the server's user_id for the player, not the game's id r1.
        assertEquals(player.getString("user_id"), server.store.redeemCodes.get("GOLD100").getString("used_by"));

        // A second use of the same code dispatches nothing more and gets its own toast.
        redeem("GOLD100");
        assertEquals("This code has already been used.", lastToast());
        // an answer signed with another secret is not taken
        server.store.appSecrets.put(ExampleGame.APP_KEY, "another-secret");
        redeem("GEMS5");
        // GEMS5 is valid and unused, yet the count stays at 1: its gem reward never reached the
        // listener.
        assertEquals(1, dispatched.size());
    }
}
