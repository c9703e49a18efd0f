/*
 * Holds the string names that select named caches; AttributeCache and AttributeEntityCache pass
 * ATTRIBUTE_CACHE and ATTRIBUTE_ENTITY_CACHE to CacheImpl.getInstance. Each lower-case instance
 * name has a partner ending in entity for its entity cache.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

public final class CacheConstants {

    public static final String ATTRIBUTE_CACHE = "attribute";
    
    public static final String ATTRIBUTE_ENTITY_CACHE = "attributeentity";

    public static final String CLASSIFICATION_CACHE = "classification";
    
    public static final String CLASSIFICATION_ENTITY_CACHE = "classificationentity";
    
    public static final String CLASSIFICATION_SCHEME_CACHE = "classificationscheme";
    
    public static final String CLASSIFICATION_SCHEME_ENTITY_CACHE = "classificationschemeentity";
    
    public static final String COUNTRY_ATTRIBUTE_CACHE = "countryattribute";
    
    public static final String COUNTRY_ATTRIBUTE_ENTITY_CACHE = "countryattributeentity";
    
    public static final String CURRENCY_ATTRIBUTE_CACHE = "currencyattribute";
    
    public static final String CURRENCY_ATTRIBUTE_ENTITY_CACHE = "currencyattributeentity";
    
    public static final String FACTOR_ATTRIBUTE_CACHE = "factorattribute";
    
    public static final String FACTOR_ATTRIBUTE_ENTITY_CACHE = "factorattributeentity";
    
    public static final String FACTOR_RISKMODEL_CACHE = "factorriskmodel";
    
    public static final String FACTOR_RISKMODEL_ENTITY_CACHE = "factorriskmodelentity";
    
    public static final String PORTFOLIO_CACHE = "portfolio";
    
    public static final String PORTFOLIO_ENTITY_CACHE = "portfolioentity";
    
    /**
     * These three names use camel case, unlike the lower-case names above, so any lookup by name
     * must keep this exact spelling.
     */
    public static final String INMEMORY_DATA_COLUMN_DIRECTORY_CACHE = "dataColumnDirectoryCache";
    
    public static final String INMEMORY_ATTRIBUTE_TAG_CACHE = "attributeTagCache";
    
    public static final String INMEMORY_CLASSIFICATION_TAG_CACHE= "classificationTagCache";
    
    /**
     * Private, so this holder of constants cannot be instantiated.
     */
    private CacheConstants() {
        
    }
    
    
    
}
