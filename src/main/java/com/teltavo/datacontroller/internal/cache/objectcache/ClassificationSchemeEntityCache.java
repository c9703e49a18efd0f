/*
 * Caches authorized ClassificationSchemeEntity values in a persistent store named
 * "classificationschemeentity". getClassificationSchemeEntity forwards a key, a closure producing
 * an AuthorizedEntity, and credentials to the inherited get, and gets back the bare entity.
 * ClassificationSchemeCache takes this class as its entity cache when it builds its superclass.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractEntityGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationSchemeEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
final public class ClassificationSchemeEntityCache extends AbstractEntityGenerationalCache<ClassificationSchemeEntity> 
{
	/**
	 * Set by field injection after construction; getGenerationalManager returns whatever has been
	 * injected, null before that.
	 */
	@Inject
	private ClassificationSchemeEntityGenerationalManager manager;
	
	@Inject
	public ClassificationSchemeEntityCache(CacheDatabaseParameters cacheDatabaseParameters) 
	{
		super(getGenerationalCache(cacheDatabaseParameters));
	}
	
	/**
	 * Static so it can be called within super(...); the stored values are AuthorizedEntity
	 * wrappers, not bare entities.
	 */
	private static IPersistentCache<GenerationalCacheKey, AuthorizedEntity<ClassificationSchemeEntity>> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("classificationschemeentity", cacheDatabaseParameters);
	}
	
	public ClassificationSchemeEntity getClassificationSchemeEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<ClassificationSchemeEntity>> closure, IUserCredentials credentials)
	{
		return get(cacheKey, closure, credentials);
	}

	@Override
	public IGenerationalManager getGenerationalManager() 
	{
		return manager;
	}

}
