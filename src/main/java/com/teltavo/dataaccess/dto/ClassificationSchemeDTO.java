/*
 * Classification scheme record that adds an id, a description and a last modifier to the name and
 * authorization fields inherited from BaseAuthorizationDTO. Its identity is the id together with
 * the inherited name.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

public class ClassificationSchemeDTO extends BaseAuthorizationDTO {
    private Integer classificationSchemeId;
    private String description;
    private String lastModifiedByUser;

    public ClassificationSchemeDTO() {
    }

    public Integer getClassificationSchemeId() {
        return classificationSchemeId;
    }

    public void setClassificationSchemeId(Integer classificationSchemeId) {
        this.classificationSchemeId = classificationSchemeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(String lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }

    /**
     * Equal only when both objects have exactly the same runtime class and matching id and name.
     * The description and lastModifiedByUser fields are ignored, and a subclass instance never
     * equals a plain ClassificationSchemeDTO.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationSchemeDTO other = (ClassificationSchemeDTO) obj;
        return Objects.equals(classificationSchemeId, other.classificationSchemeId) && Objects.equals(getName(), other.getName());
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(classificationSchemeId, getName());
    }
}
