package com.teltavo.model.currency;

import com.teltavo.model.AbstractAttribute;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Numbers keyed by currency on a date, such as exchange rates.
 */
public class CurrencyAttribute extends AbstractAttribute<Currency, Double> {
    private static final long serialVersionUID = 1L;

    public CurrencyAttribute(String name, String description, LocalDate date, Map<Currency, Double> values,
            Set<Tag> tags) {
        super(name, description, date, UnitType.NUMBER, values, tags, Double.class);
    }

    /**
     * The amount in the target currency, taking these values as the units of each currency per
     * unit of a common reference currency; null when either rate is missing or the amount's rate
     * is zero.
     */
    public Double convert(CurrencyValue amount, Currency target) {
        Double from = get(amount.getCurrency());
        Double to = get(target);
        if (from == null || to == null || from == 0.0) {
            return null;
        }
        return amount.getValue() * to / from;
    }
}
