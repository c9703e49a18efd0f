/*
 * Mutable bean holding one node of a classification: its numeric id, the id of its scheme, a date,
 * a name, a description, a code and a leaf flag. It has only a no-argument constructor and plain
 * getters and setters, so every field starts null and nothing ties the fields together.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ClassificationNodeDTO {
    private Integer nodeId;
    private Integer schemeId;
    /**
     * Joda LocalDate, a calendar date with no time of day or zone.
     */
    private LocalDate date;
    private String name;
    private String description;
    private String code;
    /**
     * Held as a String rather than a boolean; the bean neither checks nor converts its value.
     */
    private String isLeaf;

    public ClassificationNodeDTO() {
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public Integer getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Integer schemeId) {
        this.schemeId = schemeId;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(String isLeaf) {
        this.isLeaf = isLeaf;
    }
}
