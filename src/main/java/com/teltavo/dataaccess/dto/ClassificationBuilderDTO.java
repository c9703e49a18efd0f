/*
 * One row describing a node of a classification tree: the node's name, its parent's name, a level
 * and a column display name. Equality and hashing cover all five fields, so two rows are equal
 * only when every field matches, nulls included.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

public class ClassificationBuilderDTO {
    private String classificationName;
    private String nodeName;
    /**
     * Nodes refer to their parent by name, not by id.
     */
    private String parentNodeName;
    /**
     * The level is held as a String.
     */
    private String level;
    private String columnDisplayName;

    public ClassificationBuilderDTO() {
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getParentNodeName() {
        return parentNodeName;
    }

    public void setParentNodeName(String parentNodeName) {
        this.parentNodeName = parentNodeName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getColumnDisplayName() {
        return columnDisplayName;
    }

    public void setColumnDisplayName(String columnDisplayName) {
        this.columnDisplayName = columnDisplayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass() rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationBuilderDTO other = (ClassificationBuilderDTO) obj;
        return Objects.equals(classificationName, other.classificationName)
                && Objects.equals(nodeName, other.nodeName)
                && Objects.equals(parentNodeName, other.parentNodeName)
                && Objects.equals(level, other.level)
                && Objects.equals(columnDisplayName, other.columnDisplayName);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects always hash alike.
        return Objects.hash(classificationName, nodeName, parentNodeName, level, columnDisplayName);
    }
}
