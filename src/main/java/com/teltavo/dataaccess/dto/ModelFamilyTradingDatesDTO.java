/*
 * Pairs a model family name with a single date in a mutable bean. Both fields start null and are
 * set through plain setters.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ModelFamilyTradingDatesDTO {
    private String modelFamilyName;
    private LocalDate date;

    public ModelFamilyTradingDatesDTO() {
    }

    public String getModelFamilyName() {
        return modelFamilyName;
    }

    public void setModelFamilyName(String modelFamilyName) {
        this.modelFamilyName = modelFamilyName;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }
}
