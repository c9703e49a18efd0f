/*
 * Caches authorized AttributeEntity values for currency attributes in a persistent store named
 * "currencyattributeentity". getCurrencyAttributeEntity forwards a key, a closure producing an
 * AuthorizedEntity, and credentials to the inherited get. CurrencyAttributeCache takes this class
 * as its entity cache.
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
final public class CurrencyAttributeEntityCache extends AbstractEntityGenerationalCache<AttributeEntity> 
{
	/**
	 * Same manager type as in CountryAttributeEntityCache; set by field injection after the
	 * constructor.
	 */
	@Inject
	private AttributeEntityGenerationalManager manager;
	
	@Inject
	public CurrencyAttributeEntityCache(CacheDatabaseParameters cacheDatabaseParameters) 
	{
		super(getGenerationalCache(cacheDatabaseParameters));
	}
	
	/**
	 * Static so it can serve as a super(...) argument; the name separates this store from the
	 * country attribute entity store.
	 */
	private static IPersistentCache<GenerationalCacheKey, AuthorizedEntity<AttributeEntity>> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("currencyattributeentity", cacheDatabaseParameters);
	}
	
	public AttributeEntity getCurrencyAttributeEntity(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<AttributeEntity>> closure, IUserCredentials credentials)
	{
		return get(cacheKey, closure, credentials);
	}

	@Override
	public IGenerationalManager getGenerationalManager() 
	{
		return manager;
	}

}
