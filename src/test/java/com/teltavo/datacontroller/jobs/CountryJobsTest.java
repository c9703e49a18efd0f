/*
 * Checks country and country-attribute storage through the admin controller. The first test saves
 * two countries and writes a numeric attribute on two dates and a text attribute on one. It
 * queries them by name, date range, tag, entity and view summary, replaces one date's values, and
 * checks refused saves and entity create and update. The second test saves, reads by either code,
 * updates, refuses and deletes countries. Attribute names share the test's prefix, and subSet
 * calls cut them out of database-wide name sets.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.*;
import static com.teltavo.model.UnitType.*;
import static com.teltavo.model.encryption.EncryptionType.*;
import static com.teltavo.test.TestDatabase.ADMIN;
import static com.teltavo.test.TestData.values;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.country.Country;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.view.CountryAttributeViewSummary;
import com.teltavo.test.TestDatabase;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CountryJobsTest {
    private static final LocalDate D1 = new LocalDate(2023, 1, 31);
    private static final LocalDate D2 = new LocalDate(2023, 2, 28);
    private static final LocalDate D3 = new LocalDate(2023, 3, 31);

    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveAndGetCountryAttributes() {
        String p = "country.caSave.";
        // Both codes act as keys, since getCountry finds a country by either one in the second
        // test; the last argument is read back by getGmtOffset.
        Country a = new Country("R1", "RRA", "caSave A", 0.0);
        Country b = new Country("R2", "RRB", "caSave B", 1.0);
        dc.saveCountrySet(Set.of(a, b));
        Tag tag = new Tag(p + "tag", "t");
        CountryAttribute<Double> gdp1 = num(p + "gdp", D1, Map.of(a, 1.5, b, 2.5), Set.of(tag));
        // gdp2 covers only country a, so its full read on D2 returns a single value.
        CountryAttribute<Double> gdp2 = num(p + "gdp", D2, Map.of(a, 3.5), Set.of(tag));
        // No tags here, so capital appears in no tag query and its entity carries null tags.
        CountryAttribute<String> cap = CountryAttribute.getInstance(p + "capital", "cap", D1, TEXT,
                Map.of(a, "Alpha", b, "Beta"), null, String.class);
        dc.saveCountryAttributes(Set.of(gdp1, cap));
        dc.saveCountryAttribute(gdp2);

        assertEquals(Map.of(a, 1.5, b, 2.5), values(dc.getCountryAttribute(p + "gdp", D1)));
        assertEquals(Map.of(a, "Alpha", b, "Beta"), values(dc.getCountryAttribute(p + "capital", D1)));
        // The description is "gdp" because the num helper passes that description for every name.
        assertEquals("gdp", dc.getCountryAttribute(p + "gdp", D1).getDescription());
        // A date with no saved values gives null rather than an empty attribute.
        assertNull(dc.getCountryAttribute(p + "gdp", D3));
        assertEquals(Set.of(gdp1, gdp2), dc.getCountryAttributeHeaders(p + "gdp", null, null));
        assertEquals(Map.of(a, 3.5), values(dc.getCountryAttribute(dc.getCountryAttributeHeaders(p + "gdp", D2, null).first())));
        assertEquals(Set.of(gdp1, gdp2), dc.getCountryAttributes(p + "gdp", D1, D3));
        assertEquals(Set.of(D1, D2), dc.getCountryAttributeDates(p + "gdp", null, null));
        // D2 as the start keeps D2 and drops D1, so the start bound is inclusive.
        assertEquals(Set.of(D2), dc.getCountryAttributeDates(p + "gdp", D2, D3));
        assertEquals(Set.of(D1, D2), dc.getCountryAttributeDateRange(p + "gdp", null, D3));
        // The name set is sorted, and '~' sorts after letters, digits and '.', so subSet(p, p +
        // "~") keeps just the names beginning with this prefix.
        assertEquals(Set.of(p + "capital", p + "gdp"), dc.getCountryAttributeNames().subSet(p, p + "~"));
        assertEquals(Set.of(gdp1, gdp2), dc.getCountryAttributeHeadersForTag(tag, null, null));
        assertEquals(Set.of(p + "gdp"), dc.getCountryAttributeNamesForTag(tag));
        // capital exists only on D1, so starting at D2 leaves gdp alone.
        assertEquals(Set.of(p + "gdp"), dc.getActiveCountryAttributeNames(D2, null).subSet(p, p + "~"));
        assertEquals(Set.of(p + "gdp"), dc.getActiveCountryAttributeNamesForTag(tag, D1, D1));
        assertEquals(Set.of(tag), dc.getTagsForCountryAttributeName(p + "gdp"));
        AttributeEntity gdpEntity = new AttributeEntity(p + "gdp", "gdp", NUMBER, Set.of(tag), NONE);
        AttributeEntity capEntity = new AttributeEntity(p + "capital", "cap", TEXT, null, NONE);
        assertEquals(gdpEntity, dc.getCountryAttributeEntity(p + "gdp"));
        assertNull(dc.getCountryAttributeEntity(p + "none"));
        assertEquals(Set.of(gdpEntity), dc.getCountryAttributeEntities(tag, null));
        assertEquals(Set.of(capEntity), dc.getCountryAttributeEntities(null, Set.of(p + "capital")));
        // The test uses containsAll rather than equality because the summaries cover every
        // attribute in the shared database; both are expected with ADMIN as owner, no group and
        // writable.
        assertTrue(dc.getCountryAttributeViewSummaries().containsAll(Set.of(
                new CountryAttributeViewSummary(p + "gdp", ADMIN, null, Set.of(tag), true),
                new CountryAttributeViewSummary(p + "capital", ADMIN, null, null, true))));

        // updateCountryAttributes replaces the values of the date.
        dc.updateCountryAttributes(Set.of(num(p + "gdp", D1, Map.of(b, 9.0), Set.of(tag))));
        // The values are replaced, not merged: D1 held a=1.5 and b=2.5 before, and only b=9.0
        // remains.
        assertEquals(Map.of(b, 9.0), values(dc.getCountryAttribute(p + "gdp", D1)));

        // Only "country." names and stored countries are taken.
        assertThrows(IllegalArgumentException.class, () -> dc.saveCountryAttribute(num("caSave.x", D1, Map.of(a, 1.0), null)));
        // A country never saved makes the whole save fail, and the next check shows no entity for
        // the name was left behind.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.saveCountryAttribute(
                num(p + "x", D1, Map.of(new Country("R9", "RRZ", "caSave none", 0.0), 1.0), null)));
        assertNull(dc.getCountryAttributeEntity(p + "x"));

        AttributeEntity e = new AttributeEntity(p + "e", "first", NUMBER, null, NONE);
        dc.createCountryAttributeEntity(e);
        assertEquals(e, dc.getCountryAttributeEntity(p + "e"));
        e = new AttributeEntity(p + "e", "changed", NUMBER, Set.of(tag), NONE);
        // The update replaces the description and adds the tag on the existing name; an unknown
        // name is refused below.
        dc.updateCountryAttributeEntity(e);
        assertEquals(e, dc.getCountryAttributeEntity(p + "e"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateCountryAttributeEntity(
                new AttributeEntity(p + "none", "x", NUMBER, null, NONE)));
    }

    /**
     * Builds a NUMBER attribute of Double values whose description is fixed to "gdp", whatever the
     * name.
     */
    private static CountryAttribute<Double> num(String name, LocalDate date, Map<Country, Double> values, Set<Tag> tags) {
        return CountryAttribute.getInstance(name, "gdp", date, NUMBER, values, tags, Double.class);
    }

    @Test
    void saveGetAndDeleteCountries() {
        Country a = new Country("Q1", "QQA", "coSave A", 1.0);
        Country b = new Country("Q2", "QQB", "coSave B", -5.5);
        // c has a null GMT offset, which the set save accepts.
        Country c = new Country("Q3", "QQC", "coSave C", null);
        Country d = new Country("Q4", "QQD", "coSave D", 0.0);
        dc.saveCountrySet(Set.of(a, b, c));
        dc.saveCountry(d);

        Country got = dc.getCountry("Q2");
        assertEquals(b, got);
        assertEquals("coSave B", got.getDescription());
        assertEquals(-5.5, got.getGmtOffset());
        assertEquals(b, dc.getCountry("QQB"));
        // An unknown code returns null instead of throwing.
        assertNull(dc.getCountry("Q9"));
        assertEquals(Set.of(a, c), dc.getCountrySet(Set.of("QQA", "QQC")));
        // containsAll is used because the set holds every stored country, including those of other
        // tests.
        assertTrue(dc.getCountrySet().containsAll(Set.of(a, b, c, d)));

        // Saving again updates the description and offset.
        dc.saveCountry(new Country("Q1", "QQA", "coSave A2", 2.0));
        assertEquals("coSave A2", dc.getCountry("Q1").getDescription());
        assertEquals(2.0, dc.getCountry("QQA").getGmtOffset());
        // Another country with a taken description is refused.
        assertThrows(IllegalArgumentException.class, () -> dc.saveCountry(new Country("Q5", "QQE", "coSave B", 0.0)));
        // The refused save left no country under Q5.
        assertNull(dc.getCountry("Q5"));

        dc.deleteCountry("Q4");
        dc.deleteCountrySet(Set.of("Q1", "Q3"));
        assertNull(dc.getCountry("Q1"));
        assertNull(dc.getCountry("QQD"));
        // Codes with no stored country are left out of the result instead of causing an error.
        assertEquals(Set.of(b), dc.getCountrySet(Set.of("QQA", "QQB", "QQC", "QQD")));
        // Deleting an unknown code deletes nothing of the set.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteCountrySet(Set.of("Q2", "Q9")));
        // Q2 survives, so the failing set delete removed none of its members.
        assertEquals(b, dc.getCountry("Q2"));
    }
}
