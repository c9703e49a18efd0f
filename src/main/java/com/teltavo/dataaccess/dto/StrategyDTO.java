/*
 * Plain bean holding one strategy header; its name and access fields come from
 * BaseAuthorizationDTO, and it adds a description, a date and six option flags with no logic of
 * its own.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * A strategy header with its options and access model. The old name is set only for a rename.
 */
public class StrategyDTO extends BaseAuthorizationDTO {
    private String oldName;
    private String description;
    /**
     * A Joda LocalDate, so it carries a calendar day with no time or zone.
     */
    private LocalDate date;
    /**
     * The six option flags are primitive booleans, so an unset flag reads false rather than null,
     * and a caller cannot tell "not given" from "off".
     */
    private boolean allowGrandfathering;
    private boolean allowShorting;
    private boolean allowCrossover;
    private boolean ignoreRoundLots;
    private boolean ignoreCompliance;
    private boolean constraintHierarchy;

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    /**
     * The flag getters use the is prefix that JavaBeans conventions give primitive boolean
     * properties, so the property names stay allowGrandfathering and so on.
     */
    public boolean isAllowGrandfathering() {
        return allowGrandfathering;
    }

    public void setAllowGrandfathering(boolean allowGrandfathering) {
        this.allowGrandfathering = allowGrandfathering;
    }

    public boolean isAllowShorting() {
        return allowShorting;
    }

    public void setAllowShorting(boolean allowShorting) {
        this.allowShorting = allowShorting;
    }

    public boolean isAllowCrossover() {
        return allowCrossover;
    }

    public void setAllowCrossover(boolean allowCrossover) {
        this.allowCrossover = allowCrossover;
    }

    public boolean isIgnoreRoundLots() {
        return ignoreRoundLots;
    }

    public void setIgnoreRoundLots(boolean ignoreRoundLots) {
        this.ignoreRoundLots = ignoreRoundLots;
    }

    public boolean isIgnoreCompliance() {
        return ignoreCompliance;
    }

    public void setIgnoreCompliance(boolean ignoreCompliance) {
        this.ignoreCompliance = ignoreCompliance;
    }

    public boolean isConstraintHierarchy() {
        return constraintHierarchy;
    }

    public void setConstraintHierarchy(boolean constraintHierarchy) {
        this.constraintHierarchy = constraintHierarchy;
    }
}
