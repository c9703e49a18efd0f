package com.teltavo.model.attribute;

import com.teltavo.model.Tag;
import com.teltavo.model.TaggableEntity;
import com.teltavo.model.UnitType;
import com.teltavo.model.encryption.EncryptionType;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The date-independent description of an attribute: name, description, unit type, tags and the
 * encryption of its stored values.
 */
public class AttributeEntity implements TaggableEntity, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final UnitType unitType;
    private final Set<Tag> tags;
    private final EncryptionType encryptionType;

    /**
     * Null tags mean no tags.
     */
    public AttributeEntity(String name, String description, UnitType unitType, Set<Tag> tags,
            EncryptionType encryptionType) {
        this.name = name;
        this.description = description;
        this.unitType = unitType;
        this.tags = (tags == null) ? Collections.<Tag> emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        this.encryptionType = encryptionType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    /**
     * Read-only.
     */
    @Override
    public Set<Tag> getTags() {
        return tags;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AttributeEntity)) {
            return false;
        }
        AttributeEntity other = (AttributeEntity) obj;
        return Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && unitType == other.unitType && tags.equals(other.tags) && encryptionType == other.encryptionType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, unitType, tags, encryptionType);
    }

    @Override
    public String toString() {
        return "AttributeEntity[" + name + ", " + unitType + ", " + encryptionType + ", tags " + tags + "]";
    }
}
