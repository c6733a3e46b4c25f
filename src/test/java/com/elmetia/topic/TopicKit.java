package com.elmetia.topic;

import static com.elmetia.example.ExampleLauncher.describe;
import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;
import static com.elmetia.example.ExampleLauncher.openWindow;
import static com.elmetia.example.ExampleLauncher.startGame;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.example.ExampleGame;
import com.elmetia.open.KTAccountManager;
import com.elmetia.sdk.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** What the topic tests do as a player: start the game, open the community window, tap, read. */
final class TopicKit {
    static ExampleGame game;
    static Dialog window;

    private TopicKit() {
    }

    /** Starts the example game (optionally logged in as the game user) and opens the window. */
    static Dialog open(String gameUserId) throws Exception {
        game = startGame();
        if (gameUserId != null) {
            login(gameUserId);
        }
        window = openWindow(game);
        return window;
    }

    /** Logs the game user in through the public API and waits for the answer. */
    static void login(String gameUserId) throws InterruptedException {
        final boolean[] done = {false};
        KTAccountManager.loginWithGameUser(gameUserId, (success, id, user, error) -> done[0] = true);
        idleUntil(() -> done[0]);
    }

    /** Opens the community window on the topics tab and waits for the text. */
    static Dialog openTopics(String gameUserId, String waitFor) throws Exception {
        open(gameUserId);
        idleFor(700);
        ViewGroup tabBar = window.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tabBar.getChildAt(1).performClick();
        waitFor(waitFor);
        return window;
    }

    static String shown() {
        return describe(window.getWindow().getDecorView(), "");
    }

    static void waitFor(String text) throws InterruptedException {
        try {
            idleUntil(() -> shown().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in\n" + shown());
        }
    }

    /** The visible view showing exactly this text (the last one in drawing order). */
    static TextView text(String text) {
        TextView found = find(window.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no view shows \"" + text + "\" in\n" + shown());
        }
        return found;
    }

    /** The last visible view with this id (pages stacked later come later). */
    static <T extends View> T view(int id) {
        View found = byId(window.getWindow().getDecorView(), id);
        if (found == null) {
            throw new AssertionError("no visible view with id " + id + " in\n" + shown());
        }
        return (T) found;
    }

    private static View byId(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = byId(((ViewGroup) view).getChildAt(i), id);
                if (inner != null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        TextView found = null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            found = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView inner = find(((ViewGroup) view).getChildAt(i), text);
                if (inner != null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    /** Taps the view (after the SDK's double-tap guard), or its nearest clickable parent. */
    static void tap(View view) throws InterruptedException {
        idleFor(700);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idleFor(300);
    }

    /** The list row (the child of the AdapterView) that shows the text. */
    static View row(String text) {
        View row = text(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    static void tapRow(String text) throws InterruptedException {
        tap(row(text));
    }

    static void tap(String text) throws InterruptedException {
        tap(text(text));
    }

    /** Taps the button with this text in the latest dialog (the SDK's confirm dialog). */
    static void confirm(String text) throws InterruptedException {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView button = find(dialog, text);
        if (button == null) {
            throw new AssertionError("no " + text + " in\n" + describe(dialog, ""));
        }
        tap(button);
    }

    /** Picks an item of the open popup menu by its text. */
    static void pickMenu(String text) throws InterruptedException {
        idleFor(300);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AdapterView<?> list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (describe(row, "").contains("\"" + text + "\"")) {
                View button = row.findViewById(R.id.lanvotec_menu_dialog_item_button);
                (button != null ? button : row).performClick();
                idleFor(500);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> inner = findList(((ViewGroup) view).getChildAt(i));
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Drags the view down by 400 px, as a player pulls a list to refresh it. */
    static void pull(View view) throws InterruptedException {
        idleFor(700);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 50 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 50, 450, 0));
        idleFor(1000);
    }
}
