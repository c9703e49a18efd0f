/*
 * Caches country attributes, whose value type is left as a wildcard, in a persistent store named
 * "countryattribute". Each one is paired with CountryAttributeEntityCache for the AttributeEntity
 * behind it. getCountryAttribute forwards the key, closures and credentials to the inherited get.
 * mergeEntityWithInstance refreshes a cached attribute from its entity, but only while the unit
 * type still agrees.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractInstanceGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.CountryAttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.country.CountryAttribute;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
final public class CountryAttributeCache extends AbstractInstanceGenerationalCache<CountryAttribute<?>, AttributeEntity> {

	/**
	 * Field-injected after the constructor returns, so null during the super call.
	 */
	@Inject
	private CountryAttributeGenerationalManager manager;
	
	@Inject
	public CountryAttributeCache(CountryAttributeEntityCache entityCache, CacheDatabaseParameters cacheDatabaseParameters) 
	{
		super(getGenerationalCache(cacheDatabaseParameters), entityCache);
	}
	
	/**
	 * Static because it runs inside the super(...) arguments; the store is keyed by
	 * GenerationalCacheKey like every other cache here.
	 */
	private static IPersistentCache<GenerationalCacheKey, CountryAttribute<?>> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("countryattribute", cacheDatabaseParameters);
	}

	@Override
	public IGenerationalManager getGenerationalManager() {

		return manager;
	}
	
	
	public  CountryAttribute<?> getCountryAttribute(CacheKey cacheKey, RetrieveClosure<CountryAttribute<?>> closure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) 
	{
		return (CountryAttribute<?>)get(cacheKey, closure, entityClosure, credentials);
	}

	@Override
	protected CountryAttribute<?> mergeEntityWithInstance(CountryAttribute<?> cachedObject, AttributeEntity entity) throws ImpossibleMergeException 
	{
		// Description and tags are written before the unit type is compared, so if the check
		// throws, the passed object already carries the entity's description and tags.
		cachedObject.setDescription(entity.getDescription());
		cachedObject.setTags(entity.getTags());

		// The unit type is compared, never copied: for a cached type A and an entity type B the
		// merge throws "Unit type changed. Was 'A' and now is 'B'".
		if(!cachedObject.getUnitType().equals(entity.getUnitType()))
			throw new ImpossibleMergeException("Unit type changed. Was '" + cachedObject.getUnitType() + "' and now is '" + entity.getUnitType() + "'");
		
		return cachedObject;
	}
}
