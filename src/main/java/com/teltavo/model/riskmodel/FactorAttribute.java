package com.teltavo.model.riskmodel;

import com.teltavo.model.AbstractAttribute;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Numbers keyed by factor name on a date, such as factor returns of a risk model.
 */
public class FactorAttribute extends AbstractAttribute<String, Double> {
    private static final long serialVersionUID = 1L;

    public FactorAttribute(String name, String description, LocalDate date, Map<String, Double> values, Set<Tag> tags) {
        super(name, description, date, UnitType.NUMBER, values, tags, Double.class);
    }
}
