package com.teltavo.dataaccess.dto;

/**
 * Describes one factor of a model by model name, factor name, description and column display name.
 * It is a mutable bean with an empty constructor and plain accessors.
 */
public class FactorDTO {
    private String modelName;
    private String name;
    private String description;
    /**
     * Every field is a plain String, null until its setter is called, and is stored without any
     * checks.
     */
    private String columnDisplayName;

    public FactorDTO() {
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColumnDisplayName() {
        return columnDisplayName;
    }

    public void setColumnDisplayName(String columnDisplayName) {
        this.columnDisplayName = columnDisplayName;
    }
}
