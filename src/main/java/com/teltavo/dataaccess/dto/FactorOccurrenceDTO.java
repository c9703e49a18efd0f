/*
 * Records a model's factor on a date by naming the model, the factor and the factor column, and
 * also holds a second date for the data column id. It is a mutable bean whose toString lists every
 * field.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class FactorOccurrenceDTO {
    private String modelName;
    private String factorName;
    private String factorColumnDisplayName;
    /**
     * The two dates, date and dataColumnIdDate, are set independently, so they may differ and
     * either one may be null.
     */
    private LocalDate date;
    private LocalDate dataColumnIdDate;

    public FactorOccurrenceDTO() {
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getFactorColumnDisplayName() {
        return factorColumnDisplayName;
    }

    public void setFactorColumnDisplayName(String factorColumnDisplayName) {
        this.factorColumnDisplayName = factorColumnDisplayName;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public LocalDate getDataColumnIdDate() {
        return dataColumnIdDate;
    }

    public void setDataColumnIdDate(LocalDate dataColumnIdDate) {
        this.dataColumnIdDate = dataColumnIdDate;
    }

    @Override
    public String toString() {
        // Prints each field by concatenation, for example "FactorOccurrenceDTO [modelName=M1,
        // factorName=Size, ...]". Null fields print as the text null.
        return "FactorOccurrenceDTO [modelName=" + modelName + ", factorName=" + factorName + ", factorColumnDisplayName="
                + factorColumnDisplayName + ", date=" + date + ", dataColumnIdDate=" + dataColumnIdDate + "]";
    }
}
