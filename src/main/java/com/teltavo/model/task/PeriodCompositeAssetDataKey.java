/*
 * Identifies one composite asset's results for one period at a single point in its breakdown,
 * given as an ordered path of level names. The path is copied on the way in and on the way out, so
 * no caller can change a key after it is built. Equality and hashing compare the path's contents
 * rather than the array reference.
 */
package com.teltavo.model.task;

import com.teltavo.model.asset.Asset;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Identifies the results of one composite asset for one period at one position of its
 * breakdown: the names of the breakdown levels, outermost first.
 */
public class PeriodCompositeAssetDataKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Asset asset;
    private final LocalDate periodDate;
    private final String[] levelNames;

    public PeriodCompositeAssetDataKey(Asset asset, LocalDate periodDate, String... levelNames) {
        this.asset = asset;
        this.periodDate = periodDate;
        // A null array becomes empty; null names inside the array are kept.
        this.levelNames = levelNames == null ? new String[0] : levelNames.clone();
    }

    public PeriodCompositeAssetDataKey(Asset asset, LocalDate periodDate, List<String> levelNames) {
        // A list with the same names builds a key equal to one built with the varargs form.
        this(asset, periodDate, levelNames == null ? null : levelNames.toArray(new String[0]));
    }

    public Asset getAsset() {
        return asset;
    }

    public LocalDate getPeriodDate() {
        return periodDate;
    }

    public String[] getLevelNamesAsList() {
        return levelNames.clone();
    }

    /**
     * The name of the level at the given index, or null past the last level.
     */
    public String getLevel(int index) {
        // For levels Region then Country, index 1 gives Country, while 2 or -1 gives null.
        return index >= 0 && index < levelNames.length ? levelNames[index] : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeriodCompositeAssetDataKey)) {
            return false;
        }
        PeriodCompositeAssetDataKey other = (PeriodCompositeAssetDataKey) obj;
        return Objects.equals(asset, other.asset) && Objects.equals(periodDate, other.periodDate)
                && Arrays.equals(levelNames, other.levelNames);
    }

    @Override
    public int hashCode() {
        // Folds the array's content hash into the asset and date hash, consistent with the
        // Arrays.equals check in equals.
        return 31 * Objects.hash(asset, periodDate) + Arrays.hashCode(levelNames);
    }

    @Override
    public String toString() {
        return "[asset=" + asset + ", periodDate=" + periodDate + ", levels=" + Arrays.toString(levelNames) + "]";
    }
}
