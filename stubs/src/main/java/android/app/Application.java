package android.app;

/**
 * Stand-in for the android.app.Application base of MyAppleApplication: on the desktop it only
 * declares the string, plural and colour look-ups that MyAppleApplication implements.
 */
public abstract class Application {

    public abstract String _getString(int stringId);

    public abstract String _getString(int stringId, Object... formatArgs);

    protected abstract String _getQuantityString(int pluralId, int quantity);

    protected abstract String _getQuantityString(int pluralId, int quantity, Object... formatArgs);

    protected abstract String _getColor(int colorId);
}
