/*
 * Holds the two portfolio settings that do not depend on a date, the reference value type and the
 * unit type, next to the name, description and tags that AbstractEntity keeps. Neither setting is
 * checked, so either may be null.
 */
package com.teltavo.model.account;

import com.teltavo.model.AbstractEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.google.common.collect.Ordering;

import java.util.Set;

/**
 * The date-independent part of a portfolio: name, description, tags, reference value type and
 * holdings unit. Entities are identified and ordered by name.
 */
public class PortfolioEntity extends AbstractEntity implements Comparable<PortfolioEntity> {
    private static final long serialVersionUID = 1L;

    private final ReferenceValueType referenceValueType;
    private final UnitType unitType;

    public PortfolioEntity(String name, String description, Set<Tag> tags, ReferenceValueType referenceValueType,
            UnitType unitType) {
        super(name, description, tags);
        this.referenceValueType = referenceValueType;
        this.unitType = unitType;
    }

    public ReferenceValueType getReferenceValueType() {
        return referenceValueType;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    @Override
    public int compareTo(PortfolioEntity other) {
        // Only names are compared, with null first, so a null name sorts before "Growth". Equality
        // is not overridden here and comes from AbstractEntity.
        return Ordering.<String>natural().nullsFirst().compare(getName(), other.getName());
    }

    @Override
    public String toString() {
        return "PortfolioEntity[" + getName() + ", " + getDescription() + ", unit=" + unitType + ", referenceValueType="
                + referenceValueType + ", tags=" + getTags() + "]";
    }
}
