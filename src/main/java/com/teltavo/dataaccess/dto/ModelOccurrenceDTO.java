/*
 * Describes a model on one date as a mutable bean. It holds the model id, three flags for whether
 * exposures, returns and risk are present, a base currency id, and the last modifier as an
 * Integer.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ModelOccurrenceDTO {
    private Integer modelId;
    private LocalDate date;
    /**
     * Primitive booleans default to false, so an unset flag reads as absent. Their getters use the
     * get prefix rather than is.
     */
    private boolean hasExposures;
    private boolean hasReturns;
    private boolean hasRisk;
    private Integer baseCurrencyId;
    /**
     * Here the last modifier is an Integer, whereas DataTableDirectoryDTO, ModelDirectoryDTO and
     * PortfolioDTO keep lastModifiedByUser as a String.
     */
    private Integer lastModifiedByUser;

    public ModelOccurrenceDTO() {
    }

    public Integer getModelId() {
        return modelId;
    }

    public void setModelId(Integer modelId) {
        this.modelId = modelId;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public boolean getHasExposures() {
        return hasExposures;
    }

    public void setHasExposures(boolean hasExposures) {
        this.hasExposures = hasExposures;
    }

    public boolean getHasReturns() {
        return hasReturns;
    }

    public void setHasReturns(boolean hasReturns) {
        this.hasReturns = hasReturns;
    }

    public boolean getHasRisk() {
        return hasRisk;
    }

    public void setHasRisk(boolean hasRisk) {
        this.hasRisk = hasRisk;
    }

    public Integer getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(Integer baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public Integer getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(Integer lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }
}
