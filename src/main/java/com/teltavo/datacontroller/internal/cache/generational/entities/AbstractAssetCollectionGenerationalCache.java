package com.teltavo.datacontroller.internal.cache.generational.entities;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.ICache;
import com.teltavo.datacontroller.internal.cache.objectcache.ImpossibleMergeException;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.datacontroller.internal.cache.util.LogUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.TaggableEntity;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Generational cache that stores an object for a set of assets.
 */
public abstract class AbstractAssetCollectionGenerationalCache<I, E extends TaggableEntity> extends
        AbstractInstanceGenerationalCache<I, E> {

    private static final Logger LOG = Logger.getLogger(AbstractAssetCollectionGenerationalCache.class);

    public AbstractAssetCollectionGenerationalCache(ICache<GenerationalCacheKey, I> cache,
            AbstractEntityGenerationalCache<E> entityCache) {
        super(cache, entityCache);
    }

    /**
     * Return the set of assets present in the given {@code cachedObject}.
     */
    protected abstract Set<Asset> getAssets(I cachedObject);

    /**
     * Get the object associated with the set of assets present in {@code restrictSet}.
     * @param cacheKey the {@link CacheKey} to identify the cache.
     * @param restrictSet set of assets to restrict the request.
     * @param retrieveClosure the {@link RetrieveWithRestrictSetClosure} that knows how to get the object from the DB.
     * @param entityClosure the {@link RetrieveClosure} that knows how to get the entity this object depends from the DB.
     * @param credentials the user credentials.
     * @return the object taken from the cache or retrieved from the DB.
     */
    public I get(CacheKey cacheKey, Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<I> retrieveClosure,
            RetrieveClosure<AuthorizedEntity<E>> entityClosure, IUserCredentials credentials) {

        // The generation is read once, so the requested key and the all-assets key always carry
        // the same generation.
        IGeneration generation = getGenerationalManager().getGeneration(cacheKey);

        // Create a cacheKey for all the assets
        CacheKey keyForAllAssets = CacheKey.create(cacheKey.getName(), cacheKey.getDate());
        GenerationalCacheKey generationKeyForAllAssets = new GenerationalCacheKey(keyForAllAssets, generation);

        // Try to get all assets from the cache, unless the key already stands for all assets
        if (!cacheKey.containsAllAssets()) {
            I cachedObject = getCache().get(generationKeyForAllAssets);
            if (cachedObject != null) {
                // restrictSet must be non-null whenever a cached object is found, because its size
                // is logged here.
                LOG.debug("Asked for " + restrictSet.size() + " assets, got all");
                return mergeCachedObjectWithEntity(new GenerationalCacheKey(cacheKey, generation), cachedObject, restrictSet, retrieveClosure,
                        entityClosure, credentials);
            }
        }

        GenerationalCacheKey generationKey = new GenerationalCacheKey(cacheKey, generation);
        I cachedObject = getCache().get(generationKey);
        if (cachedObject == null) {
            // On a miss only the requested assets are loaded, and they are stored under the
            // requested key.
            cachedObject = getFromDatabase(generationKey, restrictSet, retrieveClosure);
        } else {
            // Check if it found all assets, if not, then request all assets instead
            Set<Asset> uncachedAssets = findUncachedAssets(cachedObject, restrictSet);
            if (!uncachedAssets.isEmpty()) {
                // A partial hit loads every asset (null restrict set) and stores it under the
                // all-assets key, so later requests for any subset hit the check above. This
                // result is returned without being merged with the entity.
                cachedObject = getFromDatabase(generationKeyForAllAssets, null, retrieveClosure);
            } else {
                cachedObject = mergeCachedObjectWithEntity(generationKey, cachedObject, restrictSet, retrieveClosure,
                        entityClosure, credentials);
            }
        }
        return cachedObject;
    }

    /**
     * Merge the entity associated to the given cached {@code cachedObject}.
     */
    private I mergeCachedObjectWithEntity(GenerationalCacheKey generationKey, I cachedObject, Set<Asset> restrictSet,
            RetrieveWithRestrictSetClosure<I> retrieveClosure, RetrieveClosure<AuthorizedEntity<E>> entityClosure,
            IUserCredentials credentials) {
        I instance;
        try {
            // A null from the merge means the entity is missing or the user cannot read it; it is
            // returned without a database reload. On ImpossibleMergeException the object is
            // reloaded and overwrites the entry under the same key.
            instance = mergeCachedObjectWithEntity(generationKey.getCacheKey(), cachedObject, entityClosure, credentials);
            LogUtils.logObjectRetrievedFromCache(LOG, cachedObject, generationKey);
        }
        catch (ImpossibleMergeException e) {
            LogUtils.logEntityCannotBeMerged(LOG, e.getMessage());
            instance = getFromDatabase(generationKey, restrictSet, retrieveClosure);
        }
        return instance;
    }

    /**
     * Gets the object associated to the given set of assets from the database through the given
     * {@code retrieveClosure} and stores it under {@code generationKey}.
     */
    private I getFromDatabase(GenerationalCacheKey generationKey, Set<Asset> restrictSet,
            RetrieveWithRestrictSetClosure<I> retrieveClosure) {
        I cachedObject;
        // Loads are serialized per cache instance, but the miss check happens before the lock, so
        // threads that miss together each load in turn and the last put wins.
        synchronized (this) {
            cachedObject = retrieveClosure.retrieve(restrictSet);
            getCache().put(generationKey, cachedObject);
        }
        LogUtils.logObjectRetrievedFromDataController(LOG, cachedObject, generationKey);
        return cachedObject;
    }

    /**
     * Find uncached assets given the {@code cachedObject} and a {@code set} with the assets desired.
     */
    private Set<Asset> findUncachedAssets(I cachedObject, Set<Asset> restrictSet) {
        Set<Asset> missingAssets = Sets.newHashSet();
        // Example: restrictSet {A, B, C} against cached {A, B} gives {C}; an empty restrictSet
        // gives an empty set and counts as a full hit.
        if (restrictSet == null) {
            return missingAssets;
        }
        Set<Asset> existentAssets = getAssets(cachedObject);
        for (Asset asset : restrictSet) {
            if (!existentAssets.contains(asset)) {
                missingAssets.add(asset);
            }
        }
        return missingAssets;
    }
}
