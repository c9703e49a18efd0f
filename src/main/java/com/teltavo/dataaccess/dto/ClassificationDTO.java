/*
 * A classification with its id, description, type name and last modifying user, on top of the name
 * and access model it inherits from BaseAuthorizationDTO.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

public class ClassificationDTO extends BaseAuthorizationDTO {
    private Integer classificationId;
    /**
     * Declared here because the base class has no description.
     */
    private String description;
    private String classificationTypeName;
    private String lastModifiedByUser;

    public ClassificationDTO() {
    }

    public Integer getClassificationId() {
        return classificationId;
    }

    public void setClassificationId(Integer classificationId) {
        this.classificationId = classificationId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClassificationTypeName() {
        return classificationTypeName;
    }

    public void setClassificationTypeName(String classificationTypeName) {
        this.classificationTypeName = classificationTypeName;
    }

    public String getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(String lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationDTO other = (ClassificationDTO) obj;
        // Equality uses only the id and the inherited name, so two DTOs for the same
        // classification stay equal when the description, type or access model differ. Two unsaved
        // DTOs with null ids are equal only when their names match.
        return Objects.equals(classificationId, other.classificationId) && Objects.equals(getName(), other.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(classificationId, getName());
    }
}
