package com.teltavo.datacontroller.internal.cache.generational;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.idatacontroller.IUserCredentials;

/**
 * The {@link IGenerationalManager} tracks the different generations of an {@link ICache}.
 */
public interface IGenerationalManager {

    /**
     * Gets the current generation of an entity with the given name.
     * @param cacheKey key used to store and retrieve the entity.
     * @return the current generation.
     */
    IGeneration getGeneration(final CacheKey cacheKey);

    /**
     * Increase the generation of the entity with the given name.
     * @param cacheKey key used to store and retrieve the entity.
     * @param credentials credentials of the current user.
     */
    void increaseGeneration(final CacheKey cacheKey, final IUserCredentials credentials);

}
