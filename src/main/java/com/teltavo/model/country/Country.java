/*
 * Holds a country's two- and three-letter ISO codes, a description and a GMT offset. Only the two
 * codes take part in ordering, equality and hashing, so countries that differ just in description
 * or offset are equal.
 */
package com.teltavo.model.country;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Objects;

/**
 * A country, identified by its two- and three-letter ISO codes and ordered by them.
 */
public class Country implements Comparable<Country>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String isoCountryCode2;
    private final String isoCountryCode3;
    private final String description;
    private final Double gmtOffset;

    /**
     * @param gmtOffset hours from GMT, may be fractional
     */
    public Country(String isoCountryCode2, String isoCountryCode3, String description, Double gmtOffset) {
        this.isoCountryCode2 = isoCountryCode2;
        this.isoCountryCode3 = isoCountryCode3;
        this.description = description;
        this.gmtOffset = gmtOffset;
    }

    public String getIsoCountryCode2() {
        return isoCountryCode2;
    }

    public String getIsoCountryCode3() {
        return isoCountryCode3;
    }

    public String getDescription() {
        return description;
    }

    public Double getGmtOffset() {
        return gmtOffset;
    }

    @Override
    public int compareTo(Country other) {
        // Orders by the two-letter code, then by the three-letter code, with a null code sorting
        // before any non-null one; for example a country whose two-letter code is null comes
        // before every country that has one.
        return ComparisonChain.start()
                .compare(isoCountryCode2, other.isoCountryCode2, Ordering.natural().nullsFirst())
                .compare(isoCountryCode3, other.isoCountryCode3, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, and lets an instance of a subclass be equal to a
        // Country when both codes match.
        if (!(obj instanceof Country)) {
            return false;
        }
        Country other = (Country) obj;
        // Agrees with compareTo: countries equal here also compare as 0, since both look only at
        // the two codes.
        return Objects.equals(isoCountryCode2, other.isoCountryCode2) && Objects.equals(isoCountryCode3, other.isoCountryCode3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isoCountryCode2, isoCountryCode3);
    }

    @Override
    public String toString() {
        return isoCountryCode2 + "/" + isoCountryCode3;
    }
}
