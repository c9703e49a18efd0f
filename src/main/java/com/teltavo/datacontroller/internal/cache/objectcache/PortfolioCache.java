/*
 * Caches portfolios in a persistent store named "portfolio", paired with the PortfolioEntityCache
 * given to the constructor. getPortfolio passes a portfolio closure, an entity closure and the
 * credentials to the inherited get. mergeEntityWithInstance overrides a superclass hook. It copies
 * description and tags onto the cached portfolio, copies the reference value type only for
 * portfolios that are not weight-based, and throws ImpossibleMergeException when the unit type
 * differs.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractInstanceGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.PortfolioGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.account.WeightBasedPortfolio;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
public final class PortfolioCache extends AbstractInstanceGenerationalCache<AbstractPortfolio, PortfolioEntity> {

    /**
     * Field-injected after the constructor, so it is null during superclass construction.
     */
    @Inject
    private PortfolioGenerationalManager manager;

    @Inject
    public PortfolioCache(final PortfolioEntityCache entityCache,
                          final CacheDatabaseParameters cacheDatabaseParameters) {
        super(getGenerationalCache(cacheDatabaseParameters), entityCache);
    }

    /**
     * Runs inside super(...), hence static. The "portfolio" name separates this store from the
     * "portfolioentity" store of the entity cache.
     */
    private static IPersistentCache<GenerationalCacheKey, AbstractPortfolio> getGenerationalCache(
                                                                                                  final CacheDatabaseParameters cacheDatabaseParameters) {
        return CacheImpl.getInstance("portfolio", cacheDatabaseParameters);
    }

    /**
     * The closures cover both the full portfolio and its authorized entity record.
     */
    public AbstractPortfolio getPortfolio(final CacheKey cacheKey, final RetrieveClosure<AbstractPortfolio> closure,
                                          final RetrieveClosure<AuthorizedEntity<PortfolioEntity>> entityClosure,
                                          final IUserCredentials credentials) {
        return get(cacheKey, closure, entityClosure, credentials);
    }

    @Override
    public IGenerationalManager getGenerationalManager() {
        return manager;
    }

    /**
     * Changes and returns the same cached object. The entity must be non-null, because its getters
     * are called straight away.
     */
    @Override
    protected AbstractPortfolio mergeEntityWithInstance(final AbstractPortfolio cachedObject, final PortfolioEntity entity)
                    throws ImpossibleMergeException {
        cachedObject.setDescription(entity.getDescription());
        cachedObject.setTags(entity.getTags());

        // Weight-based portfolios keep their existing reference value type, and every other
        // portfolio type takes it from the entity.
        if (!(cachedObject instanceof WeightBasedPortfolio)) {
            cachedObject.setReferenceValueType(entity.getReferenceValueType());
        }

        // Runs after the copies above, so a rejected merge still leaves description, tags and
        // possibly the reference value type updated. The cached unit type must be non-null for
        // equals.
        if (!cachedObject.getUnitType().equals(entity.getUnitType())) {
            throw new ImpossibleMergeException("Unit type changed. Was '" + cachedObject.getUnitType() + "' and now is '"
                            + entity.getUnitType() + "'");
        }

        return cachedObject;
    }
}
