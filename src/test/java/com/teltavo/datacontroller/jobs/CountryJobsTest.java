package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.country.Country;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

class CountryJobsTest {
    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveGetAndDeleteCountries() {
        Country a = new Country("Q1", "QQA", "coSave A", 1.0);
        Country b = new Country("Q2", "QQB", "coSave B", -5.5);
        Country c = new Country("Q3", "QQC", "coSave C", null);
        Country d = new Country("Q4", "QQD", "coSave D", 0.0);
        dc.saveCountrySet(ImmutableSet.of(a, b, c));
        dc.saveCountry(d);

        Country got = dc.getCountry("Q2");
        assertEquals(b, got);
        assertEquals("coSave B", got.getDescription());
        assertEquals(-5.5, got.getGmtOffset());
        assertEquals(b, dc.getCountry("QQB"));
        assertNull(dc.getCountry("Q9"));
        assertEquals(ImmutableSet.of(a, c), dc.getCountrySet(ImmutableSet.of("QQA", "QQC")));
        assertTrue(dc.getCountrySet().containsAll(ImmutableSet.of(a, b, c, d)));

        // Saving again updates the description and offset.
        dc.saveCountry(new Country("Q1", "QQA", "coSave A2", 2.0));
        assertEquals("coSave A2", dc.getCountry("Q1").getDescription());
        assertEquals(2.0, dc.getCountry("QQA").getGmtOffset());
        // Another country with a taken description is refused.
        assertThrows(IllegalArgumentException.class, () -> dc.saveCountry(new Country("Q5", "QQE", "coSave B", 0.0)));
        assertNull(dc.getCountry("Q5"));

        dc.deleteCountry("Q4");
        dc.deleteCountrySet(ImmutableSet.of("Q1", "Q3"));
        assertNull(dc.getCountry("Q1"));
        assertNull(dc.getCountry("QQD"));
        assertEquals(ImmutableSet.of(b), dc.getCountrySet(ImmutableSet.of("QQA", "QQB", "QQC", "QQD")));
        // Deleting an unknown code deletes nothing of the set.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteCountrySet(ImmutableSet.of("Q2", "Q9")));
        assertEquals(b, dc.getCountry("Q2"));
    }
}
