/*
 * Passes when the value's text is non-empty after trimming, so null and blank text such as "  "
 * fail. getInstance lazily creates one shared instance.
 */
package com.elmetia.validation;

import android.text.TextUtils;

public class NotEmptyRule implements InputChecker.Rule {
    private static NotEmptyRule instance = null;

    @Override
    public boolean validate(Object object, Object target) {
        if (object != null) {
            String value = object.toString().trim();
            return !TextUtils.isEmpty(value);
        }
        return false;
    }

    public static NotEmptyRule getInstance() {
        if (instance == null) {
            instance = new NotEmptyRule();
        }
        return instance;
    }

}
