/*
 * Caches ClassificationScheme instances in a persistent store named "classificationscheme", backed
 * by ClassificationSchemeEntityCache for their entity data. getClassificationScheme forwards a
 * key, closures for the instance and its authorized entity, and credentials to the inherited get.
 * mergeEntityWithInstance is the hook that refreshes a cached scheme from its entity. It extends
 * the plain instance cache rather than the asset-collection one, so it supplies no asset set.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractInstanceGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationSchemeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.google.inject.Inject;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ClassificationSchemeCache extends AbstractInstanceGenerationalCache<ClassificationScheme, ClassificationSchemeEntity> 
{
	/**
	 * Field-injected after the constructor, so still null while the superclass constructor runs.
	 */
	@Inject
	ClassificationSchemeGenerationalManager manager;
		
	@Inject
	public ClassificationSchemeCache(ClassificationSchemeEntityCache entityCache, CacheDatabaseParameters cacheDatabaseParameters) 
	{		
		super(getGenerationalCache(cacheDatabaseParameters), entityCache);		
	}

	/**
	 * Static because it is evaluated as a super(...) argument, before the instance exists.
	 */
	private static IPersistentCache<GenerationalCacheKey, ClassificationScheme> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("classificationscheme", cacheDatabaseParameters);		
	}

	@Override
	public IGenerationalManager getGenerationalManager() 
	{
		return manager;
	}
	
	public ClassificationScheme getClassificationScheme(CacheKey cacheKey, RetrieveClosure<ClassificationScheme> closure, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> entityClosure, IUserCredentials credentials)
	{
		return get(cacheKey, closure, entityClosure, credentials);
	}
	
	@Override
	protected ClassificationScheme mergeEntityWithInstance(ClassificationScheme cachedObject, ClassificationSchemeEntity entity) throws ImpossibleMergeException 
	{
		// A missing entity cannot be merged, so the exception names the scheme by its cached name.
		if(entity == null)
		{
			throw new ImpossibleMergeException("Classification scheme " + cachedObject.getName() + " does not exist.");
		}
		// Description and tags are overwritten on the cached object itself, which is then returned
		// as the merge result.
		cachedObject.setDescription(entity.getDescription());
		cachedObject.setTags(entity.getTags());
		return cachedObject;
	}
}
