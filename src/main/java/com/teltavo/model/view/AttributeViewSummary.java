/*
 * Adds a unit type to the common summary fields; returning it from details makes it count in
 * equals, hashCode and toString.
 */
package com.teltavo.model.view;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;

import java.util.Set;

/**
 * Listing summary of an attribute, with its unit type.
 */
public class AttributeViewSummary extends ViewSummary {
    private static final long serialVersionUID = 1L;

    /**
     * When null, toString adds no details part.
     */
    private final UnitType unitType;

    public AttributeViewSummary(String name, String owner, String group, Set<Tag> tags, boolean writable, UnitType unitType) {
        super(name, owner, group, tags, writable);
        this.unitType = unitType;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    @Override
    protected Object details() {
        return unitType;
    }
}
