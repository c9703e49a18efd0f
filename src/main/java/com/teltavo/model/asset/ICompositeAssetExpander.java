package com.teltavo.model.asset;

import com.teltavo.model.attribute.Attribute;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Replaces composite assets in weight attributes by their weighted constituents. Where a map of
 * skipped assets is taken, assets that cannot be expanded are recorded in it; without one, or when
 * it is null, such a failure is thrown.
 */
public interface ICompositeAssetExpander {

    Attribute<Double> getExpandedAttribute(Attribute<Double> srcAttribute);

    Attribute<Double> getExpandedAttribute(Attribute<Double> srcAttribute, Map<CompositeAsset, RuntimeException> skippedAssets);

    Attribute<Double> getExpandedCompositionAttribute(CompositeAsset asset, LocalDate date);

    Attribute<Double> getExpandedCompositionAttribute(CompositeAsset asset, LocalDate date,
            Map<CompositeAsset, RuntimeException> skippedAssets);
}
