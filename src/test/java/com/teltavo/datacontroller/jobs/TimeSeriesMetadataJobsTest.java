/*
 * Checks that time series metadata about attributes is stored under a series name and an attribute
 * name, read back by both, merged date by date on a later save, and deleted by attribute. Two
 * double attributes are saved first because a series about an attribute that is not stored is
 * refused. Each series carries values at the same two month-end dates so reads can be checked
 * value by value.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.*;
import static com.teltavo.model.UnitType.*;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.test.TestDatabase;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TimeSeriesMetadataJobsTest {
    private static final LocalDate D1 = new LocalDate(2023, 10, 31);
    private static final LocalDate D2 = new LocalDate(2023, 11, 30);

    private final IDataController dc = TestDatabase.admin();

    /**
     * Builds a series with a description derived from the attribute name and one value at each of
     * D1 and D2; null values are allowed and used below as a template for comparison.
     */
    private static AttributeTimeSeriesMetadata<Object> series(String name, String attribute, UnitType unit, Object v1, Object v2) {
        AttributeTimeSeriesMetadata<Object> s = new AttributeTimeSeriesMetadata<>(name, "about " + attribute, attribute, unit);
        s.put(D1, v1);
        s.put(D2, v2);
        return s;
    }

    @Test
    void saveGetAndDeleteMetadata() {
        String p = "tsmSave.";
        // Each attribute holds a single asset value of 1.0, only so that the attribute exists for
        // the metadata to refer to.
        for (String n : new String[] { "x", "y" }) {
            dc.saveAttribute(Attribute.getDoubleInstance(p + n, "d", D1, NUMBER,
                    Map.of(AssetFactory.getSimpleAsset(p + "A"), 1.0), null));
        }
        dc.saveAttributeTimeSeriesMetadata(series(p + "beta", p + "x", NUMBER, 1.5, 2.5));
        dc.saveAttributeTimeSeriesMetadata(series(p + "note", p + "x", TEXT, "a", "b"));
        // The same series name under another attribute is kept apart from the first one.
        dc.saveAttributeTimeSeriesMetadata(series(p + "beta", p + "y", NUMBER, 7.0, 8.0));

        AttributeTimeSeriesMetadata<?> got = dc.getAttributeTimeSeriesMetadata(p + "beta", p + "x");
        // The test expects a series built with null values to equal the stored one, so the values
        // are checked one by one after it.
        assertEquals(series(p + "beta", p + "x", NUMBER, null, null), got);
        assertEquals(NUMBER, got.getUnitType());
        assertEquals(Set.of(D1, D2), got.getDates());
        assertEquals(1.5, got.getValue(D1));
        assertEquals(2.5, got.getValue(D2));
        assertEquals(8.0, dc.getAttributeTimeSeriesMetadata(p + "beta", p + "y").getValue(D2));
        assertNull(dc.getAttributeTimeSeriesMetadata(p + "none", p + "x"));
        assertNull(dc.getAttributeTimeSeriesMetadata(p + "beta", p + "none"));
        // Only numeric series read back; a series keeps its unit; it must be about a stored attribute.
        assertThrows(DataException.class, () -> dc.getAttributeTimeSeriesMetadata(p + "note", p + "x"));
        assertThrows(DataException.class, () -> dc.saveAttributeTimeSeriesMetadata(series(p + "beta", p + "x", TEXT, "a", "b")));
        assertThrows(DataException.class, () -> dc.saveAttributeTimeSeriesMetadata(series(p + "beta", p + "none", NUMBER, 1.0, 2.0)));

        // Saving again replaces the values of its dates only.
        AttributeTimeSeriesMetadata<Object> update = new AttributeTimeSeriesMetadata<>(p + "beta", "about", p + "x", NUMBER);
        update.put(D2, 9.5);
        dc.saveAttributeTimeSeriesMetadata(update);
        got = dc.getAttributeTimeSeriesMetadata(p + "beta", p + "x");
        assertEquals(1.5, got.getValue(D1));
        assertEquals(9.5, got.getValue(D2));

        // Deleting by attribute removes every series about it, and only about it.
        dc.deleteAttributeTimeSeriesMetadata(p + "x");
        assertNull(dc.getAttributeTimeSeriesMetadata(p + "beta", p + "x"));
        assertNull(dc.getAttributeTimeSeriesMetadata(p + "note", p + "x"));
        // The series about y survives the delete with its values at D1 intact.
        assertEquals(7.0, dc.getAttributeTimeSeriesMetadata(p + "beta", p + "y").getValue(D1));
    }
}
