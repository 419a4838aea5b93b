/*
 * Process-wide map from a fixed set of keys to arbitrary objects, used to pass values between
 * parts of the app. A value stays until remove, clear or another put with the same key, which is
 * why get logs a warning. The single instance is created when the class loads.
 */
package com.welvavex.unity;

import com.welvavex.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Warning - use of this class can cause memory leaks. Make sure to call put,get,remove
 * when populating exchange memory, and clean up often!
 */
public class Store {
    public enum Key {
        ASSETS_SUMMARY,
        ASSETS_SUMMARY_NEW,
        FORM_LIST,
        WORK_ORDER_EXTRAS,
        FORM_LIST_SORT_ORDER, INCLUDE_TMP_ASSETS, DRAWING_POINTS
    }

    private static final Store singleton;

    /**
     * Plain HashMap without synchronization, so calls from several threads need outside
     * coordination.
     */
    private final Map<Key, Object> store;

    static {
        LogUtils.i("Initializing Store...");
        singleton = new Store();
    }

    public static Store getInstance() {
        return singleton;
    }

    private Store() {
        LogUtils.i("Store Constructor...");
        store = new HashMap<Key, Object>();
    }

    public void put(Key key, Object value) {
        // A null value is stored as well, after which get returns null just as it does for a
        // missing key.
        LogUtils.i("Store.put: " + key + (value == null ? null : value));
        store.put(key, value);
    }

    /**
     * Returns null for an absent key; callers must cast the result to the type they put.
     */
    public Object get(Key key) {
        LogUtils.w("Store.get called for key, possible memory hog (won't get automatically removed unless you call remove or put same key again: " + key);
        return store.get(key);
    }

    /**
     * Returns the removed value, or null if the key held nothing.
     */
    public Object remove(Key key) {
        Object value = store.remove(key);
        LogUtils.i("Store.remove: " + key + " : " + value);
        return value;
    }

    public void clear() {
        LogUtils.w("Store.clear...");
        store.clear();
    }
}
