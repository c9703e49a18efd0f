/*
 * Pairs an entity-and-date key with a map of named result values for that entity. The map
 * reference is held as passed, possibly null, and its contents enter equality and hashing. Two
 * instances with equal keys therefore still differ when their maps differ.
 */
package com.teltavo.model.task;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Named result values of one entity for one period. The map is held as given, so callers fill it
 * through {@link #getEntityData()}.
 */
public class PeriodEntityData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PeriodEntityDataKey key;
    private final Map<String, Object> entityData;

    public PeriodEntityData(PeriodEntityDataKey key, Map<String, Object> entityData) {
        this.key = key;
        this.entityData = entityData;
    }

    public PeriodEntityDataKey getKey() {
        return key;
    }

    public Map<String, Object> getEntityData() {
        return entityData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeriodEntityData)) {
            return false;
        }
        PeriodEntityData other = (PeriodEntityData) obj;
        // Objects.equals makes two null maps match, and makes a null map differ from an empty one.
        return Objects.equals(key, other.key) && Objects.equals(entityData, other.entityData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, entityData);
    }

    @Override
    public String toString() {
        return "PeriodEntityData [key=" + key + ", entityData=" + entityData + "]";
    }
}
