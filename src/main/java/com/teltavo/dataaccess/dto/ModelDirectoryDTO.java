/*
 * Adds to its base class a model's id, description, encryption type, model type, column display
 * name and last modifier. Equality and hashing use only modelId and the inherited getName. Two
 * beans with the same pair are therefore equal even when their other fields differ.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

/**
 * A factor risk model: its description, types, specific risk attribute and access model.
 */
public class ModelDirectoryDTO extends BaseAuthorizationDTO {
    private Integer modelId;
    private String description;
    private String encryptionTypeName;
    private String modelType;
    private String columnDisplayName;
    private String lastModifiedByUser;

    public ModelDirectoryDTO() {
    }

    public Integer getModelId() {
        return modelId;
    }

    public void setModelId(Integer modelId) {
        this.modelId = modelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEncryptionTypeName() {
        return encryptionTypeName;
    }

    public void setEncryptionTypeName(String encryptionTypeName) {
        this.encryptionTypeName = encryptionTypeName;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getColumnDisplayName() {
        return columnDisplayName;
    }

    public void setColumnDisplayName(String columnDisplayName) {
        this.columnDisplayName = columnDisplayName;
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
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a ModelDirectoryDTO, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ModelDirectoryDTO other = (ModelDirectoryDTO) obj;
        // Objects.equals treats two nulls as equal, so two beans that both have a null id and a
        // null name compare equal.
        return Objects.equals(modelId, other.modelId) && Objects.equals(getName(), other.getName());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal beans get equal hashes.
        // Changing modelId or the name while the bean is a key in a HashMap or an element of a
        // HashSet makes that entry unreachable.
        return Objects.hash(modelId, getName());
    }
}
