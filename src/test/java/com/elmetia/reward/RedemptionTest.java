package com.elmetia.reward;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.save;
import static com.elmetia.example.ExampleLauncher.startGame;
import static com.elmetia.example.ExampleLauncher.topPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elmetia.example.ExampleGame;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;
import com.elmetia.standin.CommunityServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The redemption view: a good code's rewards reach the game once; a wrong or used code gives nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedemptionTest {
    private final CommunityServer server = new CommunityServer();
    private final List<ElmeTia.Reward> dispatched = new ArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    private void addCode(String code, String type, int value) throws Exception {
        server.store.redeemCodes.put(code, new JSONObject().put("contents", new JSONArray()
                .put(new JSONObject().put("type", type).put("value", value).put("name", type))));
    }

    /** Types the code and touches the redeem button at its centre, as a player does. */
    private static void redeem(Dialog window, String code) throws InterruptedException {
        ((EditText) window.findViewById(R.id.kt_redeem_code)).setText(code);
        View button = window.findViewById(R.id.kt_redeem_button);
        idleFor(700);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(1500);
    }

    @Test
    public void goodCodeDispatchesItsRewardsAWrongOneNothing() throws Exception {
        JSONObject player = server.store.addUser("Rae").put("login_user_id", "r1");
        addCode("GOLD100", "gold", 100);
        addCode("GEMS5", "gem", 5);
        server.start();
        startGame();
        ElmeTia.setOnDispatchRewardsListener(dispatched::add);
        final boolean[] in = {false};
        KTAccountManager.loginWithGameUser("r1", (ok, id, user, error) -> in[0] = ok);
        idleUntil(() -> in[0]);
        ElmeTia.showRedemptionView();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog window = ShadowDialog.getLatestDialog();
        idleUntil(() -> "RedemptionPage".equals(topPage()));
        assertFalse(window.findViewById(R.id.kt_redeem_button).isEnabled());

        redeem(window, "WRONG");
        assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(dispatched.isEmpty());

        redeem(window, "GOLD100");
        assertEquals(1, dispatched.size());
        assertEquals("r1", dispatched.get(0).gameUserId);
        assertEquals("gold", dispatched.get(0).items.get(0).getTypeId());
        assertEquals(100, dispatched.get(0).items.get(0).getValue());
        assertEquals(player.getString("user_id"), server.store.redeemCodes.get("GOLD100").getString("used_by"));
        save(window.getWindow().getDecorView(), new File("target/example/redemption.png"));

        redeem(window, "GOLD100");
        assertEquals("This code has already been used.", ShadowToast.getTextOfLatestToast());
        // an answer signed with another secret is not taken
        server.store.appSecrets.put(ExampleGame.APP_KEY, "another-secret");
        redeem(window, "GEMS5");
        assertEquals(1, dispatched.size());
    }
}
