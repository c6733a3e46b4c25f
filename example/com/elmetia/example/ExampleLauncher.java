package com.elmetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.helper.OverlayController;
import com.elmetia.open.ElmeTia;
import com.elmetia.standin.CommunityServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Runs the example game under Robolectric against the stand-in community server: the game starts
 * the SDK, a player grants storage and presses the community button, and the launcher prints what
 * the community window shows and saves a screenshot under target/example/.
 * README: mvn -B -ntp test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        CommunityServer server = new CommunityServer().start();
        try {
            JSONObject ann = server.store.addUser("Ann");
            JSONObject bob = server.store.addUser("Bob");
            server.store.addTopic(ann, "Welcome", "Say hello to the other players here.", 1);
            server.store.addTopic(bob, "Boss guide", "Dodge left, then strike twice.", 2);

            ExampleGame game = startGame();
            System.out.println("SDK enabled: " + ElmeTia.isEnabled());

            Dialog window = openWindow(game);
            idleFor(1500);
            System.out.println("Community window showing: " + ElmeTia.isShowing());
            System.out.println(describe(window.getWindow().getDecorView(), ""));
            save(window.getWindow().getDecorView(), new File("target/example/community-home.png"));
        } finally {
            server.stop();
        }
    }

    /** A player grants storage and starts the game; returns it once the SDK is enabled. */
    public static ExampleGame startGame() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        idleUntil(ElmeTia::isEnabled);
        return game;
    }

    /** The player presses the community button; returns the community window once it shows. */
    public static Dialog openWindow(ExampleGame game) throws InterruptedException {
        game.communityButton.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The class name of the community window's top page, or null while it has none. */
    public static String topPage() {
        Object top = OverlayController.getPanel().getTop();
        return top == null ? null : top.getClass().getSimpleName();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for a while, letting requests answer and pages settle: at least millis
     * of real time and of the looper's clock, also on a busy machine.
     */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long idled = 0; idled < millis || System.currentTimeMillis() < end; idled += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The visible views' classes and texts, one line each, indented by depth. */
    public static String describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        }
        sb.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }

    /** Draws the view into a PNG. */
    public static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
