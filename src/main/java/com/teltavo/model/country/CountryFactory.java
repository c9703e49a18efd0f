package com.teltavo.model.country;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes countries and keeps one instance per pair of ISO codes; a request with another description
 * or offset replaces the cached instance.
 */
public final class CountryFactory {

    private static final Map<String, Country> COUNTRIES = new ConcurrentHashMap<>();

    private CountryFactory() {
    }

    public static Country getCountry(String isoCountryCode2, String isoCountryCode3, String description, Double gmtOffset) {
        String key = isoCountryCode2 + "/" + isoCountryCode3;
        Country cached = COUNTRIES.get(key);
        if (cached != null && Objects.equals(cached.getDescription(), description)
                && Objects.equals(cached.getGmtOffset(), gmtOffset)) {
            return cached;
        }
        Country country = new Country(isoCountryCode2, isoCountryCode3, description, gmtOffset);
        COUNTRIES.put(key, country);
        return country;
    }

    /**
     * Forgets every cached country.
     */
    public static void clear() {
        COUNTRIES.clear();
    }
}
