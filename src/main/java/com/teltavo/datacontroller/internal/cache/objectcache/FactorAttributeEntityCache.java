/*
 * Caches authorized attribute entities in a persistent store that CacheImpl provides under the
 * name "factorattributeentity". The constructor builds that store from the database parameters and
 * hands it to the superclass. The generational manager arrives afterwards by field injection.
 * Lookups go through getFactorAttributeEntity, which passes the key, the retrieval closure and the
 * credentials to the inherited get.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractEntityGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.AttributeEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.attribute.AttributeEntity;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
public final class FactorAttributeEntityCache extends AbstractEntityGenerationalCache<AttributeEntity> {

    /**
     * Set by field injection only after the constructor returns, so it is still null while the
     * superclass constructor runs.
     */
    @Inject
    private AttributeEntityGenerationalManager manager;

    @Inject
    public FactorAttributeEntityCache(final CacheDatabaseParameters cacheDatabaseParameters) {
        super(getGenerationalCache(cacheDatabaseParameters));
    }

    /**
     * Static because it runs inside the super(...) call, before any instance state exists. Each
     * cache in this package passes its own distinct store name.
     */
    private static IPersistentCache<GenerationalCacheKey, AuthorizedEntity<AttributeEntity>> getGenerationalCache(
                                                                                                                  final CacheDatabaseParameters cacheDatabaseParameters) {
        return CacheImpl.getInstance("factorattributeentity", cacheDatabaseParameters);
    }

    /**
     * The closure yields an AuthorizedEntity wrapper, but the inherited get returns the bare
     * AttributeEntity type, with the credentials passed alongside the key.
     */
    public AttributeEntity getFactorAttributeEntity(final CacheKey cacheKey,
                                                    final RetrieveClosure<AuthorizedEntity<AttributeEntity>> closure,
                                                    final IUserCredentials credentials) {
        return get(cacheKey, closure, credentials);
    }

    @Override
    public IGenerationalManager getGenerationalManager() {
        return this.manager;
    }
}
