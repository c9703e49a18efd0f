package com.teltavo.model.country;

import com.teltavo.model.AbstractAttribute;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.LocalDate;

/**
 * Values of type T keyed by country on a date.
 */
public class CountryAttribute<T> extends AbstractAttribute<Country, T> {
    private static final long serialVersionUID = 1L;

    private CountryAttribute(String name, String description, LocalDate date, UnitType unitType,
            Map<Country, T> values, Set<Tag> tags, Class<T> valueType) {
        super(name, description, date, unitType, values, tags, valueType);
    }

    public static <T> CountryAttribute<T> getInstance(String name, String description, LocalDate date, UnitType unitType,
            Map<Country, T> values, Set<Tag> tags, Class<T> valueType) {
        return new CountryAttribute<>(name, description, date, unitType, values, tags, valueType);
    }

    /**
     * Returns the same attribute typed for values of the given class, or null for a null attribute.
     *
     * @throws ClassCastException if the attribute's values are not of that class
     */
    @SuppressWarnings("unchecked")
    public static <T> CountryAttribute<T> cast(CountryAttribute<?> attribute, Class<T> valueType) {
        if (attribute == null) {
            return null;
        }
        checkValueType(attribute, valueType);
        return (CountryAttribute<T>) attribute;
    }

    /**
     * The countries holding a value, in country order.
     */
    public SortedSet<Country> getCountries() {
        return new TreeSet<>(keySet());
    }
}
