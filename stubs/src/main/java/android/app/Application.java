package android.app;

/**
 * Stand-in for the android.app.Application base of MyAppleApplication: on the desktop it only
 * declares the string, plural and colour look-ups that MyAppleApplication implements, and the
 * Context getters that call them.
 */
public abstract class Application {

    public String getString(int stringId) {
        return _getString(stringId);
    }

    public String getString(int stringId, Object... formatArgs) {
        return _getString(stringId, formatArgs);
    }

    public String getQuantityString(int pluralId, int quantity) {
        return _getQuantityString(pluralId, quantity);
    }

    public String getQuantityString(int pluralId, int quantity, Object... formatArgs) {
        return _getQuantityString(pluralId, quantity, formatArgs);
    }

    public abstract String _getString(int stringId);

    public abstract String _getString(int stringId, Object... formatArgs);

    protected abstract String _getQuantityString(int pluralId, int quantity);

    protected abstract String _getQuantityString(int pluralId, int quantity, Object... formatArgs);

    protected abstract String _getColor(int colorId);
}
