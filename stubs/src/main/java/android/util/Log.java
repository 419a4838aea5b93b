package android.util;

/**
 * Stand-in for Android's android.util.Log: the code only uses its log level numbers, which it
 * passes to its own LogUtils.
 */
public final class Log {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;

    private Log() {
    }
}
