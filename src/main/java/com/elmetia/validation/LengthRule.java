/*
 * Checks the length of a value's toString; null always fails. A nonzero exact length overrides the
 * bounds; otherwise min and max are each checked only when nonzero, so zero means unbounded.
 * Example: with bounds 2 and 5, "abc" (3) passes and "abcdef" (6) fails; with bounds 0 and 5 an
 * empty string passes.
 */
package com.elmetia.validation;

public class LengthRule implements InputChecker.Rule {
    private int minLength = 0;
    private int maxLength = 0;
    private int exactLength = 0;

    public LengthRule(int length) {
        exactLength = length;
    }

    public LengthRule(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public boolean validate(Object object, Object target) {
        if (object != null) {
            int currentLength = object.toString().length();
            if (exactLength != 0) {
                return currentLength == exactLength;
            } else {
                boolean result = true;
                if (minLength != 0) {
                    result = currentLength >= minLength;
                }
                if (maxLength != 0) {
                    result = result && currentLength <= maxLength;
                }
                return result;
            }
        }
        return false;
    }

}
