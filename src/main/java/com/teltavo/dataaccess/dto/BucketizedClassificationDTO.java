/*
 * A plain bean of strings that refer to other entities by name or display name rather than by id:
 * the classification, a source column, a bucketizer rule, a base currency, an exchange-rate column
 * and a name prefix. It defines no equals, so two instances with the same settings are still
 * distinct.
 */
package com.teltavo.dataaccess.dto;

public class BucketizedClassificationDTO {
    private String classificationName;
    /**
     * A data column's display name, not its id. Renaming the column changes what this value must
     * hold.
     */
    private String sourceColumnDisplayName;
    private String bucketizerRuleName;
    private String baseCurrency;
    /**
     * Also a display name; it is kept apart from baseCurrency, which is a separate plain string.
     */
    private String exchangeRateColumnDisplayName;
    private String namePrefix;

    public BucketizedClassificationDTO() {
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public String getSourceColumnDisplayName() {
        return sourceColumnDisplayName;
    }

    public void setSourceColumnDisplayName(String sourceColumnDisplayName) {
        this.sourceColumnDisplayName = sourceColumnDisplayName;
    }

    public String getBucketizerRuleName() {
        return bucketizerRuleName;
    }

    public void setBucketizerRuleName(String bucketizerRuleName) {
        this.bucketizerRuleName = bucketizerRuleName;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public String getExchangeRateColumnDisplayName() {
        return exchangeRateColumnDisplayName;
    }

    public void setExchangeRateColumnDisplayName(String exchangeRateColumnDisplayName) {
        this.exchangeRateColumnDisplayName = exchangeRateColumnDisplayName;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }
}
