package com.teltavo.utils.cache;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.log4j.Logger;

import com.google.common.eventbus.EventBus;

/**
 * Clears the caches of one injector. Caches register themselves on the injector's EventBus and
 * empty themselves on the events posted here; the maps made by createCacheMap are registered the
 * same way.
 */
@Singleton
public class CacheHandler {
    private static final Logger LOG = Logger.getLogger(CacheHandler.class);

    private final EventBus eventBus;

    @Inject
    public CacheHandler(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public <K, V> CacheMap<K, V> createCacheMap(String name, int maxSize) {
        CacheMap<K, V> cacheMap = new CacheMap<>(name, maxSize);
        eventBus.register(cacheMap);
        return cacheMap;
    }

    /**
     * Empties every registered cache before returning: the bus delivers on the calling thread.
     */
    public void clearCaches() {
        LOG.debug("Clearing all caches");
        eventBus.post(new ClearAllCachesEvent());
    }
}
