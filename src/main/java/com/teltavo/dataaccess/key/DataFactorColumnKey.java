package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

public class DataFactorColumnKey {
    private String factorColumnDisplayName;
    private String factorName;
    private LocalDate date;

    public DataFactorColumnKey() {
    }

    public DataFactorColumnKey(String factorColumnDisplayName, String factorName, LocalDate date) {
        this.factorColumnDisplayName = factorColumnDisplayName;
        this.factorName = factorName;
        this.date = date;
    }

    public String getFactorColumnDisplayName() {
        return factorColumnDisplayName;
    }

    public void setFactorColumnDisplayName(String factorColumnDisplayName) {
        this.factorColumnDisplayName = factorColumnDisplayName;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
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
        return Objects.hash(factorColumnDisplayName, factorName, date);
    }
}
