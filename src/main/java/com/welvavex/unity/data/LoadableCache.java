/*
 * Cache whose load step hands each key to a supplied Loadable callback.
 */
package com.welvavex.unity.data;

public class LoadableCache<K, T> extends Cache<K, T>
{
    public interface Loadable<K, T>
    {
        public T load(K number);
    }

    private final Loadable<K, T> loadable;

    public LoadableCache(Loadable<K, T> loadable, int maxSize)
    {
        this(loadable);
        this.maxSize = maxSize;
    }

    public LoadableCache(Loadable<K, T> loadable)
    {
        this.loadable = loadable;
        // Turns off the inherited saveNulls flag for every instance; the two-argument form also
        // sets the inherited maxSize.
        this.saveNulls = false;
    }

    @Override
    public T load(K key)
    {
        return loadable.load(key);
    }
}
