/*
 * Mutable bean for a currency: a numeric id, an ISO code and a description, with no validation of
 * any field.
 */
package com.teltavo.dataaccess.dto;

public class CurrencyDTO {
    /**
     * Boxed Integer that reads null until set.
     */
    private Integer currencyId;
    private String isoCode;
    private String description;

    public Integer getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Integer currencyId) {
        this.currencyId = currencyId;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
