/*
 * Pairs an asset-and-date key with a map of named result values for that asset. The map reference
 * is kept, not copied, and its contents take part in equality and hashing. Editing the map while
 * the object sits in a hash-based set, or serves as a map key, leaves it filed under a stale hash.
 */
package com.teltavo.model.task;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Named result values of one asset for one period. The map is held as given, so callers fill it
 * through {@link #getAssetData()}.
 */
public class PeriodAssetData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PeriodAssetDataKey key;
    private final Map<String, Object> assetData;

    public PeriodAssetData(PeriodAssetDataKey key, Map<String, Object> assetData) {
        this.key = key;
        // A null map is stored as is; getAssetData then returns null.
        this.assetData = assetData;
    }

    public PeriodAssetDataKey getKey() {
        return key;
    }

    public Map<String, Object> getAssetData() {
        return assetData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeriodAssetData)) {
            return false;
        }
        PeriodAssetData other = (PeriodAssetData) obj;
        return Objects.equals(key, other.key) && Objects.equals(assetData, other.assetData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, assetData);
    }

    @Override
    public String toString() {
        return "PeriodAssetData [key=" + key + ", assetData=" + assetData + "]";
    }
}
