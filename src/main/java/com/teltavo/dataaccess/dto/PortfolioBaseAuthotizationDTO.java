/*
 * Adds a holdings column display name to the inherited fields and defines equality and hashing by
 * the inherited getName alone. Subclasses such as PortfolioDTO inherit this, so they also compare
 * by name only.
 */
package com.teltavo.dataaccess.dto;

import java.util.Objects;

/**
 * A portfolio's name and access model with the name of its holdings attribute.
 */
public class PortfolioBaseAuthotizationDTO extends BaseAuthorizationDTO {
    private String holdingsColumnDisplayName;

    public String getHoldingsColumnDisplayName() {
        return holdingsColumnDisplayName;
    }

    public void setHoldingsColumnDisplayName(String holdingsColumnDisplayName) {
        this.holdingsColumnDisplayName = holdingsColumnDisplayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because the classes must match exactly, a PortfolioDTO never equals a plain
        // PortfolioBaseAuthotizationDTO with the same name.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(getName(), ((PortfolioBaseAuthotizationDTO) obj).getName());
    }

    @Override
    public int hashCode() {
        // Objects.hashCode returns 0 for a null name, so beans without a name all share one hash
        // and compare equal to each other.
        return Objects.hashCode(getName());
    }
}
