/*
 * Combines several InputChecker objects into one validity signal: validMask holds one bit per
 * input, set while that input is invalid, and the group reports valid only when every bit is
 * clear. Each input starts marked invalid when added; checkers push changes through setChecked,
 * and update polls all of them again.
 */
package com.elmetia.validation;

import java.util.ArrayList;

public abstract class CheckGroup {

    private ArrayList<InputChecker> inputs = new ArrayList<InputChecker>();
    private int validMask = 0;

    public CheckGroup() {
    }

    public void addInput(InputChecker input) {
        inputs.add(input);
        input.addObserver(CheckGroup.this);
        // The bit index is the input's position, so the third input sets bit 2 (value 4).
        validMask |= (1 << (inputs.size() - 1));
    }

    public void update() {
        int index = 0;
        for (InputChecker input : inputs) {
            setBit(index++, input.isValid());
        }
        onValidityChanged(validMask == 0);
    }

    private void setBit(int index, boolean value) {
        if (index != -1) {
            if (value) {
                validMask = validMask & (~(1 << index));
            } else {
                validMask |= (1 << index);
            }
        }
    }

    protected void setChecked(InputChecker checker, boolean valid) {
        setBit(inputs.indexOf(checker), valid);
        onValidityChanged(validMask == 0);
    }

    protected abstract void onValidityChanged(boolean valid);

    protected void beforeRelease() {
    }

    public void release() {
        beforeRelease();
        if (inputs != null) {
            for (InputChecker input : inputs) {
                input.release();
            }
            inputs = null;
        }
    }
}
