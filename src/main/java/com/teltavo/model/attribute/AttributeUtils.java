package com.teltavo.model.attribute;

import com.teltavo.model.asset.Asset;

import java.util.Set;

public final class AttributeUtils {

    private AttributeUtils() {
    }

    /**
     * The part of an attribute name before its first dot, e.g. "country" for "country.GDP"; an
     * empty string for a name without a dot or a null name.
     */
    public static String getAttributePrefix(String attributeName) {
        if (attributeName == null) {
            return "";
        }
        int dot = attributeName.indexOf('.');
        return dot < 0 ? "" : attributeName.substring(0, dot);
    }

    /**
     * Adds scale times the source value to the target value (0 when absent) for each of the given
     * assets that the source holds a value for. A null scale changes nothing.
     */
    public static void computeScaledAdditionInPlace(Attribute<Double> target, Attribute<Double> source, Double scale,
            Set<Asset> assets) {
        if (scale == null) {
            return;
        }
        for (Asset asset : assets) {
            Double value = source.get(asset);
            if (value != null) {
                Double existing = target.get(asset);
                target.put(asset, (existing == null ? 0.0 : existing) + scale * value);
            }
        }
    }
}
