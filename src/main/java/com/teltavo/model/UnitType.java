package com.teltavo.model;

import com.teltavo.model.currency.CurrencyValue;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * The unit of the values of an attribute, which also fixes their Java type: double units hold
 * Double values, currency value units hold CurrencyValue values and string units hold String
 * values.
 */
public enum UnitType {
    NUMBER,
    SHARES,
    PRICE,
    CURRENCY,
    TEXT;

    public static final Set<UnitType> DOUBLE_UNITS = Sets.immutableEnumSet(NUMBER, SHARES);
    public static final Set<UnitType> CURRENCY_VALUE_UNITS = Sets.immutableEnumSet(PRICE, CURRENCY);
    public static final Set<UnitType> STRING_UNITS = Sets.immutableEnumSet(TEXT);

    /**
     * The Java type of the values of this unit: Double, CurrencyValue or String.
     */
    public Class<?> getValueType() {
        if (DOUBLE_UNITS.contains(this)) {
            return Double.class;
        }
        return CURRENCY_VALUE_UNITS.contains(this) ? CurrencyValue.class : String.class;
    }

    /**
     * The name stored in the database.
     */
    public String getName() {
        return name();
    }

    /**
     * Case-insensitive inverse of getName; null for a null or unknown name.
     */
    public static UnitType fromName(String name) {
        if (name != null) {
            for (UnitType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
