/*
 * Wraps another factor risk model data controller and adds caching to whole-model and model-entity
 * reads by sending them through an IModelObjectCache. Cached reads pass a CacheKey, a closure that
 * loads the model from the wrapped controller, a closure that loads the model's authorized entity
 * by name, and the current user's credentials. The specific and factor covariance reads first
 * probe the cache with a loader that returns null, then fall back to the wrapped controller. All
 * other calls, including every save, rename and delete, go straight to the wrapped controller.
 * Because credentials are read from the wrapped controller's context on each cached call, a
 * context must be set before any cached read.
 */
package com.teltavo.datacontroller.internal.cache.datacontroller;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.IModelObjectCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.entity.IDataControllerFactorRiskModel;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorCovariances;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.riskmodel.SpecificCovariance;
import com.teltavo.model.view.FactorRiskModelViewSummary;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

public class CachingDataControllerFactorRiskModel implements IDataControllerFactorRiskModel
{
	/**
	 * Shared model object cache; every cached read in this class goes through it, keyed by
	 * CacheKey.
	 */
	private final IModelObjectCache cache;
	/**
	 * Wrapped controller that does the real work; it supplies both the loaded data and the
	 * context.
	 */
	private final IDataControllerFactorRiskModel dc;
	
	/**
	 * Neither argument is null-checked, so a null dc or cache fails only on first use.
	 */
	public CachingDataControllerFactorRiskModel(IDataControllerFactorRiskModel dc, IModelObjectCache cache)
	{
		this.dc = dc;
		this.cache = cache;
	}

	@Override
	public void setContext(IDataControllerContext context)
	{
		// The context is stored only in dc; getCredentials reads it back through getContext, so
		// setting it here is what makes cached reads work.
		dc.setContext(context);		
	}

	@Override
	public IDataControllerContext getContext()
	{
		return dc.getContext();		
	}

	@Override
	public FactorRiskModel getFactorRiskModel(final FactorRiskModel entityHeader)
	{
		// The header is checked before CacheKey.create dereferences it, so a null header fails
		// with this message instead of a bare NullPointerException.
		Preconditions.checkNotNull(entityHeader, "factor risk model Header");
		// The key is built from the whole header, while the entity closure uses only its name. dc
		// is reached only through the first closure, with the same header.
		return cache.getFactorRiskModel(
		    CacheKey.create(entityHeader),
            new RetrieveClosure<FactorRiskModel>()                                    
            {                                    
              public FactorRiskModel retrieve()                                    
              {                                    
                        return dc.getFactorRiskModel(entityHeader);                                                
              }
            }, new RetrieveEntityClosure(entityHeader.getName()), getCredentials());
	}

	@Override
	public FactorRiskModel getFactorRiskModel(final String name, final LocalDate date)
	{
		// Unlike the header overload, name and date are not null-checked here; they go straight
		// into the key and the closures.
		return cache.getFactorRiskModel(
		    CacheKey.create(name, date),
            new RetrieveClosure<FactorRiskModel>()                                    
            {                                    
              public FactorRiskModel retrieve()                                    
              {                                    
                return dc.getFactorRiskModel(name, date);
              }                                    
            }, 
            new RetrieveEntityClosure(name),
            getCredentials());
	}

    /**
     * Uses the same key shape as the name-and-date read, so a probe here looks for an entry that
     * getFactorRiskModel(name, date) can have stored.
     */
    private FactorRiskModel getFactorRiskModelOnlyFromCache(final String name, final LocalDate date)
	{
		return cache.getFactorRiskModel(
		    CacheKey.create(name, date),
            new RetrieveClosure<FactorRiskModel>()                                    
            {                                    
              public FactorRiskModel retrieve()                                    
              {                                    
                // Returning null means this probe never loads from dc; when the cache holds
                // nothing for the key, callers treat the null result as a miss.
                return null;
              }                                    
            }, 
            new RetrieveEntityClosure(name),
            getCredentials());
	}
	
	@Override
	public FactorRiskModel getFactorRiskModel(FactorRiskModel riskModel, @Nullable Set<Asset> restrictSet)
	{
		// Only the name and date of the given model are used below, so its other fields have no
		// effect on the lookup.
		Preconditions.checkNotNull(riskModel, "factor risk model");
		return getFactorRiskModel(riskModel.getName(), riskModel.getDate(), restrictSet);
	}

	@Override
	public FactorRiskModel getFactorRiskModel(final String name, final LocalDate date, @Nullable Set<Asset> restrictSet)
	{
	    // Null means no restriction and routes to the plain name-and-date key. An empty set is not
	    // null, so it takes the restricted path below.
	    if (restrictSet == null)
	    {
	        return getFactorRiskModel(name, date);
	    }

        // The closure takes its asset set as a parameter, which shadows the outer restrictSet, so
        // dc receives whatever set the cache passes in.
        RetrieveWithRestrictSetClosure<FactorRiskModel> closure = new RetrieveWithRestrictSetClosure<FactorRiskModel>()
        {
            public FactorRiskModel retrieve(Set<Asset> restrictSet)
            {         
                return dc.getFactorRiskModel(name, date, restrictSet);
            }
        };           

        // The key is built from name and date only, so restricted requests for different asset
        // sets share one key shape; the set itself is passed alongside the key.
        return cache.getFactorRiskModel(CacheKey.createFromSomeAssets(name, date), restrictSet, closure,
                        new RetrieveEntityClosure(name), getCredentials());
	}
	

	@Override
	public SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate startDate, LocalDate endDate)
	{
		// Date and header queries are not cached and always reach dc.
		return dc.getFactorRiskModelDates(name, startDate, endDate);
	}

	@Override
	public SortedSet<FactorRiskModel> getFactorRiskModelHeaders(String name, LocalDate startDate, LocalDate endDate)
	{
		return dc.getFactorRiskModelHeaders(name, startDate, endDate);
	}

	@Override
	public SortedSet<FactorRiskModel> getFactorRiskModelHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		return dc.getFactorRiskModelHeadersForTag(tag, startDate, endDate);
	}

	@Override
	public SortedSet<String> getFactorRiskModelNames()
	{
		return dc.getFactorRiskModelNames();
	}

	@Override
	public SortedSet<String> getActiveFactorRiskModelNames(LocalDate startDate, LocalDate endDate)
	{
		return dc.getActiveFactorRiskModelNames(startDate, endDate);
	}

	@Override
	public SortedSet<String> getFactorRiskModelNamesForTag(Tag tag)
	{
		return dc.getFactorRiskModelNamesForTag(tag);
	}

	@Override
	public SortedSet<String> getActiveFactorRiskModelNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate)
	{
		return dc.getActiveFactorRiskModelNamesForTag(tag, startDate, endDate);
	}

	@Override
	public Set<Tag> getTagsForFactorRiskModelName(String name)
	{
		return dc.getTagsForFactorRiskModelName(name);
	}

	@Override
	public SortedSet<LocalDate> getAssetDatesInFactorRiskModel(String frmName, Asset asset)
	{
		return dc.getAssetDatesInFactorRiskModel(frmName, asset);
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel entity, EncryptionType encryption)
	{
		// Saves pass through; this wrapper touches no cache entry, so it does not itself refresh a
		// model that is already cached under the same name and date.
		dc.saveFactorRiskModel(entity, encryption);
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel entity)
	{
		dc.saveFactorRiskModel(entity);
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel entity,
		Set<Attribute<?>> frmAttributes, EncryptionType encryption,
		Set<String> sparseAttributesNames, boolean hasRisk, boolean hasReturn,
		boolean hasExpoure)
	{
		// The last flag is passed through under its existing spelling, in the same position in the
		// argument order.
		dc.saveFactorRiskModel(entity, frmAttributes, encryption, sparseAttributesNames, hasRisk, hasReturn, hasExpoure);		
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes, EncryptionType encryption)
	{
		dc.saveFactorRiskModel(factorRiskModel, frmAttributes, encryption);		
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes)
	{
		dc.saveFactorRiskModel(factorRiskModel, frmAttributes);		
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel factorRiskModel, Set<Attribute<?>> frmAttributes, Set<String> sparseAttributesNames)
	{
		dc.saveFactorRiskModel(factorRiskModel, frmAttributes, sparseAttributesNames);		
	}

	@Override
	public void saveFactorRiskModelSet(Set<? extends FactorRiskModel> entities, EncryptionType encryption)
	{
		// Bulk saves also bypass the cache, for every model in the set.
		dc.saveFactorRiskModelSet(entities, encryption);		
	}

	@Override
	public void saveFactorRiskModelSet(Set<? extends FactorRiskModel> entities)
	{
		dc.saveFactorRiskModelSet(entities);
	}

	@Override
	public Map<String, EncryptionType> areFactorRiskModelsEncrypted(Set<String> modelNames)
	{
		return dc.areFactorRiskModelsEncrypted(modelNames);		
	}

	@Override
	public EncryptionType isFactorRiskModelEncrypted(String modelName)
	{
		return dc.isFactorRiskModelEncrypted(modelName);		
	}

	@Override
	public void renameFactorRiskModel(String oldName, String newName)
	{
		// Renames reach only dc; this wrapper evicts nothing cached under the old name.
		dc.renameFactorRiskModel(oldName, newName);		
	}

	@Override
	public void deleteFactorRiskModel(String name, LocalDate date)
	{
		// Deleting one date goes to dc only; this wrapper removes no cache entry for that name and
		// date.
		dc.deleteFactorRiskModel(name, date);		
	}
	
	@Override
	public void deleteFactorRiskModelForDateRange(String name, LocalDate startDate)
	{
		// Deletes by name from a start date on are delegated unchanged; no cache entries are
		// touched here.
		dc.deleteFactorRiskModelForDateRange(name, startDate);
	}

	@Override
	public void deleteFactorRiskModel(String name)
	{
		dc.deleteFactorRiskModel(name);						
	}

	@Override
	public Set<String> getModelsReferencingAttribute(String attributeName, LocalDate date)
	{
		return dc.getModelsReferencingAttribute(attributeName, date);			
	}

	@Override
	public Attribute<Double> getFactorExposure(String frmName, String factorName, LocalDate date, Set<Asset> restrictSet)
	{
		// Exposure reads are not cached; the restriction set is forwarded as given.
		return dc.getFactorExposure(frmName, factorName, date, restrictSet);			
	}

	@Override
	public Map<String, Attribute<Double>> getFactorExposures(String frmName, Set<String> factorNames, LocalDate date, Set<Asset> restrictSet)
	{
		return dc.getFactorExposures(frmName, factorNames, date, restrictSet);				
	}

	@Override
	public SortedSet<LocalDate> getFactorExposureDates(String frmName, String factorName, LocalDate startDate, LocalDate endDate)
	{
		return dc.getFactorExposureDates(frmName, factorName, startDate, endDate);			
	}

	@Override
	public Map<LocalDate, Map<String, Double>> getFactorVariances(String frmName, LocalDate startDate, LocalDate endDate)
	{
		return dc.getFactorVariances(frmName, startDate, endDate);			
	}
	
	@Override
	public void createFactorRiskModelEntity(FactorRiskModelEntity factorRiskModelEntity)
	{
		// Entity creation is delegated; the entity cache read by getFactorRiskModelEntity is not
		// updated here.
		dc.createFactorRiskModelEntity(factorRiskModelEntity);
	}
	
	@Override
	public Boolean factorRiskModelExists(String name)
	{
		return dc.factorRiskModelExists(name);
	}
	
	@Override
	public Boolean userCanReadFactorRiskModel(String frmName)
	{
		// Access checks always go to dc; the result is not cached.
		return dc.userCanReadFactorRiskModel(frmName);
	}

	@Override
	public void saveFactorRiskModel(FactorRiskModel model, AccessModel accessModel)
	{
		dc.saveFactorRiskModel(model, accessModel);
	}
	
	@Override
	public void createFactorRiskModelEntity(FactorRiskModelEntity entity, AccessModel accessModel)
	{
		dc.createFactorRiskModelEntity(entity, accessModel);
	}

	@Override
	public void saveFactorRiskModelSet(Map<? extends FactorRiskModel, AccessModel> models)
	{
		dc.saveFactorRiskModelSet(models);
	}

	@Override
	public SortedSet<String> getFactorRiskModelsVisibleToUser(String userName)
	{
		return dc.getFactorRiskModelsVisibleToUser(userName);
	}

	@Override
	public SortedSet<String> getFactorRiskModelsVisibleToGroup(String groupName)
	{
		return dc.getFactorRiskModelsVisibleToGroup(groupName);
	}

	@Override
	public SortedSet<String> getFactorRiskModelNamesByTagAndGroup(String groupName, Tag tag)
	{
		return dc.getFactorRiskModelNamesByTagAndGroup(groupName, tag);
	}

	@Override
	public Map<String, AccessModel> getAccessModelForAllFactorRiskModels()
	{
		return dc.getAccessModelForAllFactorRiskModels();
	}

	@Override
	public void saveFactorRiskModelAccessModel(String modelName, AccessModel accessModel)
	{
		// Changing the access model goes only to dc; cached entities and models are left as they
		// are.
		dc.saveFactorRiskModelAccessModel(modelName, accessModel);		
	}

	@Override
	public AccessModel getFactorRiskModelAccessModel(String modelName)
	{
		return dc.getFactorRiskModelAccessModel(modelName);
	}

	@Override
	public Set<String> getFactorRiskModelNamesByTagAndOwner(Tag tag, String ownerUsername)
	{
		return dc.getFactorRiskModelNamesByTagAndOwner(tag, ownerUsername);
	}

    @Override
    public Boolean userCanWriteFactorRiskModel(String name)
    {
        return dc.userCanWriteFactorRiskModel(name);
    }
    
    @Override
    public Boolean userCanWriteFactorRiskModelAccessModel(String name)
    {
        return dc.userCanWriteFactorRiskModelAccessModel(name);
    }
    
    @Override
    public SortedSet<LocalDate> getFactorRiskModelDateRange(String name, LocalDate minDate, LocalDate maxDate)
    {
        return dc.getFactorRiskModelDateRange(name, minDate, maxDate);
    }
    
    @Override
    public FactorRiskModelEntity getFactorRiskModelEntity(String name)
    {
        // The key is built from the name alone, and the entity closure serves as the loader. This
        // is the same closure the model reads pass for the entity, so both paths load it from dc
        // by that name.
        return cache.getRiskModelEntity(
                        CacheKey.create(name),
                        new RetrieveEntityClosure(name),
                        getCredentials());
    }

    @Override
    public Set<FactorRiskModelEntity> getActiveFactorRiskModelEntities(LocalDate startDate, LocalDate endDate, Tag tag)
    {
        return dc.getActiveFactorRiskModelEntities(startDate, endDate, tag);
    }

    @Override
    public Set<FactorRiskModelEntity> getFactorRiskModelEntities(Tag tag, Set<String> names)
    {
        return dc.getFactorRiskModelEntities(tag, names);
    }
    
    @Override
    public void updateFactorRiskModelEntity(FactorRiskModelEntity model)
    {
        // Entity updates go straight to dc, so this wrapper does not itself refresh an entity
        // already held under the same name.
        dc.updateFactorRiskModelEntity(model);
    }
    
    @Override
    public AuthorizedEntity<FactorRiskModelEntity> getFactorRiskModelAuthorizedEntity(String name)
    {
        // Unlike getFactorRiskModelEntity, this read is not routed through the cache.
        return dc.getFactorRiskModelAuthorizedEntity(name);
    }

    @Override
    public Set<AuthorizedEntity<FactorRiskModelEntity>> getFactorRiskModelAuthorizedEntities(Tag tag, Set<String> names)
    {
        return dc.getFactorRiskModelAuthorizedEntities(tag, names);
    }
    
    /**
     * Inner (non-static) class, so retrieve calls the enclosing instance's dc. One instance is
     * created per cached call and carries only the model name.
     */
    private class RetrieveEntityClosure implements RetrieveClosure<AuthorizedEntity<FactorRiskModelEntity>>
    {
        private final String name;
        public RetrieveEntityClosure(String name)
        {
            this.name = name;
        }
        
        @Override
        public AuthorizedEntity<FactorRiskModelEntity> retrieve()
        {
            // Returns the authorized entity, which pairs the model entity with its access
            // information, rather than the bare entity.
            return dc.getFactorRiskModelAuthorizedEntity(name);
        }
    }
    
    /**
     * Fetched fresh for every cached call, so a context change through setContext applies to the
     * next read. It fails with a NullPointerException if dc has no context.
     */
    private IUserCredentials getCredentials()
    {
        return getContext().getUserCredentials();
    }

    @Override
    public Set<SpecificCovariance> getSpecificCovariances(String name, LocalDate date, @Nullable Set<Asset> restrictSet)
    {
        // Check the FrmCache directly; fall back to the data controller if nothing is cached.
        FactorRiskModel frmCache = getFactorRiskModelOnlyFromCache(name, date);
        // On a miss, or when a restriction is given, the call goes to dc with the restriction, and nothing is cached.
        if ( frmCache == null || restrictSet != null)
        {
            // restrictSet can be null here on a cache miss and is forwarded unchanged to dc.
            return this.dc.getSpecificCovariances(name, date, restrictSet);
        }
        else
        {
            // On an unrestricted hit, the whole specific covariance set of the cached model is
            // returned.
            return frmCache.getSpecificCovariances();
        }
    }

    @Override
    public void saveSpecificCovariances(String name, LocalDate date, Set<SpecificCovariance> specificCovariances)
    {
        this.dc.saveSpecificCovariances(name, date, specificCovariances);
    }

    @Override
    public FactorCovariances getFactorCovariances(String name, LocalDate date)
    {
        // Check the FrmCache directly; fall back to the data controller if nothing is cached.
        FactorRiskModel frmCache = getFactorRiskModelOnlyFromCache(name, date);
        // A restricted model cached under a createFromSomeAssets key is not found by this probe,
        // which uses the plain name-and-date key.
        if ( frmCache == null)
        {
            // dc builds the covariances itself, and the result is not stored in the cache.
            return dc.getFactorCovariances(name, date); 
        }
        else
        {
            // On a hit, a new FactorCovariances is built each call from the cached model's factor
            // names and covariance matrix. The ordering is whatever the cached model holds, so the
            // names must line up with the matrix rows and columns.
            return new FactorCovariances(frmCache.getFactorNames(), frmCache.getCovarianceMatrix());
        }
    }

    @Override
    public void saveFactorCovariances(String name, LocalDate date, RealMatrix covariances, List<String> factorNames)
    {
        // The matrix and factor names are forwarded as given, in the argument order dc expects.
        this.dc.saveFactorCovariances(name, date, covariances, factorNames);
    }

    @Override
    public Set<String> getFactorNames(String name, LocalDate date)
    {
        // Always reads from dc, even when a cached model for the same name and date holds factor
        // names.
        return this.dc.getFactorNames(name, date);
    }

    @Override
    public Attribute<Double> getSpecificRisks(String name, LocalDate date, Set<Asset> restrictSet)
    {
        // Specific risks are always read from dc; the restriction set is forwarded as given.
        return this.dc.getSpecificRisks(name, date, restrictSet);
    }

	@Override
	public Boolean isCustomRiskModel(String name) {
		// Delegated on every call; the flag is not cached.
		return this.dc.isCustomRiskModel(name);
	}

	@Override
	public Boolean isNonTeltavoRiskModel(String name) {
		return this.dc.isNonTeltavoRiskModel(name);
	}

    @Override
    public Set<FactorRiskModelViewSummary> getFactorRiskModelViewSummaries()
    {
        // View summaries are not cached and always come from dc.
        return this.dc.getFactorRiskModelViewSummaries();
    }
}
