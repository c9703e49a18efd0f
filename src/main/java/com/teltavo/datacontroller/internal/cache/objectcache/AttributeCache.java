/*
 * Caches attributes per name, date and asset set under keys tagged with a generation from the
 * injected manager, in the persistent store named ATTRIBUTE_CACHE. A single lookup tries the
 * all-assets entry first, then the exact key, and then loads the missing or requested assets
 * through the caller's closure. A batch lookup answers from cache only when every requested name
 * is fully cached; otherwise it reloads the whole set and merges it into the cache. Cache hits are
 * combined with description, tags and unit type from AttributeEntityCache, and a failed
 * combination falls back to the closure.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractInstanceGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.AttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetWithRestrictSetClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.datacontroller.internal.cache.util.LogUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * The ThreadSafe annotation only documents intent. The actual guard is synchronized(this) around
 * closure calls and cache writes, while plain cache reads run without it.
 */
@ThreadSafe
public final class AttributeCache extends AbstractInstanceGenerationalCache<Attribute<?>, AttributeEntity> {
    private static final Logger LOG = Logger.getLogger(AttributeCache.class);

    /**
     * Reference to the generational manager
     */
    @Inject
    private AttributeGenerationalManager manager;

    /**
     * This is also passed to the superclass constructor. It is kept here for the batched
     * getAttributeEntities call that both getAttributes methods make.
     */
    private final AttributeEntityCache entityCache;

    /**
     * The manager field is filled by field injection only after this constructor returns, so
     * nothing during construction may rely on getGenerationalManager().
     */
    @Inject
    public AttributeCache(AttributeEntityCache entityCache, CacheDatabaseParameters cacheDatabaseParameters) {
        // The store is built in a static helper because the argument to super must be evaluated
        // before the instance exists.
        super(AttributeCache.getGenerationalCache(cacheDatabaseParameters), entityCache);
        this.entityCache = entityCache;
    }

    /**
     * Looks up the persistent store registered under the attribute cache name with the given
     * database parameters.
     */
    private static IPersistentCache<GenerationalCacheKey, Attribute<?>> getGenerationalCache(
            CacheDatabaseParameters cacheDatabaseParameters) {
        return CacheImpl.getInstance(CacheConstants.ATTRIBUTE_CACHE, cacheDatabaseParameters);
    }

    /**
     * Supplies the superclass with the injected manager. This returns null if field injection has
     * not run yet.
     */
    @Override
    public IGenerationalManager getGenerationalManager() {
        return manager;
    }

    /**
     * Delegates to the inherited single-key lookup, and the cast narrows its result to an
     * attribute.
     */
    public Attribute<?> getAttribute(CacheKey cacheKey,
            RetrieveClosure<Attribute<?>> closure,
            RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure,
            IUserCredentials credentials) {

        return (Attribute<?>) get(cacheKey, closure, entityClosure, credentials);
    }

    /**
     * Same lookup with a restriction set, so the closure is given only the asset set it must load.
     */
    public Attribute<?> getAttribute(CacheKey cacheKey, Set<Asset> restrictSet,
            RetrieveWithRestrictSetClosure<Attribute<?>> closure,
            RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure,
            IUserCredentials credentials) {
        return get(cacheKey, restrictSet, closure, entityClosure, credentials);

    }

    /**
     * Example: a key for name N, date D and assets {A,B}. If an all-assets entry for N and D
     * exists in this generation, it answers directly. If the exact entry holds only {A}, the
     * closure loads {B} and the old values are merged in. If it already holds {A,B}, it is merged
     * with its entity.
     */
    public Attribute<?> get(final CacheKey cacheKey, final Set<Asset> restrictSet,
            final RetrieveWithRestrictSetClosure<Attribute<?>> closure,
            RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure,
            IUserCredentials credentials) {
        // The generation comes from the requested key and is reused for the all-assets key, so
        // both lookups read the same generation.
        IGeneration generation = getGenerationalManager().getGeneration(cacheKey);

        // Key of the same attribute and date covering all assets
        CacheKey keyForAllAssets = CacheKey.create(cacheKey.getName(), cacheKey.getDate());
        GenerationalCacheKey generationKeyForAllAssets = new GenerationalCacheKey(keyForAllAssets, generation);

        // This is skipped when the request itself covers all assets; the exact-key lookup below
        // handles that case.
        if (!cacheKey.containsAllAssets()) {
            Attribute<?> cachedObject = getCache().get(generationKeyForAllAssets);

            if (cachedObject != null) {
                // The cache holds all assets of this generation, which also covers the requested ones
                LOG.debug("Asked for " + restrictSet.size() + " assets, got all");
                // The all-assets entry is used here without narrowing to restrictSet. It is
                // combined with its entity under the requested key, and a failed combination
                // reloads restrictSet into the requested key.
                return mergeCachedObjectWithEntity(new GenerationalCacheKey(cacheKey, generation), cachedObject, restrictSet, closure, entityClosure, credentials);
            }

        }

        // At this point, the cached object could be null or be missing some assets
        GenerationalCacheKey generationKey = new GenerationalCacheKey(cacheKey, generation);

        Attribute<?> cachedObject = getCache().get(generationKey);
        if (cachedObject == null) {
            // On a cache miss, exactly restrictSet is loaded and stored under the exact key.
            cachedObject = getFromDatabase(generationKey, restrictSet, closure);
        } else {
            //check and retrieve uncached assets from db
            Set<Asset> uncachedAssets = findUncachedAssets(cachedObject, restrictSet);
            if (!uncachedAssets.isEmpty()) {
                // Old cached values are merged into the newly loaded partial result, not the
                // reverse, so the returned object carries both the previously cached and the newly
                // loaded assets.
                synchronized (this) {
                    Attribute<?> oldAttribute = cachedObject;
                    cachedObject = getFromDatabase(generationKey, uncachedAssets, closure);
                    mergeAttributes(cachedObject, oldAttribute);
                }
                // This branch returns without the entity merge that the other cache-hit paths
                // apply.
                LogUtils.logObjectRetrievedFromDataController(LOG, cachedObject, generationKey);

            } else {
                // Every requested asset is present, so the hit is served after being combined with
                // its entity.
                cachedObject = mergeCachedObjectWithEntity(generationKey, cachedObject, restrictSet, closure, entityClosure, credentials);
            }
        }

        return cachedObject;

    }

    /**
     * Wraps the inherited merge. On ImpossibleMergeException, such as a missing entity or a
     * changed unit type, the cached value is dropped for a fresh load of restrictSet, which also
     * overwrites the cache entry.
     */
    private Attribute<?> mergeCachedObjectWithEntity(final GenerationalCacheKey generationKey,
            Attribute<?> cachedObject, final Set<Asset> restrictSet,
            final RetrieveWithRestrictSetClosure<Attribute<?>> closure,
            RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) {
        Attribute<?> attribute;
        try {
            attribute = mergeCachedObjectWithEntity(generationKey.getCacheKey(), cachedObject, entityClosure, credentials);
            LogUtils.logObjectRetrievedFromCache(LOG, attribute, generationKey);
        } catch (ImpossibleMergeException e) {
            LogUtils.logEntityCannotBeMerged(LOG, e.getMessage());
            attribute = getFromDatabase(generationKey, restrictSet, closure);
        }
        return attribute;
    }

    /**
     * Calls the closure and stores the result while holding this instance's monitor, so loads and
     * writes from this class do not interleave. The lock is reentrant when entered from the
     * partial-fetch branch, and logging runs after it is released.
     */
    private Attribute<?> getFromDatabase(GenerationalCacheKey generationKey, Set<Asset> restrictSet,
            RetrieveWithRestrictSetClosure<Attribute<?>> closure) {
        // Get the object from Data Controller
        Attribute<?> cachedObject;
        synchronized (this) {
            cachedObject = closure.retrieve(restrictSet);
            getCache().put(generationKey, cachedObject);
        }
        LogUtils.logObjectRetrievedFromDataController(LOG, cachedObject, generationKey);
        return cachedObject;
    }

    /**
     * Returns restrictSet minus the cached assets. For restrictSet {A,B,C} and cached {A,C}, the
     * result is {B}; an empty restrictSet gives an empty result.
     */
    private Set<Asset> findUncachedAssets(Attribute<?> cachedObject, Set<Asset> restrictSet) {
        Set<Asset> missingAssets = Sets.newHashSet();
        Set<Asset> existentAssets = cachedObject.getAssets();
        for (Asset asset : restrictSet) {
            if (!existentAssets.contains(asset)) {
                missingAssets.add(asset);
            }
        }
        return missingAssets;
    }

    /**
     * A null names set loads everything for the date. Otherwise the cache answers only if every
     * name has a cached copy covering all of restrictSet and every copy merges with its entity.
     * Any miss or failed merge reloads the whole set through retrieveClosure.
     */
    public Set<Attribute<?>> getAttributes(Set<String> attributeNames, LocalDate date, Set<Asset> restrictSet,
            RetrieveSetWithRestrictSetClosure<Attribute<?>> retrieveClosure,
            RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials) {
        // Answer the call right away if the requested attributes are in the cache
        Map<CacheKey, IGeneration> generations = getGenerations(attributeNames, date);

        if (attributeNames == null) {
            //we're getting all the objects 
            return fetchAttributes(restrictSet, retrieveClosure, generations);
        }

        // These are copies from getCopyOfCachedAttribute, so the entity merge sets description and
        // tags on them rather than on the stored entries.
        Set<Attribute<?>> fullyCachedAttributes = findFullyCachedAttributes(generations, restrictSet);
        if (allAttributesAreCached(attributeNames, fullyCachedAttributes)) {
            Set<CacheKey> keys = createKeys(attributeNames);
            // Entity keys carry only the name, without the date, which matches how
            // AttributeEntityCache stores its entries.
            Set<AttributeEntity> attributeEntities = this.entityCache.getAttributeEntities(keys, entitiesClosure, credentials);
            try {
                Set<Attribute<?>> mergedEntities = mergeEntitiesWithInstances(fullyCachedAttributes, attributeEntities, credentials);
                LogUtils.logObjectSetRetrievedFromCache(LOG, fullyCachedAttributes);
                return mergedEntities;
            } catch (ImpossibleMergeException e) {
                LogUtils.logEntityCannotBeMerged(LOG, e.getMessage());
            }
        }

        // Reached on any partial miss. The full set for restrictSet is reloaded and merged into
        // the cache, not just the missing names.
        return fetchAttributes(restrictSet, retrieveClosure, generations);
    }

    /**
     * True when no requested name remains after removing the names of fully cached attributes;
     * extra cached names do not affect the result.
     */
    private boolean allAttributesAreCached(Set<String> attributeNames, Set<Attribute<?>> fullyCachedAttributes) {
        Set<String> notFullyCachedAttributeNames = filterAttributes(attributeNames, fullyCachedAttributes);
        return notFullyCachedAttributeNames.isEmpty();
    }

    /**
     * A null names set asks the manager for every generation on the date; otherwise there is one
     * name-and-date key per name.
     */
    private Map<CacheKey, IGeneration> getGenerations(Set<String> attributeNames, LocalDate date) {
        Map<CacheKey, IGeneration> generations;
        if (attributeNames == null) {
            generations = manager.getAllGenerations(date);
        } else {
            Set<CacheKey> keys = createKeys(attributeNames, date);
            generations = manager.getGenerations(keys);
        }
        return generations;
    }

    /**
     * Pairs each cached copy with the entity of the same name. A copy whose name has no entity
     * makes mergeEntityWithInstance throw, which aborts the whole batch.
     */
    private Set<Attribute<?>> mergeEntitiesWithInstances(Set<Attribute<?>> fullyCachedAttributes,
            Set<AttributeEntity> attributeEntities, IUserCredentials credentials) throws ImpossibleMergeException {
        Set<Attribute<?>> mergedAttributes = Sets.newHashSet();
        Map<String, AttributeEntity> entitiesMap = createMap(attributeEntities);
        for (Attribute<?> attribute : fullyCachedAttributes) {
            AttributeEntity entity = entitiesMap.get(attribute.getName());
            mergedAttributes.add(mergeEntityWithInstance(attribute, entity));
        }

        return mergedAttributes;
    }

    /**
     * Indexes entities by name. If two share a name, the later one in iteration order wins.
     */
    private Map<String, AttributeEntity> createMap(Set<AttributeEntity> attributeEntities) {
        Map<String, AttributeEntity> map = Maps.newHashMap();
        for (AttributeEntity attributeEntity : attributeEntities) {
            map.put(attributeEntity.getName(), attributeEntity);
        }
        return map;
    }

    /**
     * Same as the restricted batch lookup but over all assets. Any cached entry counts, and
     * reloaded results are stored under all-asset keys.
     */
    public Set<Attribute<?>> getAttributes(Set<String> attributeNames, LocalDate date,
            RetrieveSetClosure<Attribute<?>> retrieveSetClosure,
            RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> entitiesClosure, IUserCredentials credentials) {
        //answer the call right away if the requested attributes are in the cache  
        if (attributeNames == null) {
            //get all generations
            Map<CacheKey, IGeneration> generations = manager.getAllGenerations(date);
            return fetchAttributes(retrieveSetClosure, generations);
        } else {
            Set<CacheKey> keys = createKeys(attributeNames, date);
            Map<CacheKey, IGeneration> generations = manager.getGenerations(keys);
            // With no restriction set, any cached entry for the key counts as fully cached.
            Set<Attribute<?>> fullyCachedAttributes = findFullyCachedAttributes(generations);
            if (allAttributesAreCached(attributeNames, fullyCachedAttributes)) {
                //all attributes are cached
                Set<CacheKey> entityKeys = createKeys(attributeNames);
                Set<AttributeEntity> attributeEntities = this.entityCache.getAttributeEntities(entityKeys, entitiesClosure, credentials);
                try {
                    Set<Attribute<?>> mergedEntities = mergeEntitiesWithInstances(fullyCachedAttributes, attributeEntities, credentials);
                    LogUtils.logObjectSetRetrievedFromCache(LOG, fullyCachedAttributes);
                    return mergedEntities;
                } catch (ImpossibleMergeException e) {
                    LogUtils.logEntityCannotBeMerged(LOG, e.getMessage());
                }
            }

            return fetchAttributes(retrieveSetClosure, generations);
        }
    }

    /**
     * Rebuilds the cache key from the loaded attribute, either all-asset or from its own assets,
     * and pairs it with that key's generation. A key absent from the map yields a null generation.
     */
    private GenerationalCacheKey getGenerationalCacheKey(Attribute<?> att,
            Map<CacheKey, IGeneration> generations, boolean containsAllAssets) {
        CacheKey cacheKey = containsAllAssets ? CacheKey.create(att) : CacheKey.createFromSomeAssets(att);
        IGeneration generation = generations.get(cacheKey);
        GenerationalCacheKey key = new GenerationalCacheKey(cacheKey, generation);
        return key;
    }

    /**
     * Merges a given cache key and attribute with what's in the cache, if it's there already.
     */
    protected <T> void mergeAssetsValuesWithCache(Attribute<T> attribute, GenerationalCacheKey key) {
        // The monitor makes the check and the put or merge act as one step. A first load is stored
        // as is; a later one has its values copied into the cached instance in place.
        synchronized (this) {
            Attribute<?> cachedAttribute = (Attribute<?>) getCache().get(key);
            if (cachedAttribute == null) {
                getCache().put(key, attribute);
            } else {
                mergeAttributes(cachedAttribute, attribute);
            }
        }
    }

    /**
     * Passing no restriction set means any cached entry counts.
     */
    private Set<Attribute<?>> findFullyCachedAttributes(Map<CacheKey, IGeneration> generations) {
        return findFullyCachedAttributes(generations, null);
    }

    /**
     * Returns copies of the entries found for each key and generation. With restrictSet {A,B}, an
     * entry holding {A,B,C} is kept and one holding only {A} is skipped.
     */
    private Set<Attribute<?>> findFullyCachedAttributes(Map<CacheKey, IGeneration> generations, Set<Asset> restrictSet) {
        Set<Attribute<?>> attributesFullyCached = Sets.newHashSet();

        for (Map.Entry<CacheKey, IGeneration> entry : generations.entrySet()) {
            CacheKey cacheKey = entry.getKey();
            IGeneration generation = entry.getValue();
            GenerationalCacheKey key = new GenerationalCacheKey(cacheKey, generation);
            Attribute<?> attribute = getCopyOfCachedAttribute(key);
            if (attribute == null) {
                continue;//the attribute was not found in cache
            }
            if (restrictSet != null && !attribute.getAssets().containsAll(restrictSet)) {
                continue;//the asset restriction set provided did not match
            }
            attributesFullyCached.add(attribute);
        }
        return attributesFullyCached;
    }

    /**
     * Keeps the names that match no attribute's name; for names {a,b} and attributes named a, the
     * result is {b}. Each name scans all attributes, so the cost grows with names times
     * attributes.
     */
    private Set<String> filterAttributes(Set<String> attributeNames,
            final Set<Attribute<?>> attributesToFilterOut) {
        return Sets.newHashSet(Iterables.filter(attributeNames, new Predicate<String>() {
            @Override
            public boolean apply(final String attributeName) {
                return !Iterables.any(attributesToFilterOut, new Predicate<Attribute<?>>() {
                    @Override
                    public boolean apply(Attribute<?> attribute) {
                        return attribute.getName().equals(attributeName);
                    }
                });
            }
        }));
    }

    /**
     * Builds name-and-date keys; a null names set returns null.
     */
    private Set<CacheKey> createKeys(Set<String> attributeNames, LocalDate date) {
        if (attributeNames == null) {
            return null;
        }
        Set<CacheKey> keys = Sets.newHashSet();
        for (String name : attributeNames) {
            keys.add(CacheKey.create(name, date));
        }
        return keys;
    }

    /**
     * Builds name-only keys, as used for entity lookups; a null names set returns null.
     */
    private Set<CacheKey> createKeys(Set<String> attributeNames) {
        if (attributeNames == null) {
            return null;
        }
        Set<CacheKey> keys = Sets.newHashSet();
        for (String name : attributeNames) {
            keys.add(CacheKey.create(name));
        }
        return keys;
    }

    /**
     * Loads the full set for restrictSet and writes each result under a key built from the
     * attribute's own assets, merging into any existing entry. The whole loop holds the monitor.
     */
    private Set<Attribute<?>> fetchAttributes(Set<Asset> restrictSet,
            RetrieveSetWithRestrictSetClosure<Attribute<?>> retrieveClosure, Map<CacheKey, IGeneration> generations) {
        Set<Attribute<?>> allAttributes;
        synchronized (this) {
            allAttributes = retrieveClosure.retrieve(restrictSet);
            for (Attribute<?> notFullyCachedAttribute : allAttributes) {
                GenerationalCacheKey key = getGenerationalCacheKey(notFullyCachedAttribute, generations, false);
                mergeAssetsValuesWithCache(notFullyCachedAttribute, key);
            }
        }
        LogUtils.logObjectSetRetrievedFromDataController(LOG, allAttributes);
        return allAttributes;
    }

    /**
     * Variant without a restriction set, where results are stored under all-asset keys.
     */
    private Set<Attribute<?>> fetchAttributes(
            RetrieveSetClosure<Attribute<?>> retrieveSetClosure, Map<CacheKey, IGeneration> generations) {
        Set<Attribute<?>> allAttributes;
        synchronized (this) {
            allAttributes = retrieveSetClosure.retrieve();
            for (Attribute<?> notFullyCachedAttribute : allAttributes) {
                GenerationalCacheKey key = getGenerationalCacheKey(notFullyCachedAttribute, generations, true);
                mergeAssetsValuesWithCache(notFullyCachedAttribute, key);
            }
        }
        LogUtils.logObjectSetRetrievedFromDataController(LOG, allAttributes);
        return allAttributes;
    }

    /**
     * Hands out makeCopy() of the entry, so callers that set description and tags work on the
     * copy, not the stored instance. Returns null on a miss.
     */
    private Attribute<?> getCopyOfCachedAttribute(GenerationalCacheKey cacheKey) {
        Attribute<?> cachedAttribute = (Attribute<?>) getCache().get(cacheKey);
        return (cachedAttribute == null) ? null : cachedAttribute.makeCopy();
    }

    /**
     * Raw types let putAll combine attributes whose value types differ. A null target is ignored,
     * and the second argument's values are copied into the first.
     */
    @SuppressWarnings("unchecked")
    private void mergeAttributes(Attribute cachedObject, Attribute newAttribute) {
        if (cachedObject != null) {
            cachedObject.putAll(newAttribute);
        }
    }

    /**
     * Throws when no entity exists or the unit type changed, which sends callers back to the
     * closure. Description and tags are set before the unit check, so a throw leaves them already
     * updated on the passed attribute.
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Attribute<?> mergeEntityWithInstance(Attribute<?> cachedObject,
            AttributeEntity entity) throws ImpossibleMergeException {
        if (entity == null) {
            throw new ImpossibleMergeException("Entity does not exist for atribute " + cachedObject.getName());
        }
        cachedObject.setDescription(entity.getDescription());
        cachedObject.setTags(entity.getTags());
        // Verify that the unit type has not changed. If it has, request the attribute again from the database
        if (!cachedObject.getUnitType().equals(entity.getUnitType())) {
            throw new ImpossibleMergeException("Unit type changed. Was '" + cachedObject.getUnitType() + "' and now is '"
                    + entity.getUnitType() + "'");
        }
        return cachedObject;
    }

    /**
     * Casts the inherited cache field to IPersistentCache before shutting it down. A field of
     * another type would make the cast throw ClassCastException.
     */
    public void shutdown() {
        ((IPersistentCache<GenerationalCacheKey, ?>) this.cache).shutdown();
    }

}
