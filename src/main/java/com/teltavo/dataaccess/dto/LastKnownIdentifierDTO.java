package com.teltavo.dataaccess.dto;

import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The last date on which an asset identifier was saved for an asset, with the identifier values
 * known on that date keyed by identifier attribute name.
 */
public class LastKnownIdentifierDTO {
    private String primarySymbol;
    private LocalDate date;
    private final Map<String, String> identifiersMap;

    public LastKnownIdentifierDTO() {
        identifiersMap = Maps.newHashMap();
    }

    public String getPrimarySymbol() {
        return primarySymbol;
    }

    public void setPrimarySymbol(String primarySymbol) {
        this.primarySymbol = primarySymbol;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Map<String, String> getIdentifiersMap() {
        return identifiersMap;
    }
}
