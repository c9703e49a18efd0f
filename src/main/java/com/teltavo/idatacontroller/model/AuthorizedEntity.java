/*
 * Immutable pair of an entity of any type T and the AccessModel that governs it. Serialization
 * succeeds only when the entity object is itself serializable.
 */
package com.teltavo.idatacontroller.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * An entity together with the access model that says who may read and write it.
 */
public final class AuthorizedEntity<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final T entity;
    private final AccessModel accessModel;

    public AuthorizedEntity(T entity, AccessModel accessModel) {
        this.entity = entity;
        this.accessModel = accessModel;
    }

    public T getEntity() {
        return entity;
    }

    public AccessModel getAccessModel() {
        return accessModel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The type argument is erased at runtime, so the check can only be on the raw class.
        if (!(obj instanceof AuthorizedEntity)) {
            return false;
        }
        AuthorizedEntity<?> other = (AuthorizedEntity<?>) obj;
        // Equal only when both parts are equal, with nulls allowed; two pairs of different T
        // compare through their entities' own equals.
        return Objects.equals(entity, other.entity) && Objects.equals(accessModel, other.accessModel);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(entity, accessModel);
    }

    @Override
    public String toString() {
        return "AuthorizedEntity[" + entity + ", " + accessModel + "]";
    }
}
