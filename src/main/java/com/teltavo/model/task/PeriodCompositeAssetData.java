/*
 * Pairs a composite-asset key with a map of named result values; the key adds a position in the
 * asset's breakdown to the asset and date. The map is kept by reference, not copied, and its
 * contents take part in equality and hashing. Changes to the map therefore alter how the object
 * compares and hashes.
 */
package com.teltavo.model.task;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Named result values of one composite asset for one period and breakdown position. The map is
 * held as given, so callers fill it through {@link #getAssetData()}.
 */
public class PeriodCompositeAssetData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PeriodCompositeAssetDataKey key;
    private final Map<String, Object> assetData;

    public PeriodCompositeAssetData(PeriodCompositeAssetDataKey key, Map<String, Object> assetData) {
        this.key = key;
        // A null map is stored unchanged.
        this.assetData = assetData;
    }

    public PeriodCompositeAssetDataKey getKey() {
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
        if (!(obj instanceof PeriodCompositeAssetData)) {
            return false;
        }
        PeriodCompositeAssetData other = (PeriodCompositeAssetData) obj;
        return Objects.equals(key, other.key) && Objects.equals(assetData, other.assetData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, assetData);
    }

    @Override
    public String toString() {
        return "PeriodCompositeAssetData [key=" + key + ", assetData=" + assetData + "]";
    }
}
