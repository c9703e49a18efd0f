/*
 * Caches authorized portfolio entities in a persistent store named "portfolioentity".
 * PortfolioCache takes this cache in its constructor. The store is built from the database
 * parameters during construction, and the generational manager is injected into a field
 * afterwards. getPortfolioEntity hands the key, the closure and the credentials to the inherited
 * get and returns the unwrapped entity.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractEntityGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.PortfolioEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.account.PortfolioEntity;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

/**
 * Not final, unlike the other caches in this package, so it can be subclassed.
 */
@ThreadSafe
public class PortfolioEntityCache extends AbstractEntityGenerationalCache<PortfolioEntity> {

    /**
     * Null until field injection completes, since it is not a constructor parameter.
     */
    @Inject
    private PortfolioEntityGenerationalManager manager;

    @Inject
    public PortfolioEntityCache(final CacheDatabaseParameters cacheDatabaseParameters) {
        super(getGenerationalCache(cacheDatabaseParameters));
    }

    /**
     * Static because it is evaluated as the super(...) argument, before the instance is
     * initialised.
     */
    private static IPersistentCache<GenerationalCacheKey, AuthorizedEntity<PortfolioEntity>> getGenerationalCache(
                                                                                                                   final CacheDatabaseParameters cacheDatabaseParameters) {
        return CacheImpl.getInstance("portfolioentity", cacheDatabaseParameters);
    }

    /**
     * The closure supplies an AuthorizedEntity wrapper, and the method returns the bare
     * PortfolioEntity from the inherited get.
     */
    public PortfolioEntity getPortfolioEntity(final CacheKey cacheKey,
                                              final RetrieveClosure<AuthorizedEntity<PortfolioEntity>> closure,
                                              final IUserCredentials credentials) {
        return get(cacheKey, closure, credentials);
    }

    @Override
    public IGenerationalManager getGenerationalManager() {
        return manager;
    }

}
