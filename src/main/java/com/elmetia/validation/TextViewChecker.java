/*
 * Validates a TextView's current text against each rule in order and fails at the first rule that
 * rejects it; with no rules the view is valid. When the view is an EditText, the checker registers
 * as its text watcher, so each edit reaches observing groups through afterTextChanged; other views
 * are only rechecked through CheckGroup.update. release removes the watcher before dropping the
 * view and clearing the base lists.
 */
package com.elmetia.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class TextViewChecker extends InputChecker implements TextWatcher {

    private TextView view;

    public TextViewChecker(TextView view) {
        super();
        this.view = view;
        if (this.view instanceof EditText) {
            ((EditText) this.view).addTextChangedListener(TextViewChecker.this);
        }
    }

    @Override
    public boolean isValid() {
        CharSequence content = view.getText();
        ArrayList<Rule> rules = getRules();
        for (Rule rule : rules) {
            if (!rule.validate(content, null)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void release() {
        if (this.view instanceof EditText) {
            ((EditText) this.view).removeTextChangedListener(TextViewChecker.this);
        }
        view = null;
        super.release();
    }

    @Override
    public void afterTextChanged(Editable s) {
        notifyChanged();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {

    }
}
