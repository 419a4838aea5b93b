package android.widget;

/**
 * Stand-in for Android's android.widget.Toast: the code only uses its two duration constants,
 * which it passes to its own Platform.showToast.
 */
public final class Toast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    private Toast() {
    }
}
