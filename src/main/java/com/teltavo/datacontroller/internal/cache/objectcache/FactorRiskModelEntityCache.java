/*
 * Caches authorized factor risk model entities in a persistent store named
 * "factorriskmodelentity". FactorRiskModelCache takes this cache in its constructor. The
 * constructor builds the store from the database parameters before the superclass gets it, and the
 * generational manager is supplied later by field injection. getFactorRiskModelEntity hands the
 * key, the closure and the credentials to the inherited get, which returns the unwrapped entity.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractEntityGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorRiskModelEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
public final class FactorRiskModelEntityCache extends AbstractEntityGenerationalCache<FactorRiskModelEntity> {

    /**
     * Injected after construction, so it stays null until the injector fills the field.
     */
    @Inject
    private FactorRiskModelEntityGenerationalManager manager;

    @Inject
    public FactorRiskModelEntityCache(final CacheDatabaseParameters cacheDatabaseParameters) {
        super(getGenerationalCache(cacheDatabaseParameters));
    }

    /**
     * Returns the field as it is, which is null if field injection has not yet happened.
     */
    @Override
    public IGenerationalManager getGenerationalManager() {
        return this.manager;
    }

    /**
     * Must be static because it is evaluated inside the super(...) argument list, before instance
     * fields are usable.
     */
    private static IPersistentCache<GenerationalCacheKey, AuthorizedEntity<FactorRiskModelEntity>> getGenerationalCache(
                                                                                                                        final CacheDatabaseParameters cacheDatabaseParameters) {
        return CacheImpl.getInstance("factorriskmodelentity", cacheDatabaseParameters);
    }

    /**
     * The closure produces an AuthorizedEntity wrapper, while this method returns the plain
     * FactorRiskModelEntity that the inherited get yields.
     */
    public FactorRiskModelEntity getFactorRiskModelEntity(final CacheKey cacheKey,
                                                          final RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> closure,
                                                          final IUserCredentials credentials) {
        return get(cacheKey, closure, credentials);
    }
}
