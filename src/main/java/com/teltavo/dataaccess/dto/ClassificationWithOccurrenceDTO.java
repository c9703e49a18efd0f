/*
 * Mutable bean combining a classification's name, description and date with the name and date of
 * its scheme occurrence, so one object carries both without any ids.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ClassificationWithOccurrenceDTO {
    private String name;
    private String description;
    /**
     * Date of the classification itself; schemeDate below is the scheme occurrence's date and is
     * set separately.
     */
    private LocalDate date;
    private String schemeName;
    private LocalDate schemeDate;

    public ClassificationWithOccurrenceDTO() {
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

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public LocalDate getSchemeDate() {
        return schemeDate;
    }

    public void setSchemeDate(LocalDate schemeDate) {
        this.schemeDate = schemeDate;
    }
}
