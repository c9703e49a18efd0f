package com.teltavo.model.currency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes currencies and keeps one instance per code. ISO 4217 codes known to the JVM count as
 * existing even before they are first made.
 */
public final class CurrencyFactory {

    private static final Map<String, Currency> CURRENCIES = new ConcurrentHashMap<>();

    private CurrencyFactory() {
    }

    /**
     * Returns the cached currency for the code; otherwise makes one with the given description, or
     * with the JVM's display name of an ISO code when the description is null.
     */
    public static Currency getCurrency(String code, String description) {
        return CURRENCIES.computeIfAbsent(code, c -> new Currency(c, description != null ? description : isoName(c)));
    }

    public static boolean currencyCodeExists(String code) {
        return code != null && (CURRENCIES.containsKey(code) || isoName(code) != null);
    }

    /**
     * Forgets every cached currency.
     */
    public static void clear() {
        CURRENCIES.clear();
    }

    private static String isoName(String code) {
        try {
            return java.util.Currency.getInstance(code).getDisplayName(java.util.Locale.ENGLISH);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
