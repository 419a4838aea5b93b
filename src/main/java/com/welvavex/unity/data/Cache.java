/*
 * Abstract memoizing map from keys to values produced by the subclass's load method, with null
 * results remembered through a private placeholder and an optional size cap. Each instance adds
 * itself to ConfigData.caches on construction, and clear can be suspended with setPauseClearCache.
 */
package com.welvavex.unity.data;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Cache<K, T> {

    protected final Map<K, T> cache;
    protected boolean saveNulls = true;
    private boolean pauseClearCache = false;
    protected int maxSize = 0;

    private final T nullPlaceholder = (T) new Object();
    private T nullKeyValue; // Holds the value loaded for a null key

    public Cache() {
        cache = new ConcurrentHashMap<K, T>();

        synchronized (ConfigData.caches) {
            ConfigData.caches.add(this);
        }
    }

    public T get(K key) {
        if (key == null) {
            // ConcurrentHashMap rejects null keys, so the null key's value is held in a separate
            // field.
            if (nullKeyValue == null) nullKeyValue = load(key);
            return nullKeyValue;
        }
        T result = cache.get(key);
        if (result == null) {
            result = load(key);
            if (result == null) {
                if (saveNulls) cache.put(key, nullPlaceholder);
            } else {
                // Example: with maxSize 3 and two entries, 2 + 1 >= 3 evicts one key first;
                // ConcurrentHashMap iteration order makes the evicted key arbitrary.
                if (maxSize > 0 && cache.keySet().size() + 1 >= maxSize) {
                    K tempKey = cache.keySet().iterator().next();
                    cache.remove(tempKey);
                }
                cache.put(key, result);
            }
        }
        return result == nullPlaceholder ? null : result;
    }

    public void clear() {
        if (!pauseClearCache) {
            cache.clear();
            nullKeyValue = null;
        }
    }

    public void setPauseClearCache(boolean pause) {
        pauseClearCache = pause;
    }

    public Set<K> keySet() {
        return cache.keySet();
    }

    protected abstract T load(K key);
}
