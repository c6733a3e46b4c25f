package com.elmetia.example;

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
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.account2.LoginDialog;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.widget.LifecycleView;
import com.elmetia.widget.PageNavigator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * What a player does in the tests: starts the game, opens the community window, finds, reads and
 * taps views. Finders under a root give null when nothing matches; the window's own throw.
 */
public final class PlayerKit {
    private PlayerKit() {
    }

    /** Starts the example game (optionally logged in as the game user) and opens the window. */
    public static Dialog open(String gameUserId) throws Exception {
        ExampleGame game = startGame();
        if (gameUserId != null) {
            login(gameUserId);
        }
        return openWindow(game);
    }

    /** Logs the game user in through the public API; returns the user once the answer came. */
    public static KTUser login(String gameUserId) throws InterruptedException {
        final List<KTUser> users = new ArrayList<>();
        KTAccountManager.loginWithGameUser(gameUserId, (success, id, user, error) -> users.add(user));
        idleUntil(() -> !users.isEmpty());
        return users.get(0);
    }

    /** Opens the community window on the topics tab and waits for the text. */
    public static Dialog openTopics(String gameUserId, String waitFor) throws Exception {
        open(gameUserId);
        idleFor(700);
        ViewGroup tabBar = window().findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        tabBar.getChildAt(1).performClick();
        waitFor(waitFor);
        return window();
    }

    /** The community window on screen, or null. */
    public static Dialog window() {
        return OverlayController.getCurrentPage();
    }

    /** The community window's visible views and texts, as ExampleLauncher.describe gives them. */
    public static String shown() {
        return describe(window().getWindow().getDecorView(), "");
    }

    public static void waitFor(String text) throws InterruptedException {
        try {
            idleUntil(() -> shown().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in\n" + shown());
        }
    }

    /** The last visible view under root (in drawing order: pages stacked later come later) that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        View found = match.test(root) ? root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View inner = find(((ViewGroup) root).getChildAt(i), match);
                if (inner != null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    /** The visible view under root showing exactly this text, or null. */
    public static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The visible view under root with this id, or null. */
    public static <T extends View> T view(View root, int id) {
        return (T) find(root, v -> v.getId() == id);
    }

    /** The list row (the child of the AdapterView) under root that shows the text, or null. */
    public static View row(View root, String text) {
        View row = text(root, text);
        while (row != null && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    public static TextView text(String text) {
        return shows(text(window().getWindow().getDecorView(), text), "no view shows \"" + text + "\"");
    }

    /** The top page's view with this id (the first, as the page finds it), else the window's last visible one. */
    public static <T extends View> T view(int id) {
        View found = top() == null ? null : top().getView().findViewById(id);
        return shows(found != null ? (T) found : view(window().getWindow().getDecorView(), id), "no view with id " + id);
    }

    public static View row(String text) {
        return shows(row(window().getWindow().getDecorView(), text), "no row shows \"" + text + "\"");
    }

    /** The text of the view with this id, as view(int) finds it. */
    public static String textOf(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static <T> T shows(T found, String missing) {
        if (found == null) {
            throw new AssertionError(missing + " in\n" + shown());
        }
        return found;
    }

    /**
     * Taps the view, or its nearest clickable parent, after the SDK's double-tap guard
     * (ThrottledClickListener) has passed, and lets the page settle.
     */
    public static void tap(View view) throws InterruptedException {
        idleFor(700);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idleFor(300);
    }

    /**
     * Taps the view as a finger does: a touch down and up at its centre, sent to its window, after
     * the SDK's double-tap guard has passed; then lets the page settle.
     */
    public static void touch(View view) throws InterruptedException {
        idleFor(700);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(300);
    }

    public static void tap(String text) throws InterruptedException {
        tap(text(text));
    }

    public static void tapRow(String text) throws InterruptedException {
        tap(row(text));
    }

    /** Taps the view with this id in the dialog (the login window, a confirm dialog). */
    public static void tap(Dialog dialog, int id) throws InterruptedException {
        View view = dialog.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceName(id));
        }
        tap(view);
    }

    /** Taps the button with this text in the latest dialog (the SDK's confirm dialog). */
    public static void confirm(String text) throws InterruptedException {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView button = text(dialog, text);
        if (button == null) {
            throw new AssertionError("no " + text + " in\n" + describe(dialog, ""));
        }
        tap(button);
    }

    /** Picks an item of the open popup menu by its text. */
    public static void pickMenu(String text) throws InterruptedException {
        idleFor(300);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AdapterView<?> list = (AdapterView<?>) find(popup.getContentView(), v -> v instanceof AdapterView);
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

    /** Drags the view down by 400 px, as a player pulls a list to refresh it. */
    public static void pull(View view) throws InterruptedException {
        idleFor(700);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 50 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 50, 450, 0));
        idleFor(1000);
    }

    /** The root of the window (a dialog or popup) showing the text, or null. */
    @SuppressWarnings("unchecked")
    public static View windowWith(String text) {
        try {
            Object global = WindowManagerGlobal.getInstance();
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : new ArrayList<>((List<View>) views.get(global))) {
                if (text(root, text) != null) {
                    return root;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tests of a class share the SDK's statics, and Robolectric starts each test's clock anew:
     * the last tap time ThrottledClickListener keeps would drop the next test's first taps.
     */
    public static void forgetLastTap() throws Exception {
        Field last = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    /** The login window showing now, or null. */
    public static LoginDialog loginDialog() {
        try {
            Field field = LoginManager.class.getDeclaredField("loginDialog");
            field.setAccessible(true);
            LoginDialog dialog = (LoginDialog) field.get(null);
            return dialog != null && dialog.isShowing() ? dialog : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class name of the login window's top page. */
    public static String loginTop() throws Exception {
        LoginDialog dialog = loginDialog();
        if (dialog == null) {
            return null;
        }
        Field field = LoginDialog.class.getDeclaredField("widget");
        field.setAccessible(true);
        return ((PageNavigator) field.get(dialog)).getTop().getClass().getSimpleName();
    }

    public static void waitForLoginPage(String name) throws Exception {
        try {
            idleUntil(() -> {
                try {
                    return name.equals(loginTop());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("waited for " + name + ", login window shows " + loginTop() + ", toast: " + lastToast());
        }
        idleFor(100);
    }

    /** The community window's top page. */
    public static LifecycleView top() {
        return OverlayController.getPanel() == null ? null : OverlayController.getPanel().getTop();
    }

    public static void waitForPage(String name) throws Exception {
        try {
            idleUntil(() -> top() != null && name.equals(top().getClass().getSimpleName()) && top().getView().isShown());
        } catch (AssertionError e) {
            throw new AssertionError("waited for " + name + " shown, window shows " + (top() == null ? null : top().getClass().getSimpleName())
                    + ", toast: " + lastToast());
        }
        idleFor(100);
    }

    /** Types the text into the window's visible view with this id. */
    public static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
