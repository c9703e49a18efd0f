/*
 * Minimal classification reference carrying only an id and the classification type's name; the
 * explicit no-argument constructor leaves both null so the bean is filled through its setters.
 */
package com.teltavo.dataaccess.dto;

public class TinyClassificationDTO {
    private Integer classificationId;
    private String classificationTypeName;

    public TinyClassificationDTO() {
    }

    public Integer getClassificationId() {
        return classificationId;
    }

    public void setClassificationId(Integer classificationId) {
        this.classificationId = classificationId;
    }

    public String getClassificationTypeName() {
        return classificationTypeName;
    }

    public void setClassificationTypeName(String classificationTypeName) {
        this.classificationTypeName = classificationTypeName;
    }
}
