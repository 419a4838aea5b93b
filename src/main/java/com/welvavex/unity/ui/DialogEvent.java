/*
 * Carries a dialog's outcome: the kind of action, a tag string, an optional typed argument and an
 * extras bundle. The Confirm, Neutral and Cancel subclasses fix the type in their constructors.
 * Unlike DialogArgs, every field stays mutable through void setters.
 */
package com.welvavex.unity.ui;

import android.os.Bundle;

/**
 * Generic dialog event for use with events from dialog fragments etc.
 *
 * @param <T> type of the optional arg
 */
public class DialogEvent<T> {

    /**
     * Dismiss has no subclass here, so it is set only by constructing DialogEvent directly or by
     * calling setType.
     */
    public enum Type {
        Confirm,
        Neutral,
        Cancel,
        Dismiss
    }

    private Type type;
    private String tag;
    private T arg;
    private Bundle extras;

    public DialogEvent(final Type type, final String tag, final T arg, Bundle extras) {
        this.type = type;
        this.tag = tag;
        this.arg = arg;
        this.extras = extras;
    }

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public T getArg() {
        return arg;
    }

    public void setArg(final T arg) {
        this.arg = arg;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

}
