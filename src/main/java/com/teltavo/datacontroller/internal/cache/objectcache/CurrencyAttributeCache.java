/*
 * Caches CurrencyAttribute instances in a persistent store named "currencyattribute", backed by
 * CurrencyAttributeEntityCache for their AttributeEntity data. getCurrencyAttribute forwards the
 * key, both retrieve closures and the credentials to the inherited get. mergeEntityWithInstance
 * refreshes a cached attribute from its entity and refuses the merge when the unit types differ.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractInstanceGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.CurrencyAttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.currency.CurrencyAttribute;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
final public class CurrencyAttributeCache extends AbstractInstanceGenerationalCache<CurrencyAttribute, AttributeEntity> {

	/**
	 * Injected into the field after construction, so null while the superclass constructor runs.
	 */
	@Inject
	private CurrencyAttributeGenerationalManager manager;
	
	@Inject
	public CurrencyAttributeCache(CurrencyAttributeEntityCache entityCache, CacheDatabaseParameters cacheDatabaseParameters) 
	{
		super(getGenerationalCache(cacheDatabaseParameters), entityCache);
	}

	@Override
	public IGenerationalManager getGenerationalManager() 
	{
		return manager;
	}
	
	/**
	 * Static because the constructor calls it inside super(...), before the instance is usable.
	 */
	private static IPersistentCache<GenerationalCacheKey, CurrencyAttribute> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("currencyattribute", cacheDatabaseParameters);
	}
	
	public CurrencyAttribute getCurrencyAttribute(CacheKey cacheKey, RetrieveClosure<CurrencyAttribute> closure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials) 
	{
		return get(cacheKey, closure, entityClosure, credentials);
	}

	@Override
	protected CurrencyAttribute mergeEntityWithInstance(CurrencyAttribute cachedObject, AttributeEntity entity) throws ImpossibleMergeException 
	{
		// Description and tags are copied first, so a unit-type mismatch below throws after the
		// cached object has already taken the entity's description and tags.
		cachedObject.setDescription(entity.getDescription());
		cachedObject.setTags(entity.getTags());

		// Equality is checked on the cached unit type; a cached type A and an entity type B give
		// "Unit type changed. Was 'A' and now is 'B'".
		if(!cachedObject.getUnitType().equals(entity.getUnitType()))
			throw new ImpossibleMergeException("Unit type changed. Was '" + cachedObject.getUnitType() + "' and now is '" + entity.getUnitType() + "'");
		
		return cachedObject;
	}

}
