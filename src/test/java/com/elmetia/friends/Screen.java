package com.elmetia.friends;

import static com.elmetia.example.ExampleLauncher.idleFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** What the friends tests look for on the community window: visible views by text or id. */
final class Screen {
    private Screen() {
    }

    /** The first visible view under root that matches. */
    static View find(View root, Predicate<View> match) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View text(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The list row that shows the text. */
    static View row(View root, String text) {
        View view = text(root, text);
        while (view != null && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static View id(View root, int id) {
        return find(root, v -> v.getId() == id);
    }

    /** Taps the view after the SDK's double-tap guard has passed, and lets the page settle. */
    static void tap(View view) throws InterruptedException {
        if (view == null) {
            throw new AssertionError("nothing to tap");
        }
        idleFor(700);
        view.performClick();
        idleFor(200);
    }
}
