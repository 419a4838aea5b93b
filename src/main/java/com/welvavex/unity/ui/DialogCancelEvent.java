package com.welvavex.unity.ui;

import android.os.Bundle;

/**
 *
 * Dialog cancel was clicked by user.
 *
 * @param <T> type of the optional arg
 */
public class DialogCancelEvent<T> extends DialogEvent<T> {

    /**
     * Cancel event with no arg and no extras.
     */
    public DialogCancelEvent(final String tag) {
        this(tag, null, null);
    }

    public DialogCancelEvent(final String tag, final Bundle extras) {
        this(tag, null, extras);
    }

    /**
     * The type is always Cancel. The arg and the extras may be null.
     */
    public DialogCancelEvent(final String tag, final T arg, Bundle extras) {
        super(DialogEvent.Type.Cancel, tag, arg, extras);
    }
}
