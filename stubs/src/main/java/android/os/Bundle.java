package android.os;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's android.os.Bundle: a map of named values handed between screens. A typed
 * getter returns its default when the key is missing or holds another type.
 */
public class Bundle {
    private final Map<String, Object> values = new HashMap<>();

    public Bundle() {
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putSerializable(String key, Serializable value) {
        values.put(key, value);
    }

    public Serializable getSerializable(String key) {
        Object value = values.get(key);
        return value instanceof Serializable ? (Serializable) value : null;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }
}
