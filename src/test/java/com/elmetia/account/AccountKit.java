package com.elmetia.account;

import static com.elmetia.example.ExampleLauncher.idleFor;
import static com.elmetia.example.ExampleLauncher.idleUntil;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elmetia.account2.LoginDialog;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.widget.LifecycleView;
import com.elmetia.account2.LoginManager;
import com.elmetia.widget.PageNavigator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the account tests do as the game and the player: start the game, read and tap the windows. */
final class AccountKit {
    private AccountKit() {
    }

    /** The login window showing now, or null. */
    static LoginDialog loginDialog() {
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
    static String loginTop() throws Exception {
        LoginDialog dialog = loginDialog();
        if (dialog == null) {
            return null;
        }
        Field field = LoginDialog.class.getDeclaredField("widget");
        field.setAccessible(true);
        return ((PageNavigator) field.get(dialog)).getTop().getClass().getSimpleName();
    }

    static void waitForLoginPage(String name) throws Exception {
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

    /** Taps the view, after the SDK's double-tap guard (600 ms of the virtual clock) has passed. */
    static void tap(Dialog dialog, int id) throws Exception {
        View view = dialog.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceName(id));
        }
        tap(view);
    }

    static void tap(View view) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view.performClick();
        idleFor(100);
    }

    /** The community window's top page. */
    static LifecycleView top() {
        return OverlayController.getPanel() == null ? null : OverlayController.getPanel().getTop();
    }

    static void waitForPage(String name) throws Exception {
        try {
            idleUntil(() -> top() != null && name.equals(top().getClass().getSimpleName()));
        } catch (AssertionError e) {
            throw new AssertionError("waited for " + name + ", window shows " + (top() == null ? null : top().getClass().getSimpleName())
                    + ", toast: " + lastToast());
        }
        idleFor(100);
    }

    /** The view of the window's top page. */
    static View view(int id) {
        View view = top().getView().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceName(id)
                    + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
