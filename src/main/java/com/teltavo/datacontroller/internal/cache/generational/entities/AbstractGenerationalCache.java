/*
 * Base for caches whose entries are keyed by a CacheKey paired with the generation the subclass's
 * manager reports for it. Each lookup first asks the manager for the key's current generation, so
 * entries stored under an older generation are simply no longer found. A miss is filled through a
 * retrieve closure and stored under the new key.
 */
package com.teltavo.datacontroller.internal.cache.generational.entities;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.ICache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.util.LogUtils;

import org.apache.log4j.Logger;

public abstract class AbstractGenerationalCache<T> {
    private static final Logger LOG = Logger.getLogger(AbstractGenerationalCache.class);

    private final ICache<GenerationalCacheKey, T> cache;

    public AbstractGenerationalCache(ICache<GenerationalCacheKey, T> cache) {
        this.cache = cache;
    }
    
    public abstract IGenerationalManager getGenerationalManager();


    protected ICache<GenerationalCacheKey, T> getCache() {
        return cache;
    }

    
    public void clearCache(){
    	getCache().clear();
    }

    /**
     * The generation is read on every call, so once a key's generation is increased, the next call
     * misses and reloads.
     */
    protected T get(CacheKey cacheKey, RetrieveClosure<T> retrieveClosure) {

        IGeneration generation = getGenerationalManager().getGeneration(cacheKey);
        GenerationalCacheKey generationKey = new GenerationalCacheKey(cacheKey, generation);
        return get(generationKey, retrieveClosure);

    }

    protected T get(GenerationalCacheKey generationKey, RetrieveClosure<T> retrieveClosure) {
        T cachedObject = getCache().get(generationKey);
        if (cachedObject == null) {
            // Loading and storing are serialized on this instance, but the miss check runs outside
            // the lock, so two threads may both load one key and the later put wins.
            synchronized (this) {
                cachedObject = retrieveClosure.retrieve();
                // A null result is returned but not cached, so the next call runs the closure
                // again.
                if(cachedObject != null){
                	getCache().put(generationKey, cachedObject);
                }
            }
            LogUtils.logObjectRetrievedFromDataController(LOG, cachedObject, generationKey);
        }else{
        	LogUtils.logObjectRetrievedFromCache(LOG, cachedObject, generationKey);
        }

        return cachedObject;
    }
}
