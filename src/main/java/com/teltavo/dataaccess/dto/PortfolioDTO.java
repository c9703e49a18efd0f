/*
 * Extends the portfolio base bean with an id, a description, a portfolio type, a reference value
 * type and a last modifier. It inherits equals and hashCode, which compare only the name. Two
 * PortfolioDTOs with the same name but different ids are therefore equal and collapse into one
 * entry in a HashSet.
 */
package com.teltavo.dataaccess.dto;

/**
 * A portfolio header: its unit type, reference value type and holdings attribute.
 */
public class PortfolioDTO extends PortfolioBaseAuthotizationDTO {
    /**
     * A boxed Integer, so the id is null until set; it plays no part in equality.
     */
    private Integer portfolioId;
    private String description;
    private String portfolioTypeName;
    private String portfolioRefValueTypeName;
    private String lastModifiedByUser;

    public Integer getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Integer portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPortfolioTypeName() {
        return portfolioTypeName;
    }

    public void setPortfolioTypeName(String portfolioTypeName) {
        this.portfolioTypeName = portfolioTypeName;
    }

    public String getPortfolioRefValueTypeName() {
        return portfolioRefValueTypeName;
    }

    public void setPortfolioRefValueTypeName(String portfolioRefValueTypeName) {
        this.portfolioRefValueTypeName = portfolioRefValueTypeName;
    }

    public String getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(String lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }
}
