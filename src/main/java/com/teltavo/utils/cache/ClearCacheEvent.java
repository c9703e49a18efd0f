package com.teltavo.utils.cache;

/**
 * Posted on the event bus to make the cache of the given name drop its content.
 */
public class ClearCacheEvent {
    private final String cacheName;

    public ClearCacheEvent(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getCacheName() {
        return cacheName;
    }

    @Override
    public String toString() {
        return "ClearCacheEvent[" + cacheName + "]";
    }
}
