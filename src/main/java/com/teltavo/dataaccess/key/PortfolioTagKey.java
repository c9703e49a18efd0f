/*
 * Mutable value key of a portfolio name and a tag name, compared and hashed by both names.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names one portfolio-to-tag link.
 */
public class PortfolioTagKey {
    private String portfolioName;
    private String tagName;

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PortfolioTagKey)) {
            return false;
        }
        PortfolioTagKey other = (PortfolioTagKey) obj;
        // Names are compared one by one, so the same tag on two portfolios, or two tags on one
        // portfolio, gives distinct keys.
        return Objects.equals(portfolioName, other.portfolioName) && Objects.equals(tagName, other.tagName);
    }

    @Override
    public int hashCode() {
        // Changing either name through a setter changes this hash, so a stored key must not be
        // modified.
        return Objects.hash(portfolioName, tagName);
    }
}
