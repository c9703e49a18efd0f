/*
 * Links a classification scheme, by name, to a tag and its description, and exposes the tag side
 * through the ITagDTO getters.
 */
package com.teltavo.dataaccess.dto;

public class ClassificationSchemeTagDTO implements ITagDTO {
    private String classificationSchemeName;
    private String tagName;
    private String tagDescription;

    public ClassificationSchemeTagDTO() {
    }

    public String getClassificationSchemeName() {
        return classificationSchemeName;
    }

    public void setClassificationSchemeName(String classificationSchemeName) {
        this.classificationSchemeName = classificationSchemeName;
    }

    /**
     * These overrides let code that only knows ITagDTO read the tag name and description without
     * knowing the scheme.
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
}
