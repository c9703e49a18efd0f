package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.TaggableEntity;
import com.teltavo.model.UnitType;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The date-independent part of a portfolio: name, description, tags, reference value type and
 * holdings unit. Entities are identified and ordered by name.
 */
public class PortfolioEntity implements TaggableEntity, Comparable<PortfolioEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final Set<Tag> tags;
    private final ReferenceValueType referenceValueType;
    private final UnitType unitType;

    public PortfolioEntity(String name, String description, Set<Tag> tags, ReferenceValueType referenceValueType,
            UnitType unitType) {
        this.name = name;
        this.description = description;
        this.tags = tags == null ? Collections.<Tag>emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        this.referenceValueType = referenceValueType;
        this.unitType = unitType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Set<Tag> getTags() {
        return tags;
    }

    public ReferenceValueType getReferenceValueType() {
        return referenceValueType;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    @Override
    public int compareTo(PortfolioEntity other) {
        if (name == null || other.name == null) {
            return name == other.name ? 0 : (name == null ? -1 : 1);
        }
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PortfolioEntity && Objects.equals(name, ((PortfolioEntity) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "PortfolioEntity[" + name + ", " + description + ", unit=" + unitType + ", referenceValueType="
                + referenceValueType + ", tags=" + tags + "]";
    }
}
