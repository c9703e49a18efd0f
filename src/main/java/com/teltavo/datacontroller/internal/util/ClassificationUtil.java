/*
 * Gathers, for a classification, the constituent attributes or assets of every leaf node in its
 * scheme; intermediate nodes are skipped. Results go into hash sets, so equal attributes, or an
 * asset appearing under several leaves, are kept once.
 */
package com.teltavo.datacontroller.internal.util;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Sets;

import java.util.Set;

public final class ClassificationUtil {
    private ClassificationUtil() {
    }

    public static Set<Attribute<?>> getAllAttributes(Classification classification) {
        Set<Attribute<?>> attributes = Sets.newHashSet();
        Set<ClassificationNode> classificationNodes = ClassificationUtils.getAllLeafNodes(classification.getClassificationScheme());
        for (ClassificationNode node : classificationNodes) {
            // Each leaf contributes its Double-valued constituent attribute; getAllAssets below
            // flattens the same attributes into their assets.
            Attribute<Double> attribute = classification.getConstituents(node);
            attributes.add(attribute);
        }

        return attributes;
    }

    public static Set<Asset> getAllAssets(Classification classification) {
        Set<Asset> assets = Sets.newHashSet();
        Set<ClassificationNode> classificationNodes = ClassificationUtils.getAllLeafNodes(classification.getClassificationScheme());
        for (ClassificationNode node : classificationNodes) {
            Attribute<Double> attribute = classification.getConstituents(node);
            assets.addAll(attribute.getAssets());
        }

        return assets;
    }

}
