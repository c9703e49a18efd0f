/*
 * Caches FactorAttribute instances in a persistent store named "factorattribute", backed by
 * FactorAttributeEntityCache for their AttributeEntity data. getFactorAttribute forwards the key,
 * the closures for the instance and its authorized entity, and the credentials to the inherited
 * get. mergeEntityWithInstance refreshes a cached attribute's description and tags, and rejects
 * entities whose unit type no longer matches.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.CacheDatabaseParameters;
import com.teltavo.datacontroller.internal.cache.CacheImpl;
import com.teltavo.datacontroller.internal.cache.IPersistentCache;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.datacontroller.internal.cache.generational.entities.AbstractInstanceGenerationalCache;
import com.teltavo.datacontroller.internal.cache.generational.manager.FactorAttributeGenerationalManager;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.riskmodel.FactorAttribute;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
final public class FactorAttributeCache extends AbstractInstanceGenerationalCache<FactorAttribute, AttributeEntity> 
{
	/**
	 * Filled by field injection after construction, so null during the super call.
	 */
	@Inject
	private FactorAttributeGenerationalManager manager;

	@Inject
	public FactorAttributeCache(FactorAttributeEntityCache entityCache,
			CacheDatabaseParameters cacheDatabaseParameters) {
		super(getGenerationalCache(cacheDatabaseParameters), entityCache);
	}
	
	public FactorAttribute getFactorAttribute(CacheKey cacheKey, RetrieveClosure<FactorAttribute> closure, RetrieveClosure<AuthorizedEntity<AttributeEntity>> entityClosure, IUserCredentials credentials)
	{
		return get(cacheKey, closure, entityClosure, credentials);
	}
	
	/**
	 * Static because the constructor calls it within super(...), before any instance member
	 * exists.
	 */
	private static IPersistentCache<GenerationalCacheKey, FactorAttribute> getGenerationalCache(CacheDatabaseParameters cacheDatabaseParameters)
	{
		return CacheImpl.getInstance("factorattribute", cacheDatabaseParameters);
	}

	@Override
	public IGenerationalManager getGenerationalManager() 
	{
		return manager;
	}
	@Override
	protected FactorAttribute mergeEntityWithInstance(FactorAttribute cachedObject, AttributeEntity entity) throws ImpossibleMergeException 
	{
		// Description and tags are set before the check below, so a thrown merge still leaves them
		// changed on the passed object.
		cachedObject.setDescription(entity.getDescription());
		cachedObject.setTags(entity.getTags());
		// The unit type is compared, never copied: cached type A against entity type B throws
		// "Unit type changed. Was 'A' and now is 'B'".
		if(!cachedObject.getUnitType().equals(entity.getUnitType()))
			throw new ImpossibleMergeException("Unit type changed. Was '" + cachedObject.getUnitType() + "' and now is '" + entity.getUnitType() + "'");
		
		return cachedObject;
	}

}
