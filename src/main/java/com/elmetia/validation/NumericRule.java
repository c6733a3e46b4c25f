/*
 * Checks that a value's text is numeric in the way set by type. Type 1 accepts anything
 * Long.parseLong parses, including a sign such as "-12", but nothing outside the long range. Type
 * 2 accepts only characters that Character.isDigit allows, with no sign, and an empty string
 * passes because the loop never runs. Null or any other type fails.
 */
package com.elmetia.validation;

public class NumericRule implements InputChecker.Rule {
    private int type = 0;

    public NumericRule(int type) {
        this.type = type;
    }

    @Override
    public boolean validate(Object object, Object target) {
        if (object != null) {
            switch (type) {
                case 1:
                    try {
                        Long.parseLong(object.toString());
                        return true;
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    String resource = object.toString();
                    int count = resource.length();
                    for (int i = 0; i < count; i++) {
                        char c = resource.charAt(i);
                        if (!Character.isDigit(c)) {
                            return false;
                        }
                    }
                    return true;
                default:
                    break;
            }
        }

        return false;
    }
}
