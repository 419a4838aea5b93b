package android.content;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Android's android.content.ContentValues: column names and the values to write to
 * them, in the order they were put. A value may be null (written as SQL NULL).
 */
public final class ContentValues {
    private final Map<String, Object> values;

    public ContentValues() {
        values = new LinkedHashMap<>();
    }

    public ContentValues(ContentValues from) {
        values = new LinkedHashMap<>(from.values);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public void put(String key, Float value) {
        values.put(key, value);
    }

    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    public int size() {
        return values.size();
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * The column/value pairs, read by org.sqlite.database.sqlite.SQLiteDatabase to build its
     * INSERT and UPDATE statements.
     */
    public Set<Map.Entry<String, Object>> valueSet() {
        return values.entrySet();
    }
}
