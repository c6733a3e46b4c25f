package com.elmetia.validation;

import android.view.View;

/**
 * A CheckGroup bound to one view, usually a submit button: the view is enabled only while every
 * added checker is valid.
 */
public class SelectionBar extends CheckGroup {

    private View view;

    public SelectionBar(View view) {
        super();
        this.view = view;
    }

    public void addChecker(InputChecker checker) {
        addInput(checker);
    }

    /** Same as addChecker. */
    public void setInputChecker(InputChecker checker) {
        addInput(checker);
    }

    /** Same as addChecker. */
    public void setChecker(InputChecker checker) {
        addInput(checker);
    }

    /** Same as addChecker. */
    public void addRule(InputChecker checker) {
        addInput(checker);
    }

    /**
     * Re-checks every input and updates the view.
     */
    public void refresh() {
        update();
    }

    /** Same as refresh. */
    public void updateState() {
        update();
    }

    /** Same as refresh. */
    public void notifyChanged() {
        update();
    }

    @Override
    protected void onValidityChanged(boolean valid) {
        if (view != null) {
            view.setEnabled(valid);
        }
    }

    @Override
    protected void beforeRelease() {
        view = null;
    }
}
