/*
 * Pairs an entity name with its description in a mutable bean that has plain getters and setters,
 * no validation, and both fields null until set.
 */
package com.teltavo.dataaccess.dto;

/**
 * An entity named in task instance result entity data.
 */
public class EntityDTO {
    private String entityName;
    private String description;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
