/*
 * Mutable bean for one corporate action of an asset, found by primary symbol, date and sequence
 * number. Type, subtype and data are free text. The bean itself neither encrypts nor decrypts
 * them; it only records their state in the encrypted flag.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * A corporate action of an asset on a date; type, subtype and data are scrambled when encrypted.
 */
public class CorporateActionDTO {
    private String primarySymbol;
    private LocalDate date;
    /**
     * Boxed Integer, so it may be null, while encrypted is a primitive that starts as false.
     */
    private Integer sequenceNumber;
    private String corporateActionType;
    private String corporateActionSubtype;
    /**
     * The three text fields are read together with encrypted, so changing one of them without
     * updating the flag leaves the two out of step.
     */
    private String corporateActionData;
    private boolean encrypted;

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

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getCorporateActionType() {
        return corporateActionType;
    }

    public void setCorporateActionType(String corporateActionType) {
        this.corporateActionType = corporateActionType;
    }

    public String getCorporateActionSubtype() {
        return corporateActionSubtype;
    }

    public void setCorporateActionSubtype(String corporateActionSubtype) {
        this.corporateActionSubtype = corporateActionSubtype;
    }

    public String getCorporateActionData() {
        return corporateActionData;
    }

    public void setCorporateActionData(String corporateActionData) {
        this.corporateActionData = corporateActionData;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
