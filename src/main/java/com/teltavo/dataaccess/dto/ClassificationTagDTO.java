/*
 * Links a classification, by name and description, to a tag and its description, and exposes the
 * tag side through ITagDTO.
 */
package com.teltavo.dataaccess.dto;

public class ClassificationTagDTO implements ITagDTO {
    private String classificationName;
    private String classificationDescription;
    private String tagName;
    private String tagDescription;

    public ClassificationTagDTO() {
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public String getClassificationDescription() {
        return classificationDescription;
    }

    public void setClassificationDescription(String classificationDescription) {
        this.classificationDescription = classificationDescription;
    }

    /**
     * Only the two tag getters belong to ITagDTO; the classification name and description can be
     * reached only through this class's own getters.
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
