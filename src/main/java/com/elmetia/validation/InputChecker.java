/*
 * Base for one validated input: it holds its rules and the groups observing it, subclasses decide
 * validity in isValid, and notifyChanged passes the new result to each group through setChecked.
 * addObserver is package-private and called by CheckGroup.addInput. addRule ignores a rule already
 * present by equals. release nulls both lists, so a released checker must not be used again.
 */
package com.elmetia.validation;

import java.util.ArrayList;

public abstract class InputChecker {

    private ArrayList<Rule> rules = new ArrayList<Rule>();
    private ArrayList<CheckGroup> observers = new ArrayList<CheckGroup>();

    public InputChecker() {
    }

    public abstract boolean isValid();

    public void notifyChanged() {
        for (CheckGroup observer : observers) {
            observer.setChecked(this, isValid());
        }
    }

    void addObserver(CheckGroup observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void addRule(Rule rule) {
        if (indexOfRule(rule) < 0) {
            rules.add(rule);
        }
    }

    public void removeRule(Rule rule) {
        rules.remove(rule);
    }

    protected ArrayList<Rule> getRules() {
        return rules;
    }

    protected void release() {
        if (rules != null) {
            rules.clear();
            rules = null;
        }

        if (observers != null) {
            observers.clear();
            observers = null;
        }
    }

    public int indexOfRule(Rule rule) {
        return rules.indexOf(rule);
    }

    public static interface Rule {
        public boolean validate(Object object, Object target);
    }
}
