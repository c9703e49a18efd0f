/*
 * Caches attribute entities, each wrapped with its authorization data, under name keys tagged with
 * a generation from the injected manager, in the persistent store named ATTRIBUTE_ENTITY_CACHE. A
 * batch lookup is served from the cache only when every key's entry is present, and then drops
 * entries the credentials may not read. A single miss reloads the full set through the closure and
 * rewrites the cache, while single lookups go to the superclass.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractEntityGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.AttributeEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveSetClosure;
import com.teltavo.datacontroller.internal.cache.util.LogUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.attribute.AttributeEntity;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ThreadSafe
public final class AttributeEntityCache extends AbstractEntityGenerationalCache<AttributeEntity> {
    private static final Logger LOG = Logger.getLogger(AttributeEntityCache.class);

    /**
     * This field is filled by field injection after construction, and getAttributeEntities and
     * getGenerationalManager depend on it.
     */
    @Inject
    private AttributeEntityGenerationalManager manager;

    /**
     * The store is picked in a static helper because the super argument must exist before the
     * instance.
     */
    @Inject
    public AttributeEntityCache(CacheDatabaseParameters cacheDatabaseParameters) {
        super(AttributeEntityCache.getGenerationalCache(cacheDatabaseParameters));
    }

    private static IPersistentCache<GenerationalCacheKey, AuthorizedEntity<AttributeEntity>> getGenerationalCache(
            CacheDatabaseParameters cacheDatabaseParameters) {
        return CacheImpl.getInstance(CacheConstants.ATTRIBUTE_ENTITY_CACHE, cacheDatabaseParameters);
    }

    /**
     * Single-key lookup, delegated to the superclass with the same credentials.
     */
    public AttributeEntity getAttributeEntity(CacheKey cacheKey,
            RetrieveClosure<AuthorizedEntity<AttributeEntity>> closure, IUserCredentials credentials) {
        return get(cacheKey, closure, credentials);

    }

    /**
     * Example: keys {a,b} with a cached and b missing, so the closure reloads everything and both
     * entries are stored again. When all are cached, unreadable ones are filtered out by canRead.
     */
    public Set<AttributeEntity> getAttributeEntities(Set<CacheKey> keys,
            RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> closure, IUserCredentials credentials) {

        Map<CacheKey, IGeneration> generations = manager.getGenerations(keys);
        Set<GenerationalCacheKey> notCached = Sets.newHashSet();
        Set<AuthorizedEntity<AttributeEntity>> cached = Sets.newHashSet();
        for (Map.Entry<CacheKey, IGeneration> entry : generations.entrySet()) {
            GenerationalCacheKey generationKey = new GenerationalCacheKey(entry.getKey(), entry.getValue());
            AuthorizedEntity<AttributeEntity> cachedObject = getCache().get(generationKey);
            if (cachedObject == null) {
                notCached.add(generationKey);
            } else {
                cached.add(cachedObject);
            }
        }

        // If the manager returns no generations, nothing counts as missing and this path returns
        // an empty set.
        if (notCached.isEmpty()) {
            LogUtils.logObjectRetrievedFromCache(LOG, cached, keys);
            return filterCannotRead(cached, credentials);
        }

        return getFromDatabase(generations, closure);
    }

    /**
     * Stores each loaded entity under a name-only key with the generation looked up for that name.
     * An entity whose name was not among the requested keys gets a null generation.
     */
    private Set<AttributeEntity> getFromDatabase(Map<CacheKey, IGeneration> generations,
            RetrieveSetClosure<AuthorizedEntity<AttributeEntity>> closure) {
        Set<AuthorizedEntity<AttributeEntity>> authorizedEntities = closure.retrieve();
        Set<AttributeEntity> entities = Sets.newHashSet();
        for (AuthorizedEntity<AttributeEntity> authorizedEntity : authorizedEntities) {
            CacheKey key = CacheKey.create(authorizedEntity.getEntity().getName());
            IGeneration generation = generations.get(key);
            GenerationalCacheKey generationKey = new GenerationalCacheKey(key, generation);
            getCache().put(generationKey, authorizedEntity);
            entities.add(authorizedEntity.getEntity());
        }
        LogUtils.logObjectRetrievedFromDataController(LOG, authorizedEntities, generations);
        return entities;
    }

    @Override
    public IGenerationalManager getGenerationalManager() {
        return manager;
    }

    /**
     * Keeps only the entities canRead allows for these credentials, unwrapped from their
     * authorization wrapper.
     */
    private Set<AttributeEntity> filterCannotRead(Set<AuthorizedEntity<AttributeEntity>> cached,
            IUserCredentials credentials) {
        Set<AttributeEntity> entities = Sets.newHashSet();
        for (AuthorizedEntity<AttributeEntity> authorizedEntity : cached) {
            if (canRead(authorizedEntity, credentials)) {
                entities.add(authorizedEntity.getEntity());
            }
        }
        return entities;
    }

}
