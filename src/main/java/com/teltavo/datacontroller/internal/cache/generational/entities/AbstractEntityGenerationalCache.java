/*
 * Finds or loads an AuthorizedEntity through the inherited generational lookup, then checks the
 * caller's credentials against that entity's access model before returning the bare entity. The
 * subclass supplies the generational manager that decides which generation of a key is current.
 */
package com.teltavo.datacontroller.internal.cache.generational.entities;

import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.cache.GenerationalCacheKey;
import com.teltavo.datacontroller.internal.cache.ICache;
import com.teltavo.datacontroller.internal.cache.generational.IEntityCache;
import com.teltavo.datacontroller.internal.cache.objectcache.closure.RetrieveClosure;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.TaggableEntity;

public abstract class AbstractEntityGenerationalCache<T extends TaggableEntity> extends
        AbstractGenerationalCache<AuthorizedEntity<T>> implements IEntityCache<T> {

    public AbstractEntityGenerationalCache(ICache<GenerationalCacheKey, AuthorizedEntity<T>> cache) {
        super(cache);
    }

    @Override
    public T get(CacheKey cacheKey, RetrieveClosure<AuthorizedEntity<T>> retrieveEntityClosure,
            IUserCredentials credentials) {
        AuthorizedEntity<T> authorizedEntity = get(cacheKey, retrieveEntityClosure);
        // A missing entity and a denied read both give null, so callers cannot tell the two apart.
        if (authorizedEntity == null || !canRead(authorizedEntity, credentials)) {
            return null;
        } else {
            return authorizedEntity.getEntity();
        }
    }

    /**
     * The check uses the stored access model together with the user and the groups from the
     * credentials; a null credentials object throws here.
     */
    protected boolean canRead(AuthorizedEntity<T> authorizedEntity, final IUserCredentials credentials) {
        return AuthorizationUtils.userCanRead(authorizedEntity.getAccessModel(), credentials.getUser(),
                credentials.getGroups());
    }
}
