/*
 * Mutable bean linking a column display name to a tag name and its description.
 */
package com.teltavo.dataaccess.dto;

/**
 * A link between a data column and a tag, read with the tag's description.
 */
public class DataColumnTagDTO implements ITagDTO {
    private String columnDisplayName;
    private String tagName;
    private String tagDescription;

    public String getColumnDisplayName() {
        return columnDisplayName;
    }

    public void setColumnDisplayName(String columnDisplayName) {
        this.columnDisplayName = columnDisplayName;
    }

    /**
     * These two getters implement ITagDTO; columnDisplayName can be read only through this class.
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
