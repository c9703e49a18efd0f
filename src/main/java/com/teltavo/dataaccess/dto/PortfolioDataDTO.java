/*
 * Carries one dated portfolio row as a plain bean with no logic; every field is a wrapper or date
 * object that starts null and is filled through its setter.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * One dated row of a portfolio: its reference size and currency on that date.
 */
public class PortfolioDataDTO {
    private Integer portfolioId;
    private LocalDate portfolioDate;
    /**
     * A Double rather than a double, so a row with no reference size stays null instead of reading
     * as zero.
     */
    private Double portfolioRefSizeValue;
    private Integer portfolioRefSizeCurrencyId;
    /**
     * An Integer id, not a username.
     */
    private Integer lastModifiedByUser;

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

    public Double getPortfolioRefSizeValue() {
        return portfolioRefSizeValue;
    }

    public void setPortfolioRefSizeValue(Double portfolioRefSizeValue) {
        this.portfolioRefSizeValue = portfolioRefSizeValue;
    }

    public Integer getPortfolioRefSizeCurrencyId() {
        return portfolioRefSizeCurrencyId;
    }

    public void setPortfolioRefSizeCurrencyId(Integer portfolioRefSizeCurrencyId) {
        this.portfolioRefSizeCurrencyId = portfolioRefSizeCurrencyId;
    }

    public Integer getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(Integer lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }
}
