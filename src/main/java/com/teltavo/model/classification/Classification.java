package com.teltavo.model.classification;

import com.teltavo.model.AbstractIdentity;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A classification of assets on a date: each leaf of the scheme holds an attribute giving the
 * weight with which each asset belongs to it. A header has no constituents.
 */
public class Classification extends AbstractIdentity implements Comparable<Classification> {
    private static final long serialVersionUID = 1L;

    private final ClassificationScheme classificationScheme;
    private final Map<ClassificationNode, Attribute<Double>> constituents;

    /**
     * @param constituents the attribute of each leaf; leaves without one may be left out or mapped
     *            to null
     */
    public Classification(String name, String description, LocalDate date, ClassificationScheme classificationScheme,
            Map<ClassificationNode, Attribute<Double>> constituents, Set<Tag> tags) {
        super(name, description, date, tags);
        this.classificationScheme = classificationScheme;
        this.constituents = constituents == null ? Collections.<ClassificationNode, Attribute<Double>>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(constituents));
    }

    public ClassificationScheme getClassificationScheme() {
        return classificationScheme;
    }

    /**
     * The attribute held by the node, or null when it holds none. Only leaves hold attributes;
     * see {@link ClassificationUtils#getNodeConstituents} for inner nodes.
     */
    public Attribute<Double> getConstituents(ClassificationNode node) {
        return constituents.get(node);
    }

    /**
     * Every asset that belongs to some leaf.
     */
    public Set<Asset> getAllAssets() {
        Set<Asset> assets = new LinkedHashSet<>();
        for (Attribute<Double> attribute : constituents.values()) {
            if (attribute != null) {
                assets.addAll(attribute.keySet());
            }
        }
        return assets;
    }

    @Override
    public int compareTo(Classification other) {
        return compareIdentity(other);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ", " + getDate() + ", scheme="
                + (classificationScheme == null ? null : classificationScheme.getName()) + ", " + constituents.size()
                + " constituents]";
    }
}
