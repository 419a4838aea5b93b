package com.welvavex.common;

/**
 * Source of the program's localised texts. Subclasses look the ids up; the public getters hand on
 * to them.
 */
public abstract class BaseContext {

    public abstract String _getString(int resId);

    public abstract String _getString(int resId, Object... formatArgs);

    protected abstract String _getQuantityString(int id, int quantity);

    protected abstract String _getQuantityString(int id, int quantity, Object... formatArgs);

    public String getString(int resId) {
        return _getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return _getString(resId, formatArgs);
    }

    /**
     * The text for the plural form that fits quantity.
     */
    public String getQuantityString(int id, int quantity) {
        return _getQuantityString(id, quantity);
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return _getQuantityString(id, quantity, formatArgs);
    }
}
