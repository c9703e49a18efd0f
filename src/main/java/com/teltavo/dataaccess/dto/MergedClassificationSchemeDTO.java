/*
 * Holds one parent-child link of a classification scheme, with a description, a code and a weight,
 * as a mutable bean with an empty constructor.
 */
package com.teltavo.dataaccess.dto;

public class MergedClassificationSchemeDTO {
    private String parent;
    private String child;
    private String description;
    private String code;
    /**
     * A boxed Double, so a missing weight is null rather than 0.0; nothing here limits its range.
     */
    private Double weight;

    public MergedClassificationSchemeDTO() {
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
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

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }
}
