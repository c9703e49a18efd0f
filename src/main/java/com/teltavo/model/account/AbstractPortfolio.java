package com.teltavo.model.account;

import com.teltavo.model.AbstractIdentity;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.ErrorHandler;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio on a date: its holdings, in a unit fixed by the subclass, and how its reference
 * value is measured. A header has empty holdings.
 */
public abstract class AbstractPortfolio extends AbstractIdentity implements Comparable<AbstractPortfolio> {
    private static final long serialVersionUID = 1L;

    private ReferenceValueType referenceValueType;
    private CurrencyValue specificReferenceValue;
    private boolean excludeFutureNotionalValue;

    protected AbstractPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
        super(name, description, date, tags);
    }

    public abstract Attribute<?> getHoldings();

    public abstract UnitType getUnitType();

    /**
     * The market value of each holding in its own currency, for portfolios whose holdings give
     * one; null for portfolios (such as weight-based ones) whose holdings do not.
     */
    protected abstract Map<Asset, CurrencyValue> getMarketValues(Attribute<CurrencyValue> localPrices,
            ErrorHandler errorHandler);

    public Set<Asset> getAssets() {
        return getHoldings().getAssets();
    }

    public int getAssetCount() {
        return getHoldings().size();
    }

    /**
     * Null means the net market value of the holdings.
     */
    public ReferenceValueType getReferenceValueType() {
        return referenceValueType;
    }

    public void setReferenceValueType(ReferenceValueType referenceValueType) {
        this.referenceValueType = referenceValueType;
    }

    /**
     * The reference value given explicitly, or null.
     */
    public CurrencyValue getSpecificReferenceValue() {
        return specificReferenceValue;
    }

    public void setSpecificReferenceValue(CurrencyValue specificReferenceValue) {
        this.specificReferenceValue = specificReferenceValue;
    }

    /**
     * Whether the stored reference value leaves out the notional value of futures.
     */
    public boolean isExcludeFutureNotionalValue() {
        return excludeFutureNotionalValue;
    }

    public void setExcludeFutureNotionalValue(boolean excludeFutureNotionalValue) {
        this.excludeFutureNotionalValue = excludeFutureNotionalValue;
    }

    /**
     * The reference value in the base currency. SPECIFIC, and any portfolio whose holdings give no
     * market values, uses the specific reference value; otherwise the market values of the
     * holdings are summed as the reference value type says (NET when none is set). Amounts are
     * converted with the exchange rate attribute, which gives for each currency the units of that
     * currency per unit of a common reference currency. Holdings without a price or rate are
     * reported to the error handler and left out.
     *
     * @param excludeFutureNotional whether holdings of futures are left out
     * @param localPrices the prices of the assets, needed by share-based portfolios only
     * @return null when the value cannot be computed and the error handler lets the computation go
     *         on
     */
    public CurrencyValue computeReferenceValue(boolean excludeFutureNotional, Attribute<CurrencyValue> localPrices,
            Currency baseCurrency, CurrencyAttribute exchangeRate, ErrorHandler errorHandler) {
        Preconditions.checkNotNull(baseCurrency, "Base currency cannot be null");
        Preconditions.checkNotNull(errorHandler, "Error handler cannot be null");
        ReferenceValueType type = referenceValueType == null ? ReferenceValueType.NET : referenceValueType;
        Map<Asset, CurrencyValue> marketValues = type == ReferenceValueType.SPECIFIC ? null
                : getMarketValues(localPrices, errorHandler);

        if (marketValues == null) {
            if (specificReferenceValue == null) {
                errorHandler.handleError("Portfolio " + getName() + " on " + getDate() + " has no reference value");
                return null;
            }
            Double converted = convert(specificReferenceValue, baseCurrency, exchangeRate, errorHandler);
            return converted == null ? null : new CurrencyValue(baseCurrency, converted);
        }

        double total = 0.0;
        for (Map.Entry<Asset, CurrencyValue> entry : marketValues.entrySet()) {
            if (excludeFutureNotional && entry.getKey() instanceof FutureAsset) {
                continue;
            }
            Double value = convert(entry.getValue(), baseCurrency, exchangeRate, errorHandler);
            if (value == null) {
                continue;
            }
            switch (type) {
                case GROSS:
                    total += Math.abs(value);
                    break;
                case LONG:
                    total += Math.max(value, 0.0);
                    break;
                case SHORT:
                    total += Math.max(-value, 0.0);
                    break;
                default:
                    total += value;
            }
        }
        return new CurrencyValue(baseCurrency, total);
    }

    private Double convert(CurrencyValue amount, Currency baseCurrency, CurrencyAttribute exchangeRate,
            ErrorHandler errorHandler) {
        if (amount.getCurrency() == null || amount.getCurrency().equals(baseCurrency)) {
            return amount.getValue();
        }
        Double converted = exchangeRate == null ? null : exchangeRate.convert(amount, baseCurrency);
        if (converted == null) {
            errorHandler.handleError("No exchange rate from " + amount.getCurrency() + " to " + baseCurrency
                    + " for portfolio " + getName() + " on " + getDate());
        }
        return converted;
    }

    @Override
    public int compareTo(AbstractPortfolio other) {
        return compareIdentity(other);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ", " + getDate() + ", " + getAssetCount() + " holdings]";
    }
}
