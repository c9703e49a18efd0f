package com.teltavo.datacontroller.internal.cache.generational;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.TaggableEntity;

/**
 * An {@link IEntityCache} implementation groups an {@link IGenerationalManager} and an {@link ICache}
 * where entities are stored.
 * @param <T> the type of entities stored in the cache.
 */
public interface IEntityCache<T extends TaggableEntity> {

    /**
     * Gets an entity from the cache using given key and credentials. If the entity is not in the cache, it will be
     * loaded through the given closure and stored in the cache before returning it.
     * @param cacheKey key for the entity to be returned.
     * @param retrieveEntityClosure closure to be called if the entity is not in the cache.
     * @param credentials credentials of the current thread user.
     * @return the entity, if the user is allowed to read it; otherwise {@code null}.
     */
    T get(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<T>> retrieveEntityClosure, IUserCredentials credentials);

    /**
     * Clears the cache.
     */
    void clearCache();

}
