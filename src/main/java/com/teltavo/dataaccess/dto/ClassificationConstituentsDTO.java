/*
 * Ties a named node of a classification, on one date, to an attribute name. Equality and hashing
 * use all four fields, so the same node and attribute on another date is a different entry, for
 * example in a set.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

import org.joda.time.LocalDate;

public class ClassificationConstituentsDTO {
    private Integer classificationId;
    /**
     * A Joda LocalDate, so dates compare by day, with no time or zone.
     */
    private LocalDate date;
    private String nodeName;
    private String attributeName;

    public ClassificationConstituentsDTO() {
    }

    public Integer getClassificationId() {
        return classificationId;
    }

    public void setClassificationId(Integer classificationId) {
        this.classificationId = classificationId;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass(), so subclass instances never compare equal to this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationConstituentsDTO other = (ClassificationConstituentsDTO) obj;
        return Objects.equals(classificationId, other.classificationId)
                && Objects.equals(date, other.date)
                && Objects.equals(nodeName, other.nodeName)
                && Objects.equals(attributeName, other.attributeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classificationId, date, nodeName, attributeName);
    }
}
