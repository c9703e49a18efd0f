/*
 * Plain bean for one portfolio-tag link; it exposes the tag name and description through ITagDTO,
 * so code written against that interface reads them without knowing the portfolio side.
 */
package com.teltavo.dataaccess.dto;

/**
 * A link between a portfolio and a tag, read with the tag's description.
 */
public class PortfolioTagDTO implements ITagDTO {
    /**
     * Not part of ITagDTO; only callers holding the concrete type see it.
     */
    private String portfolioName;
    private String tagName;
    private String tagDescription;

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    @Override
    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public String getTagDescription() {
        return tagDescription;
    }

    public void setTagDescription(String tagDescription) {
        this.tagDescription = tagDescription;
    }
}
