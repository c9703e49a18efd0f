/*
 * Immutable value key of a factor column display name, a factor name and a date, all set once by
 * the constructor. equals and hashCode use all three parts.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

public class DataFactorColumnKey {
    private final String factorColumnDisplayName;
    private final String factorName;
    private final LocalDate date;

    public DataFactorColumnKey(String factorColumnDisplayName, String factorName, LocalDate date) {
        this.factorColumnDisplayName = factorColumnDisplayName;
        this.factorName = factorName;
        this.date = date;
    }

    public String getFactorColumnDisplayName() {
        return factorColumnDisplayName;
    }

    public String getFactorName() {
        return factorName;
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match: a subclass instance never equals an instance of this class. Null is
        // rejected before the cast.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DataFactorColumnKey other = (DataFactorColumnKey) obj;
        return Objects.equals(factorColumnDisplayName, other.factorColumnDisplayName)
                && Objects.equals(factorName, other.factorName)
                && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        // Hashes the three parts in constructor order. With all three null, Objects.hash gives 31
        // * 31 * 31 = 29791.
        return Objects.hash(factorColumnDisplayName, factorName, date);
    }
}
