package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.ErrorHandler;
import com.teltavo.model.currency.CurrencyValue;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio whose holdings are weights per asset. Weights carry no market value, so its
 * reference value is always the specific reference value.
 */
public class WeightBasedPortfolio extends AbstractPortfolio {
    private static final long serialVersionUID = 1L;

    private final Attribute<Double> holdings;

    /**
     * A portfolio with empty holdings.
     */
    public WeightBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
        this(name, description, date, tags, null);
    }

    /**
     * @param holdings null for empty holdings named after the portfolio
     */
    public WeightBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags,
            Attribute<Double> holdings) {
        super(name, description, date, tags);
        this.holdings = holdings != null ? holdings
                : Attribute.getDoubleInstance(name, description, date, UnitType.NUMBER);
    }

    @Override
    public Attribute<Double> getHoldings() {
        return holdings;
    }

    @Override
    public UnitType getUnitType() {
        return UnitType.NUMBER;
    }

    @Override
    protected Map<Asset, CurrencyValue> getMarketValues(Attribute<CurrencyValue> localPrices, ErrorHandler errorHandler) {
        return null;
    }
}
