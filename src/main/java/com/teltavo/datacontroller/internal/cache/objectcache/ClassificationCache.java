/*
 * Caches Classification objects in a persistent store named "classification" and keeps their
 * description and tags in step with a ClassificationEntityCache. Both getClassification overloads
 * hand the key, the retrieve closures for the object and its authorized entity, and the
 * credentials to the inherited get. The asset-collection superclass reads each cached
 * classification's assets through getAssets. It calls mergeEntityWithInstance to refresh a cached
 * instance from its entity.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractAssetCollectionGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveWithRestrictSetClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.google.inject.Inject;

import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
final public class ClassificationCache extends AbstractAssetCollectionGenerationalCache<Classification, ClassificationEntity> 
{
	/**
	 * Set by field injection after the constructor has returned, so it is still null while the
	 * superclass constructor runs; getGenerationalManager hands it out as is.
	 */
	@Inject
	ClassificationGenerationalManager manager;
	
	@Inject
	public ClassificationCache(ClassificationEntityCache entityCache, CacheDatabaseParameters cacheDatabaseParameters) 
	{		
		super(getGenerationalCache(cacheDatabaseParameters), entityCache);		
	}

	/**
	 * Static because it is evaluated inside the super(...) argument list, before any instance
	 * member can be used; the name passed is distinct from every other cache name in this package.
	 */
	private static IPersistentCache<GenerationalCacheKey, Classification> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("classification", cacheDatabaseParameters);
	}
	
	public Classification getClassification(CacheKey cacheKey, RetrieveClosure<Classification> closure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials)
	{
		return get(cacheKey, closure, entityClosure, credentials);
	}
	
	/**
	 * Same lookup as the overload above, except that the restrict set, which may be null, and a
	 * closure that accepts it are passed through to the inherited get.
	 */
	public Classification getClassification(CacheKey cacheKey, @Nullable Set<Asset> restrictSet, RetrieveWithRestrictSetClosure<Classification> closure, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> entityClosure, IUserCredentials credentials)
	{
		return get(cacheKey, restrictSet, closure, entityClosure, credentials);
	}
		
	@Override
	protected Set<Asset> getAssets(Classification cachedObject) 
	{		
		// Supplies the superclass with every asset the classification covers, taken from the
		// cached object itself.
		return cachedObject.getAllAssets();
	}

	@Override
	public IGenerationalManager getGenerationalManager() 
	{
		return manager;
	}
	@Override
	protected Classification mergeEntityWithInstance(Classification cachedObject, ClassificationEntity entity) throws ImpossibleMergeException 
	{
		// With no entity there is nothing to merge from, so the cached object's name identifies
		// the classification in the exception.
		if(entity == null)
		{
			throw new ImpossibleMergeException("Classification " + cachedObject.getName() + " does not exist.");
		}
		// Only description and tags are refreshed; the cached object is changed in place and the
		// same reference is returned.
		cachedObject.setDescription(entity.getDescription());
		cachedObject.setTags(entity.getTags());
		return cachedObject;
	}

}
