/*
 * Caches whole factor risk models in a persistent store named "factorriskmodel", paired with the
 * FactorRiskModelEntityCache given to the constructor. Both public lookups hand a model closure
 * and an entity closure to the inherited get, and one of them also passes an optional asset
 * restriction set. getAssets and mergeEntityWithInstance override superclass hooks. The merge
 * copies description and tags from the entity onto the cached model. It rejects the pair with
 * ImpossibleMergeException when the entity is null or the specific risk name differs.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractAssetCollectionGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorRiskModelGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;

import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
public final class FactorRiskModelCache extends AbstractAssetCollectionGenerationalCache<FactorRiskModel, FactorRiskModelEntity> {

    /**
     * Injected into the field after construction, so it is null until injection completes.
     */
    @Inject
    private FactorRiskModelGenerationalManager manager;

    /**
     * The entity cache is passed to the superclass together with the model store, which ties model
     * lookups to their entity records.
     */
    @Inject
    public FactorRiskModelCache(final FactorRiskModelEntityCache entityCache,
                                final CacheDatabaseParameters cacheDatabaseParameters) {
        super(getGenerationalCache(cacheDatabaseParameters), entityCache);
    }

    /**
     * Called before any instance state exists. The "factorriskmodel" name keeps this store
     * separate from the "factorriskmodelentity" store used by the entity cache.
     */
    private static IPersistentCache<GenerationalCacheKey, FactorRiskModel> getGenerationalCache(
                                                                                                final CacheDatabaseParameters cacheDatabaseParameters) {
        return CacheImpl.getInstance("factorriskmodel", cacheDatabaseParameters);
    }

    public FactorRiskModel getFactorRiskModel(final CacheKey cacheKey, final RetrieveClosure<FactorRiskModel> closure,
                                              final RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> entityClosure,
                                              final IUserCredentials credentials) {
        return get(cacheKey, closure, entityClosure, credentials);
    }

    /**
     * The annotation allows restrictSet to be null. This overload takes a closure type that
     * accepts a restrict set, unlike the overload above.
     */
    public FactorRiskModel getFactorRiskModel(final CacheKey cacheKey, @Nullable final Set<Asset> restrictSet,
                                              final RetrieveWithRestrictSetClosure<FactorRiskModel> closure,
                                              final RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>> entityClosure,
                                              final IUserCredentials credentials) {
        return get(cacheKey, restrictSet, closure, entityClosure, credentials);
    }

    /**
     * Reports every asset of the model through getAllAssets. A null cachedObject would throw
     * NullPointerException here.
     */
    @Override
    protected Set<Asset> getAssets(final FactorRiskModel cachedObject) {
        return cachedObject.getAllAssets();
    }

    @Override
    public IGenerationalManager getGenerationalManager() {
        return this.manager;
    }

    /**
     * Changes and returns the same cached instance, not a copy, so every holder of that object
     * sees the new description and tags.
     */
    @Override
    protected FactorRiskModel mergeEntityWithInstance(final FactorRiskModel cachedObject, final FactorRiskModelEntity entity)
                    throws ImpossibleMergeException {
        // A null entity means there is no current record for the model, so the cached model cannot
        // be merged.
        if (entity == null) {
            throw new ImpossibleMergeException("Model " + cachedObject.getName() + " does no exist.");
        }
        
        // These copies happen before the risk name check, so a merge that fails there still leaves
        // the description and tags updated.
        cachedObject.setDescription(entity.getDescription());
        cachedObject.setTags(entity.getTags());

        // Both getSpecificRisks() and its name must be non-null, or the equalsIgnoreCase call
        // below throws NullPointerException.
        String instanceRiskName = cachedObject.getSpecificRisks().getName();
        String entityRiskName = entity.getSpecificRiskAttributeName();
        
        // The comparison ignores case, so "Risk" and "RISK" still merge. A null entity name never
        // matches and ends in ImpossibleMergeException.
        if (!instanceRiskName.equalsIgnoreCase(entityRiskName)) {
            throw new ImpossibleMergeException("Specific Risk name changed. Was '" + instanceRiskName + "' and now is '" + entityRiskName + "'");
        }

        return cachedObject;
    }

}
