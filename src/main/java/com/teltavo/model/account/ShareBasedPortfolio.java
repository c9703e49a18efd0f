/*
 * Keeps share counts per asset as a Double attribute in SHARES units. It turns each count into a
 * market value by multiplying it by the asset's local price and keeping the price's currency.
 * AbstractPortfolio.computeReferenceValue calls getMarketValues and then converts and sums what it
 * returns, so a holding dropped here is missing from the reference value.
 */
package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.ErrorHandler;
import com.teltavo.model.currency.CurrencyValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio whose holdings are numbers of shares per asset; their market value is shares times
 * the asset's local price.
 */
public class ShareBasedPortfolio extends AbstractPortfolio {
    private static final long serialVersionUID = 1L;

    private final Attribute<Double> holdings;

    /**
     * A portfolio with empty holdings.
     */
    public ShareBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
        this(name, description, date, tags, null);
    }

    /**
     * @param holdings null for empty holdings named after the portfolio
     */
    public ShareBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags,
            Attribute<Double> holdings) {
        super(name, description, date, tags);
        this.holdings = holdings != null ? holdings
                : Attribute.getDoubleInstance(name, description, date, UnitType.SHARES);
    }

    @Override
    public Attribute<Double> getHoldings() {
        return holdings;
    }

    @Override
    public UnitType getUnitType() {
        return UnitType.SHARES;
    }

    @Override
    protected Map<Asset, CurrencyValue> getMarketValues(Attribute<CurrencyValue> localPrices, ErrorHandler errorHandler) {
        Map<Asset, CurrencyValue> values = new LinkedHashMap<>();
        for (Map.Entry<Asset, Double> entry : holdings.entrySet()) {
            // The price is looked up before the count is checked, so a null localPrices means no
            // price for every holding that has a count.
            CurrencyValue price = localPrices == null ? null : localPrices.get(entry.getKey());
            // A holding with no share count is skipped without reporting an error.
            if (entry.getValue() == null) {
                continue;
            }
            if (price == null) {
                errorHandler.handleError("No price for " + entry.getKey() + " in portfolio " + getName() + " on "
                        + getDate());
                continue;
            }
            // For example, 200 shares at a price of 12.5 give 2500 in the price's currency.
            values.put(entry.getKey(), new CurrencyValue(price.getCurrency(), entry.getValue() * price.getValue()));
        }
        return values;
    }
}
