/*
 * Holds an attribute's definition: a unit type and an encryption type, added to the name,
 * description and tags kept by AbstractEntity.
 */
package com.teltavo.model.attribute;

import com.teltavo.model.AbstractEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.encryption.EncryptionType;

import java.util.Objects;
import java.util.Set;

/**
 * The date-independent description of an attribute: name, description, unit type, tags and the
 * encryption of its stored values. Entities with equal fields are equal.
 */
public class AttributeEntity extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    private final UnitType unitType;
    private final EncryptionType encryptionType;

    /**
     * Null tags mean no tags.
     */
    public AttributeEntity(String name, String description, UnitType unitType, Set<Tag> tags,
            EncryptionType encryptionType) {
        super(name, description, tags);
        this.unitType = unitType;
        this.encryptionType = encryptionType;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass with equal fields also counts as equal.
        if (!(obj instanceof AttributeEntity)) {
            return false;
        }
        AttributeEntity other = (AttributeEntity) obj;
        // Enum fields are compared by identity, and getTags() is called directly, so it must not
        // return null.
        return Objects.equals(getName(), other.getName()) && Objects.equals(getDescription(), other.getDescription())
                && unitType == other.unitType && getTags().equals(other.getTags())
                && encryptionType == other.encryptionType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields that equals compares, so equal entities hash alike in
        // sets and maps.
        return Objects.hash(getName(), getDescription(), unitType, getTags(), encryptionType);
    }

    @Override
    public String toString() {
        // The description is left out of this string, so two unequal entities can print the same.
        return "AttributeEntity[" + getName() + ", " + unitType + ", " + encryptionType + ", tags " + getTags() + "]";
    }
}
