/*
 * Identifies one asset's results in one period as an immutable pair of asset and period date,
 * usable as a hash map key.
 */
package com.teltavo.model.task;

import com.teltavo.model.asset.Asset;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Identifies the asset results of one period: the asset and the period date.
 */
public class PeriodAssetDataKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Asset asset;
    private final LocalDate periodDate;

    public PeriodAssetDataKey(Asset asset, LocalDate periodDate) {
        this.asset = asset;
        this.periodDate = periodDate;
    }

    public Asset getAsset() {
        return asset;
    }

    public LocalDate getPeriodDate() {
        return periodDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeriodAssetDataKey)) {
            return false;
        }
        PeriodAssetDataKey other = (PeriodAssetDataKey) obj;
        // Asset equality is whatever Asset.equals defines; either field may be null, and two nulls
        // match.
        return Objects.equals(asset, other.asset) && Objects.equals(periodDate, other.periodDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(asset, periodDate);
    }

    @Override
    public String toString() {
        // Has no class name prefix, so inside PeriodAssetData's string it appears as
        // key=[asset=..., periodDate=...].
        return "[asset=" + asset + ", periodDate=" + periodDate + "]";
    }
}
