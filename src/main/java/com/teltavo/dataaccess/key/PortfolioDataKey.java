/*
 * Mutable value key of a portfolio id and a portfolio date, compared and hashed by both.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Names the dated data row of a portfolio. A null date stands for every date of the portfolio.
 */
public class PortfolioDataKey {
    private Integer portfolioId;
    private LocalDate portfolioDate;

    public Integer getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Integer portfolioId) {
        this.portfolioId = portfolioId;
    }

    public LocalDate getPortfolioDate() {
        return portfolioDate;
    }

    public void setPortfolioDate(LocalDate portfolioDate) {
        this.portfolioDate = portfolioDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PortfolioDataKey)) {
            return false;
        }
        PortfolioDataKey other = (PortfolioDataKey) obj;
        // A null date equals only another null date here. So a whole-portfolio key and a dated key
        // of the same portfolio are never equal.
        return Objects.equals(portfolioId, other.portfolioId) && Objects.equals(portfolioDate, other.portfolioDate);
    }

    @Override
    public int hashCode() {
        // With portfolio id 5 and a null date, Objects.hash gives 31 * (31 + 5) = 1116.
        return Objects.hash(portfolioId, portfolioDate);
    }
}
