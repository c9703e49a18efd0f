package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.country.Country;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.CountryAttributeViewSummary;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CountryAttributeJobsTest {
    private static final LocalDate D1 = new LocalDate(2023, 1, 31);
    private static final LocalDate D2 = new LocalDate(2023, 2, 28);
    private static final LocalDate D3 = new LocalDate(2023, 3, 31);

    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveAndGetCountryAttributes() {
        String p = "country.caSave.";
        Country a = new Country("R1", "RRA", "caSave A", 0.0);
        Country b = new Country("R2", "RRB", "caSave B", 1.0);
        dc.saveCountrySet(ImmutableSet.of(a, b));
        Tag tag = new Tag(p + "tag", "t");
        CountryAttribute<Double> gdp1 = CountryAttribute.getInstance(p + "gdp", "gdp", D1, UnitType.NUMBER,
                ImmutableMap.of(a, 1.5, b, 2.5), ImmutableSet.of(tag), Double.class);
        CountryAttribute<Double> gdp2 = CountryAttribute.getInstance(p + "gdp", "gdp", D2, UnitType.NUMBER,
                ImmutableMap.of(a, 3.5), ImmutableSet.of(tag), Double.class);
        CountryAttribute<String> cap = CountryAttribute.getInstance(p + "capital", "cap", D1, UnitType.TEXT,
                ImmutableMap.of(a, "Alpha", b, "Beta"), null, String.class);
        dc.saveCountryAttributes(ImmutableSet.of(gdp1, cap));
        dc.saveCountryAttribute(gdp2);

        assertEquals(ImmutableMap.of(a, 1.5, b, 2.5), values(dc.getCountryAttribute(p + "gdp", D1)));
        assertEquals(ImmutableMap.of(a, "Alpha", b, "Beta"), values(dc.getCountryAttribute(p + "capital", D1)));
        assertEquals("gdp", dc.getCountryAttribute(p + "gdp", D1).getDescription());
        assertNull(dc.getCountryAttribute(p + "gdp", D3));
        assertEquals(ImmutableSet.of(gdp1, gdp2), dc.getCountryAttributeHeaders(p + "gdp", null, null));
        assertEquals(ImmutableMap.of(a, 3.5), values(dc.getCountryAttribute(dc.getCountryAttributeHeaders(p + "gdp", D2, null).first())));
        Set<CountryAttribute<?>> range = dc.getCountryAttributes(p + "gdp", D1, D3);
        assertEquals(ImmutableSet.of(gdp1, gdp2), range);
        assertEquals(ImmutableSet.of(D1, D2), dc.getCountryAttributeDates(p + "gdp", null, null));
        assertEquals(ImmutableSet.of(D2), dc.getCountryAttributeDates(p + "gdp", D2, D3));
        assertEquals(ImmutableSet.of(D1, D2), dc.getCountryAttributeDateRange(p + "gdp", null, D3));
        assertEquals(ImmutableSet.of(p + "capital", p + "gdp"), dc.getCountryAttributeNames().subSet(p, p + "~"));
        assertEquals(ImmutableSet.of(gdp1, gdp2), dc.getCountryAttributeHeadersForTag(tag, null, null));
        assertEquals(ImmutableSet.of(p + "gdp"), dc.getCountryAttributeNamesForTag(tag));
        assertEquals(ImmutableSet.of(p + "gdp"), dc.getActiveCountryAttributeNames(D2, null).subSet(p, p + "~"));
        assertEquals(ImmutableSet.of(p + "gdp"), dc.getActiveCountryAttributeNamesForTag(tag, D1, D1));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForCountryAttributeName(p + "gdp"));
        AttributeEntity gdpEntity = new AttributeEntity(p + "gdp", "gdp", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        AttributeEntity capEntity = new AttributeEntity(p + "capital", "cap", UnitType.TEXT, null, EncryptionType.NONE);
        assertEquals(gdpEntity, dc.getCountryAttributeEntity(p + "gdp"));
        assertNull(dc.getCountryAttributeEntity(p + "none"));
        assertEquals(ImmutableSet.of(gdpEntity), dc.getCountryAttributeEntities(tag, null));
        assertEquals(ImmutableSet.of(capEntity), dc.getCountryAttributeEntities(null, ImmutableSet.of(p + "capital")));
        assertTrue(dc.getCountryAttributeViewSummaries().containsAll(ImmutableSet.of(
                new CountryAttributeViewSummary(p + "gdp", TestDatabase.ADMIN, null, ImmutableSet.of(tag), true),
                new CountryAttributeViewSummary(p + "capital", TestDatabase.ADMIN, null, null, true))));

        // updateCountryAttributes replaces the values of the date.
        dc.updateCountryAttributes(ImmutableSet.of(CountryAttribute.getInstance(p + "gdp", "gdp", D1, UnitType.NUMBER,
                ImmutableMap.of(b, 9.0), ImmutableSet.of(tag), Double.class)));
        assertEquals(ImmutableMap.of(b, 9.0), values(dc.getCountryAttribute(p + "gdp", D1)));

        // Only "country." names and stored countries are taken.
        assertThrows(IllegalArgumentException.class, () -> dc.saveCountryAttribute(CountryAttribute.getInstance("caSave.x", "x", D1,
                UnitType.NUMBER, ImmutableMap.of(a, 1.0), null, Double.class)));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.saveCountryAttribute(CountryAttribute.getInstance(p + "x", "x", D1,
                UnitType.NUMBER, ImmutableMap.of(new Country("R9", "RRZ", "caSave none", 0.0), 1.0), null, Double.class)));
        assertNull(dc.getCountryAttributeEntity(p + "x"));
    }

    @Test
    void countryAttributeEntities() {
        String p = "country.caEnt.";
        Tag tag = new Tag(p + "tag", "t");
        AttributeEntity e = new AttributeEntity(p + "e", "first", UnitType.NUMBER, null, EncryptionType.NONE);
        dc.createCountryAttributeEntity(e);
        dc.createCountryAttributeEntity(new AttributeEntity(p + "f", "second", UnitType.TEXT, ImmutableSet.of(tag), EncryptionType.NONE));
        assertEquals(e, dc.getCountryAttributeEntity(p + "e"));
        AttributeEntity changed = new AttributeEntity(p + "e", "changed", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        dc.updateCountryAttributeEntity(changed);
        assertEquals(changed, dc.getCountryAttributeEntity(p + "e"));
        assertEquals(ImmutableSet.of(p + "e", p + "f"), dc.getCountryAttributeNamesForTag(tag));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateCountryAttributeEntity(
                new AttributeEntity(p + "none", "x", UnitType.NUMBER, null, EncryptionType.NONE)));
    }

    private static Map<Country, Object> values(CountryAttribute<?> attribute) {
        return ImmutableMap.copyOf(attribute.entrySet());
    }
}
