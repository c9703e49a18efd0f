/*
 * Links a model to a tag as a mutable bean. It carries the tag's name and description for ITagDTO,
 * plus the model's name, description and type.
 */
package com.teltavo.dataaccess.dto;

public class ModelTagDTO implements ITagDTO {
    private String modelName;
    private String tagName;
    private String tagDescription;
    private String modelDescription;
    private String modelType;

    public ModelTagDTO() {
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * These two getters implement ITagDTO, so code that works through that interface sees only the
     * tag fields and not the model fields.
     */
    @Override
    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public String getTagDescription() {
        return tagDescription;
    }

    public void setTagDescription(String tagDescription) {
        this.tagDescription = tagDescription;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
