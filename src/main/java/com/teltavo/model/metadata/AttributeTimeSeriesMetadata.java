package com.teltavo.model.metadata;

import com.teltavo.model.UnitType;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.joda.time.LocalDate;

/**
 * A named series of values by date kept about an attribute, such as the user returns of a
 * portfolio's holdings attribute.
 */
public class AttributeTimeSeriesMetadata<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The name of the user returns series.
     */
    public static final String RETURNS = "returns";

    private final String name;
    private final String description;
    private final String attributeName;
    private final UnitType unitType;
    private final SortedMap<LocalDate, T> values = new TreeMap<>();

    public AttributeTimeSeriesMetadata(String name, String description, String attributeName, UnitType unitType) {
        this.name = name;
        this.description = description;
        this.attributeName = attributeName;
        this.unitType = unitType;
    }

    /**
     * A series not yet tied to an attribute.
     */
    public AttributeTimeSeriesMetadata(String name, String description, UnitType unitType) {
        this(name, description, null, unitType);
    }

    /**
     * The user returns series of the given attribute, a number per date.
     */
    public AttributeTimeSeriesMetadata(Map<LocalDate, T> returns, String attributeName) {
        this(RETURNS, RETURNS, attributeName, UnitType.NUMBER);
        values.putAll(returns);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public SortedSet<LocalDate> getDates() {
        return new TreeSet<>(values.keySet());
    }

    public T getValue(LocalDate date) {
        return values.get(date);
    }

    public void put(LocalDate date, T value) {
        values.put(date, value);
    }

    /**
     * A copy with the same values under another name.
     */
    public AttributeTimeSeriesMetadata<T> cloneWithDifferentName(String newName) {
        AttributeTimeSeriesMetadata<T> copy = new AttributeTimeSeriesMetadata<>(newName, description, attributeName, unitType);
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AttributeTimeSeriesMetadata)) {
            return false;
        }
        AttributeTimeSeriesMetadata<?> other = (AttributeTimeSeriesMetadata<?>) obj;
        return Objects.equals(name, other.name) && Objects.equals(attributeName, other.attributeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, attributeName);
    }

    @Override
    public String toString() {
        return "AttributeTimeSeriesMetadata[" + name + " of " + attributeName + ", " + values.size() + " dates]";
    }
}
