package com.teltavo.model;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Values of type V keyed by K on a date, with a name, description, unit type and tags. Values are
 * checked against the value type when put; other numbers are converted when the value type is
 * Double. Equality and ordering come from the name and date (see AbstractIdentity), never from the
 * values.
 */
public abstract class AbstractAttribute<K, V> extends AbstractIdentity
        implements Comparable<AbstractAttribute<?, ?>> {
    private static final long serialVersionUID = 1L;

    private final Class<V> valueType;
    private final UnitType unitType;
    private final Map<K, V> values = new LinkedHashMap<>();

    protected AbstractAttribute(String name, String description, LocalDate date, UnitType unitType,
            Map<? extends K, ? extends V> values, Set<Tag> tags, Class<V> valueType) {
        super(name, description, date, tags);
        this.valueType = Preconditions.checkNotNull(valueType, "Value type cannot be null");
        this.unitType = unitType;
        if (values != null) {
            for (Map.Entry<? extends K, ? extends V> entry : values.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public Class<V> getValueType() {
        return valueType;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public boolean containsTag(Tag tag) {
        return getTags().contains(tag);
    }

    public V get(K key) {
        return values.get(key);
    }

    public V put(K key, V value) {
        return values.put(key, checkValue(value));
    }

    private V checkValue(Object value) {
        if (value == null || valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        if (valueType == Double.class && value instanceof Number) {
            return valueType.cast(((Number) value).doubleValue());
        }
        throw new ClassCastException("Attribute " + getName() + " holds " + valueType.getSimpleName()
                + " values and cannot take " + value.getClass().getName() + " value " + value);
    }

    public V remove(K key) {
        return values.remove(key);
    }

    public boolean containsKey(K key) {
        return values.containsKey(key);
    }

    /**
     * Copies every value of the other attribute into this one, replacing values of equal keys.
     */
    public void putAll(AbstractAttribute<? extends K, ? extends V> other) {
        for (Map.Entry<? extends K, ? extends V> entry : other.values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public int size() {
        return values.size();
    }

    /**
     * Read-only view of the keys.
     */
    public Set<K> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /**
     * Read-only view of the values.
     */
    public Collection<V> values() {
        return Collections.unmodifiableCollection(values.values());
    }

    /**
     * Read-only view of the entries.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(values).entrySet();
    }

    /**
     * Copy of the keys, safe to iterate while this attribute changes.
     */
    protected Set<K> copyKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    /**
     * Throws ClassCastException unless the attribute holds values of the given class.
     */
    protected static void checkValueType(AbstractAttribute<?, ?> attribute, Class<?> valueType) {
        if (!valueType.isAssignableFrom(attribute.valueType)) {
            throw new ClassCastException(attribute.getClass().getSimpleName() + " " + attribute.getName() + " holds "
                    + attribute.valueType.getSimpleName() + " values, not " + valueType.getSimpleName());
        }
    }

    protected void copyStateTo(AbstractAttribute<K, V> target) {
        target.setTags(getTags());
        target.values.putAll(values);
    }

    @Override
    public int compareTo(AbstractAttribute<?, ?> other) {
        return compareIdentity(other);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ", " + getDate() + ", " + unitType + ", " + values.size()
                + " values]";
    }
}
