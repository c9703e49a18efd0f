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
}
