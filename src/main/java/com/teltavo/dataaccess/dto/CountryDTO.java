/*
 * Mutable bean for a country: two country code strings, a description and an offset from GMT, with
 * no length or format checks.
 */
package com.teltavo.dataaccess.dto;

public class CountryDTO {
    private String isoCountryCode2;
    private String isoCountryCode3;
    private String description;
    /**
     * A Double, so fractional offsets such as 5.5 fit, and null means the offset is not set.
     */
    private Double gmtOffset;

    public String getIsoCountryCode2() {
        return isoCountryCode2;
    }

    public void setIsoCountryCode2(String isoCountryCode2) {
        this.isoCountryCode2 = isoCountryCode2;
    }

    public String getIsoCountryCode3() {
        return isoCountryCode3;
    }

    public void setIsoCountryCode3(String isoCountryCode3) {
        this.isoCountryCode3 = isoCountryCode3;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getGmtOffset() {
        return gmtOffset;
    }

    public void setGmtOffset(Double gmtOffset) {
        this.gmtOffset = gmtOffset;
    }
}
