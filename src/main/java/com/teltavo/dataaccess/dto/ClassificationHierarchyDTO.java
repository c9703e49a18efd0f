/*
 * One dated link from a parent to a child in a classification scheme, by ids, with a weight. It
 * defines no equals, so two links with the same fields are still distinct objects.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ClassificationHierarchyDTO {
    private Integer schemeId;
    private LocalDate date;
    private Integer parentId;
    private Integer childId;
    /**
     * Boxed, so a missing weight stays null instead of becoming 0.
     */
    private Double weight;

    public ClassificationHierarchyDTO() {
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

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Integer getChildId() {
        return childId;
    }

    public void setChildId(Integer childId) {
        this.childId = childId;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }
}
