package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.ErrorHandler;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio whose holdings are amounts of money per asset.
 */
public class CurrencyBasedPortfolio extends AbstractPortfolio {
    private static final long serialVersionUID = 1L;

    private final Attribute<CurrencyValue> holdings;

    /**
     * A portfolio with empty holdings.
     */
    public CurrencyBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
        this(name, description, date, tags, null);
    }

    /**
     * @param holdings null for empty holdings named after the portfolio
     */
    public CurrencyBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags,
            Attribute<CurrencyValue> holdings) {
        super(name, description, date, tags);
        this.holdings = holdings != null ? holdings
                : Attribute.getCurrencyValueInstance(name, description, date, UnitType.CURRENCY);
    }

    @Override
    public Attribute<CurrencyValue> getHoldings() {
        return holdings;
    }

    @Override
    public UnitType getUnitType() {
        return UnitType.CURRENCY;
    }

    /**
     * The currency of the specific reference value if there is one, else the currency of the
     * first holding; null for a portfolio with neither.
     */
    public Currency getPortfolioCurrency() {
        if (getSpecificReferenceValue() != null && getSpecificReferenceValue().getCurrency() != null) {
            return getSpecificReferenceValue().getCurrency();
        }
        for (CurrencyValue value : holdings.values()) {
            if (value != null && value.getCurrency() != null) {
                return value.getCurrency();
            }
        }
        return null;
    }

    @Override
    protected Map<Asset, CurrencyValue> getMarketValues(Attribute<CurrencyValue> localPrices, ErrorHandler errorHandler) {
        Map<Asset, CurrencyValue> values = new LinkedHashMap<>();
        for (Map.Entry<Asset, CurrencyValue> entry : holdings.entrySet()) {
            if (entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        return values;
    }
}
