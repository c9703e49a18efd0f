/*
 * Pairs a currency with a double amount as an immutable value; two values are equal only when both
 * the currency and the amount match.
 */
package com.teltavo.model.currency;

import java.io.Serializable;
import java.util.Objects;

/**
 * An amount in a currency.
 */
public class CurrencyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Currency currency;
    private final double value;

    public CurrencyValue(Currency currency, double value) {
        this.currency = currency;
        this.value = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CurrencyValue)) {
            return false;
        }
        CurrencyValue other = (CurrencyValue) obj;
        // Double.compare rather than == makes NaN equal itself and keeps 0.0 apart from -0.0,
        // matching the boxed Double that Objects.hash uses in hashCode.
        return Objects.equals(currency, other.currency) && Double.compare(value, other.value) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(currency, value);
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}
