package com.teltavo.model.strategy;

/**
 * What the element named in a local universe entry or a constraint selection is.
 */
public enum ElementType {
    ASSET,
    ATTRIBUTE,
    CLASSIFICATION,
    CLASSIFICATION_NODE,
    FACTOR,
    GROUP;

    /**
     * The constant with the given name, or null for a null name.
     */
    public static ElementType getAttributeType(String name) {
        return name == null ? null : valueOf(name);
    }
}
