package com.teltavo.datacontroller.internal.cache.generational;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.TaggableEntity;

/**
 * An {@link IInstanceCache} implementation wraps another cache for instances.
 * @param <I> the type of instance to be handled by the cache.
 * @param <E> the type of entity that depends on the instance.
 */
public interface IInstanceCache<I, E extends TaggableEntity> {

    /**
     * Gets an instance from the cache using given key and credentials. If the instance is not in the cache, it will be
     * loaded through the given closure and stored in the cache before returning it.
     * @param cacheKey key for the instance to be returned.
     * @param retrieveInstanceClosure closure to be called if the instance is not in the cache.
     * @param retrieveEntityClosure closure used to retrieve the entity the cached instance is merged with.
     * @param credentials credentials of the current thread user.
     * @return the instance against which the user is allowed to read.
     */
    I get(CacheKey cacheKey, RetrieveClosure<I> retrieveInstanceClosure,
            RetrieveClosure<AuthorizedEntity<E>> retrieveEntityClosure, IUserCredentials credentials);

    /**
     * Clears the cache.
     */
    public void clearCache();

}
