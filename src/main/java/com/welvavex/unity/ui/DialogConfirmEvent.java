package com.welvavex.unity.ui;

import android.os.Bundle;

/**
 *
 * Dialog OK was clicked by user.
 *
 * @param <T> type of the optional arg
 */
public class DialogConfirmEvent<T> extends DialogEvent<T> {

    /**
     * Confirm event with no arg and no extras.
     */
    public DialogConfirmEvent(final String tag) {
        this(tag, null, null);
    }

    public DialogConfirmEvent(final String tag, final Bundle extras) {
        this(tag, null, extras);
    }

    /**
     * The type is always Confirm. The arg and the extras may be null.
     */
    public DialogConfirmEvent(final String tag, final T arg, Bundle extras) {
        super(DialogEvent.Type.Confirm, tag, arg, extras);
    }
}
