/*
 * Wraps a single model family name in a mutable bean with an empty constructor, a getter and a
 * setter.
 */
package com.teltavo.dataaccess.dto;

public class ModelFamilyDTO {
    private String modelFamilyName;

    public ModelFamilyDTO() {
    }

    public String getModelFamilyName() {
        return modelFamilyName;
    }

    public void setModelFamilyName(String modelFamilyName) {
        this.modelFamilyName = modelFamilyName;
    }
}
