package com.teltavo.model.attribute;

import com.teltavo.model.UnitType;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The values of one attribute for one asset over a range of dates, in the order given. A currency
 * value is held as a two-element list of value and currency.
 */
public class TimeSeries implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UnitType unitType;
    private final Map<LocalDate, Object> values;

    public TimeSeries(UnitType unitType, Map<LocalDate, Object> values) {
        this.unitType = unitType;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public UnitType getUnitType() {
        return unitType;
    }

    /**
     * Read-only, in the order given to the constructor.
     */
    public Map<LocalDate, Object> getValues() {
        return values;
    }

    public Object get(LocalDate date) {
        return values.get(date);
    }

    @Override
    public String toString() {
        return "TimeSeries[" + unitType + ", " + values + "]";
    }
}
