/*
 * Caches instances that depend on an entity, keyed by a CacheKey plus that key's current
 * generation from the subclass's manager. A miss loads the instance through its closure and stores
 * it. A hit is merged with the entity taken from the entity cache under the caller's credentials,
 * using the subclass's mergeEntityWithInstance. If that merge throws ImpossibleMergeException, the
 * instance is reloaded and its cache entry replaced.
 */
package com.teltavo.datacontroller.internal.cache.generational.entities;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.ICache;
import com.teltavo.datacontroller.internal.cache.generational.IEntityCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.IInstanceCache;
import com.teltavo.datacontroller.internal.cache.objectcache.ImpossibleMergeException;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.util.LogUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.TaggableEntity;

import org.apache.log4j.Logger;

public abstract class AbstractInstanceGenerationalCache<I, E extends TaggableEntity> implements IInstanceCache<I, E> {
    private static final Logger LOG = Logger.getLogger(AbstractInstanceGenerationalCache.class);

    protected final ICache<GenerationalCacheKey, I> cache;
    /**
     * Queried with a key built from the cache key's name alone, so every instance sharing a name
     * merges with the same entity.
     */
    private final IEntityCache<E> entityCache;

    public AbstractInstanceGenerationalCache(ICache<GenerationalCacheKey, I> cache, IEntityCache<E> entityCache) {
        this.cache = cache;
        this.entityCache = entityCache;
    }
    
    public abstract IGenerationalManager getGenerationalManager();

    protected abstract I mergeEntityWithInstance(I cachedObject, E entity) throws ImpossibleMergeException;

    protected ICache<GenerationalCacheKey, I> getCache() {
        return cache;
    }

    
    public void clearCache(){
    	getCache().clear();
    }
    
    public I get(CacheKey cacheKey,
            RetrieveClosure<I> retrieveInstanceClosure,
            RetrieveClosure<AuthorizedEntity<E>> retrieveEntityClosure,
            IUserCredentials credentials) {
        IGeneration generation = getGenerationalManager().getGeneration(cacheKey);

        GenerationalCacheKey generationKey = new GenerationalCacheKey(cacheKey, generation);
        I cachedObject = getCache().get(generationKey);
        // On a miss the loaded instance is returned directly, with no entity lookup or credentials
        // check; only cached hits go through the merge.
        if (cachedObject == null) {
            cachedObject = getFromDatabase(generationKey, retrieveInstanceClosure);
        } else {
            cachedObject = mergeCachedObjectWithEntity(generationKey, cachedObject, retrieveInstanceClosure, retrieveEntityClosure, credentials);
        }
        return cachedObject;
    }

    /**
     * Merge the entity associated to the given cached {@code cachedObject}.
     */
    private I mergeCachedObjectWithEntity(GenerationalCacheKey generationKey, I cachedObject, RetrieveClosure<I> retrieveClosure,  RetrieveClosure<AuthorizedEntity<E>> entityClosure,
            IUserCredentials credentials) {
        I instance;
        try {
            // Delegates to the protected four-argument overload, which subclasses also call. The
            // log line runs only when the merge returns without throwing.
            instance = mergeCachedObjectWithEntity(generationKey.getCacheKey(), cachedObject, entityClosure, credentials);
            LogUtils.logObjectRetrievedFromCache(LOG, cachedObject, generationKey);
        }catch(ImpossibleMergeException ime){
            LogUtils.logEntityCannotBeMerged(LOG, ime.getMessage());
            // The reload overwrites the entry under the same generational key, so the next hit
            // gets the fresh instance.
            instance = getFromDatabase(generationKey, retrieveClosure);
        }
        return instance;
    }

    protected I mergeCachedObjectWithEntity(final CacheKey cacheKey,
            I cachedObject,
            RetrieveClosure<AuthorizedEntity<E>> retrieveEntityClosure,
            IUserCredentials credentials) throws ImpossibleMergeException {

    	// Only the name carries over, so keys that differ by date share one entity entry.
    	CacheKey entityKey = CacheKey.create(cacheKey.getName());
        E entity = entityCache.get(entityKey, retrieveEntityClosure, credentials);
        // The entity cache gives null both when nothing is found and when the user may not read
        // the entity. In either case the caller gets null rather than an unmerged instance.
        if (entity == null) {
            return null;
        }

        return mergeEntityWithInstance(cachedObject, entity);
    }

    /**
     * Gets the object from the database through the given {@code retrieveInstanceClosure}.
     */
    private I getFromDatabase(GenerationalCacheKey generationKey,RetrieveClosure<I> retrieveInstanceClosure) {
        I cachedObject;

        // The lock covers load and put but not the earlier miss check, and a null result is not
        // stored.
        synchronized(this){
            cachedObject = retrieveInstanceClosure.retrieve();
            if(cachedObject != null){
                getCache().put(generationKey, cachedObject);
            }
        }
        LogUtils.logObjectRetrievedFromDataController(LOG, cachedObject, generationKey);
        return cachedObject;
    }
}
