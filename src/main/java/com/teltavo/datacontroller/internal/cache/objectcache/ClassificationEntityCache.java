/*
 * Caches authorized ClassificationEntity values in a persistent store named
 * "classificationentity". getClassificationEntity passes a key, a closure that produces an
 * AuthorizedEntity, and the caller's credentials to the inherited get. ClassificationCache takes
 * this class as its entity cache. getGenerationalManager reports the injected manager to the
 * superclass.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractEntityGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.ClassificationEntityGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.classification.entity.ClassificationEntity;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
final public class ClassificationEntityCache extends AbstractEntityGenerationalCache<ClassificationEntity> 
{
	/**
	 * Filled by field injection once construction is finished, so it is null during the super
	 * call.
	 */
	@Inject
	private ClassificationEntityGenerationalManager manager;

	@Inject
	public ClassificationEntityCache(CacheDatabaseParameters cacheDatabaseParameters) 
	{
		super(getGenerationalCache(cacheDatabaseParameters));
	}
	
	/**
	 * Static so it can run inside the super(...) arguments; the store holds AuthorizedEntity
	 * wrappers, while getClassificationEntity returns the bare entity type.
	 */
	private static IPersistentCache<GenerationalCacheKey, AuthorizedEntity<ClassificationEntity>> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("classificationentity", cacheDatabaseParameters);
	}
	
	public ClassificationEntity getClassificationEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<ClassificationEntity>> closure, IUserCredentials credentials)
	{
		return get(cacheKey, closure, credentials);
	}

	@Override
	public IGenerationalManager getGenerationalManager() 
	{
		return manager;
	}
}
