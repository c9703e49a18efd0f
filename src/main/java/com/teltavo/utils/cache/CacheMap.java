/*
 * Wraps an access-ordered LinkedHashMap behind synchronized get, put and clear, and lets a Guava
 * EventBus drive clear through two subscriber methods.
 */
package com.teltavo.utils.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.google.common.eventbus.Subscribe;

/**
 * A named, thread-safe map holding at most maxSize entries; the least recently used entry goes
 * first. It empties itself on ClearAllCachesEvent and on a ClearCacheEvent naming it.
 */
public class CacheMap<K, V> {
    private static final Logger LOG = Logger.getLogger(CacheMap.class);

    private final String name;
    private final Map<K, V> entries;

    public CacheMap(String name, final int maxSize) {
        this.name = name;
        // The third argument true puts the map in access order, so get moves an entry to the end
        // as put does, and the eldest entry is the least recently used one.
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insertion: with maxSize 2, putting a third key makes size 3
                // and drops the eldest. With maxSize 0 or less, each put removes the entry it just
                // added.
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * The handlers hold no lock themselves; they lock the map only through clear.
     */
    @Subscribe
    public void clearCache(ClearAllCachesEvent event) {
        LOG.trace("Clearing cache " + name + " because ClearAllCachesEvent was received.");
        clear();
    }

    @Subscribe
    public void clearCache(ClearCacheEvent event) {
        // Comparing from this cache's name means an event whose cache name is null clears nothing.
        if (name.equals(event.getCacheName())) {
            LOG.trace("Clearing cache " + name + " because ClearCacheEvent was received.");
            clear();
        }
    }
}
