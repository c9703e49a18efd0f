/*
 * Immutable record of one covariance between an ordered pair of assets. Equality and hashing
 * depend on order: (A, B, x) and (B, A, x) are different values, so a set of these can hold both
 * directions of the same pair.
 */
package com.teltavo.model.riskmodel;

import com.teltavo.model.asset.Asset;

import java.io.Serializable;
import java.util.Objects;

/**
 * The specific covariance of two assets in a factor risk model.
 */
public class SpecificCovariance implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Asset asset1;
    private final Asset asset2;
    private final double covariance;

    public SpecificCovariance(Asset asset1, Asset asset2, double covariance) {
        this.asset1 = asset1;
        this.asset2 = asset2;
        this.covariance = covariance;
    }

    public Asset getAsset1() {
        return asset1;
    }

    public Asset getAsset2() {
        return asset2;
    }

    public double getCovariance() {
        return covariance;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SpecificCovariance)) {
            return false;
        }
        SpecificCovariance other = (SpecificCovariance) obj;
        // Double.compare makes NaN equal NaN and keeps 0.0 apart from -0.0, consistent with the
        // boxed Double that Objects.hash uses in hashCode.
        return Objects.equals(asset1, other.asset1) && Objects.equals(asset2, other.asset2)
                && Double.compare(covariance, other.covariance) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(asset1, asset2, covariance);
    }

    @Override
    public String toString() {
        return "SpecificCovariance[" + asset1 + ", " + asset2 + ", " + covariance + "]";
    }
}
