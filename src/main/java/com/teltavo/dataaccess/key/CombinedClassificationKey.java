/*
 * Mutable value key pairing a classification name with a position id. equals and hashCode compare
 * both parts, and a null part equals only a null part.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

public class CombinedClassificationKey {
    private String classificationName;
    private Integer positionId;

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public Integer getPositionId() {
        return positionId;
    }

    public void setPositionId(Integer positionId) {
        this.positionId = positionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals an instance of this
        // class, even when the fields match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CombinedClassificationKey other = (CombinedClassificationKey) obj;
        return Objects.equals(classificationName, other.classificationName)
                && Objects.equals(positionId, other.positionId);
    }

    @Override
    public int hashCode() {
        // Either setter changes this hash, so a key must not be modified while it is stored in a
        // hash-based collection.
        return Objects.hash(classificationName, positionId);
    }
}
