package com.welvavex.unity.ui;

import android.os.Bundle;

/**
 *
 * Dialog neutral was clicked by user.
 *
 * @param <T> type of the optional arg
 */
public class DialogNeutralEvent<T> extends DialogEvent<T> {

    /**
     * Neutral event with no arg and no extras.
     */
    public DialogNeutralEvent(final String tag) {
        this(tag, null, null);
    }

    public DialogNeutralEvent(final String tag, final Bundle extras) {
        this(tag, null, extras);
    }

    /**
     * The type is always Neutral. The arg and the extras may be null.
     */
    public DialogNeutralEvent(final String tag, final T arg, Bundle extras) {
        super(DialogEvent.Type.Neutral, tag, arg, extras);
    }
}
