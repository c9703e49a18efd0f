package com.teltavo.model.attribute;

import com.teltavo.model.AbstractAttribute;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A typed map from asset to value on a date. Instances are made by the factory methods, which by
 * default check that the unit type holds values of the requested type (Double for the double
 * units, CurrencyValue for the currency value units, String for the string units).
 */
public class Attribute<T> extends AbstractAttribute<Asset, T> {
    private static final long serialVersionUID = 1L;

    private Attribute(String name, String description, LocalDate date, UnitType unitType, Map<Asset, T> values,
            Set<Tag> tags, Class<T> valueType) {
        super(name, description, date, unitType, values, tags, valueType);
    }

    public static <T> Attribute<T> getInstance(String name, String description, LocalDate date, UnitType unitType,
            Class<T> valueType) {
        return getInstance(name, description, date, unitType, null, null, valueType, true);
    }

    /**
     * @param validate whether to check that the name is set and that the unit type holds values of
     *            valueType
     */
    public static <T> Attribute<T> getInstance(String name, String description, LocalDate date, UnitType unitType,
            Map<Asset, T> values, Set<Tag> tags, Class<T> valueType, boolean validate) {
        if (validate) {
            Preconditions.checkArgument(name != null && !name.trim().isEmpty(), "Attribute name cannot be empty");
            Preconditions.checkArgument(unitType != null, "Unit type of attribute %s cannot be null", name);
            Preconditions.checkArgument(valueType.isAssignableFrom(unitType.getValueType()),
                    "Unit type %s of attribute %s does not hold %s values", unitType, name, valueType.getSimpleName());
        }
        return new Attribute<>(name, description, date, unitType, values, tags, valueType);
    }

    public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unitType) {
        return getDoubleInstance(name, description, date, unitType, null, null, true);
    }

    public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unitType,
            Map<Asset, Double> values, Set<Tag> tags) {
        return getDoubleInstance(name, description, date, unitType, values, tags, true);
    }

    public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unitType,
            Map<Asset, Double> values, Set<Tag> tags, boolean validate) {
        return getInstance(name, description, date, unitType, values, tags, Double.class, validate);
    }

    public static Attribute<String> getStringInstance(String name, String description, LocalDate date, UnitType unitType) {
        return getStringInstance(name, description, date, unitType, null, null, true);
    }

    public static Attribute<String> getStringInstance(String name, String description, LocalDate date, UnitType unitType,
            Map<Asset, String> values, Set<Tag> tags) {
        return getStringInstance(name, description, date, unitType, values, tags, true);
    }

    public static Attribute<String> getStringInstance(String name, String description, LocalDate date, UnitType unitType,
            Map<Asset, String> values, Set<Tag> tags, boolean validate) {
        return getInstance(name, description, date, unitType, values, tags, String.class, validate);
    }

    public static Attribute<CurrencyValue> getCurrencyValueInstance(String name, String description, LocalDate date,
            UnitType unitType) {
        return getCurrencyValueInstance(name, description, date, unitType, null, null, true);
    }

    public static Attribute<CurrencyValue> getCurrencyValueInstance(String name, String description, LocalDate date,
            UnitType unitType, Map<Asset, CurrencyValue> values, Set<Tag> tags) {
        return getCurrencyValueInstance(name, description, date, unitType, values, tags, true);
    }

    public static Attribute<CurrencyValue> getCurrencyValueInstance(String name, String description, LocalDate date,
            UnitType unitType, Map<Asset, CurrencyValue> values, Set<Tag> tags, boolean validate) {
        return getInstance(name, description, date, unitType, values, tags, CurrencyValue.class, validate);
    }

    /**
     * Returns the same attribute typed for values of the given class, or null for a null attribute.
     *
     * @throws ClassCastException if the attribute's values are not of that class
     */
    @SuppressWarnings("unchecked")
    public static <T> Attribute<T> cast(Attribute<?> attribute, Class<T> valueType) {
        if (attribute == null) {
            return null;
        }
        checkValueType(attribute, valueType);
        return (Attribute<T>) attribute;
    }

    /**
     * A copy of the assets, safe to iterate while this attribute changes.
     */
    public Set<Asset> getAssets() {
        return copyKeys();
    }

    public boolean containsAsset(Asset asset) {
        return containsKey(asset);
    }

    /**
     * An independent copy with the same name, description, date, unit type, tags and values.
     */
    public Attribute<T> makeCopy() {
        Attribute<T> copy = new Attribute<>(getName(), getDescription(), getDate(), getUnitType(), null, null,
                getValueType());
        copyStateTo(copy);
        return copy;
    }
}
