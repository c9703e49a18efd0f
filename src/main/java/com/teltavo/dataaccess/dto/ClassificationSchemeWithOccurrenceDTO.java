/*
 * Extends the scheme record with an occurrence date and folds that date into equality and hashing.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * A classification scheme with the date of one of its occurrences.
 */
public class ClassificationSchemeWithOccurrenceDTO extends ClassificationSchemeDTO {
    private LocalDate date;

    public ClassificationSchemeWithOccurrenceDTO() {
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    /**
     * super.equals has already required the same runtime class, so the cast after && runs only on
     * a matching object; a null date equals a null date.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(date, ((ClassificationSchemeWithOccurrenceDTO) obj).date);
    }

    /**
     * A null date hashes to 0, leaving 31 times the scheme's hash.
     */
    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(date);
    }
}
