/*
 * Mutable value key of a primary symbol, a date and a sequence number. Equality, hashing and a
 * colon-joined text form are all built from the three parts.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Names corporate actions of an asset on a date; a null part matches any value.
 */
public class CorporateActionKey {
    private String primarySymbol;
    private LocalDate date;
    private Integer sequenceNumber;

    public String getPrimarySymbol() {
        return primarySymbol;
    }

    public void setPrimarySymbol(String primarySymbol) {
        this.primarySymbol = primarySymbol;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CorporateActionKey)) {
            return false;
        }
        CorporateActionKey other = (CorporateActionKey) obj;
        // Here a null part equals only a null part, so equals itself applies no match-any rule.
        return Objects.equals(primarySymbol, other.primarySymbol) && Objects.equals(date, other.date) && Objects.equals(sequenceNumber, other.sequenceNumber);
    }

    @Override
    public int hashCode() {
        // Objects.hash runs over the same three parts in the same order, so equal keys get equal
        // hashes. A null part adds 0.
        return Objects.hash(primarySymbol, date, sequenceNumber);
    }

    @Override
    public String toString() {
        // Joins the parts with colons, printing each null as "null" and the date in Joda's ISO
        // form. So symbol XYZ without a sequence number ends in ":null".
        return primarySymbol + ":" + date + ":" + sequenceNumber;
    }
}
