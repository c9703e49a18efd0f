/*
 * Checks currency and currency-attribute storage through the admin controller. The first test
 * saves a rate attribute for USD and EUR on two dates, plus a one-date attribute. It queries them
 * by name, date, tag and single currency, then creates and updates entities. The second test
 * saves, reads and deletes currencies whose codes the JVM does not know, alongside one known ISO
 * code.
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
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.view.CurrencyAttributeViewSummary;
import com.teltavo.test.TestDatabase;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CurrencyJobsTest {
    private static final LocalDate D1 = new LocalDate(2023, 4, 28);
    private static final LocalDate D2 = new LocalDate(2023, 5, 31);
    private static final LocalDate D3 = new LocalDate(2023, 6, 30);

    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveAndGetCurrencyAttributes() {
        String p = "cyaSave.";
        // Neither currency is saved before the attribute save, yet the test expects the values
        // back keyed by these objects.
        Currency usd = CurrencyFactory.getCurrency("USD", null);
        Currency eur = CurrencyFactory.getCurrency("EUR", null);
        Tag tag = new Tag(p + "tag", "t");
        // No unit type is passed here, yet the entity read back below reports NUMBER.
        CurrencyAttribute fx1 = new CurrencyAttribute(p + "fx", "rates", D1, Map.of(usd, 1.0, eur, 1.1), Set.of(tag));
        CurrencyAttribute fx2 = new CurrencyAttribute(p + "fx", "rates", D2, Map.of(eur, 1.2), Set.of(tag));
        // rate exists only on D2 and has no tags, so it drops out of every tag query.
        CurrencyAttribute rate = new CurrencyAttribute(p + "rate", "r", D2, Map.of(usd, 0.05), null);
        dc.saveCurrencyAttributes(Set.of(fx1, rate));
        dc.saveCurrencyAttribute(fx2);

        CurrencyAttribute got = dc.getCurrencyAttribute(p + "fx", D1);
        assertEquals(Map.of(usd, 1.0, eur, 1.1), values(got));
        assertEquals("rates", got.getDescription());
        assertNull(dc.getCurrencyAttribute(p + "fx", D3));
        assertEquals(Set.of(fx1, fx2), dc.getCurrencyAttributeHeaders(p + "fx", null, null));
        // Starting at D2 leaves fx2 as the first header; its full read then holds only EUR, the
        // one currency it was given.
        assertEquals(Map.of(eur, 1.2), values(dc.getCurrencyAttribute(dc.getCurrencyAttributeHeaders(p + "fx", D2, null).first())));
        assertEquals(Set.of(fx1, fx2), dc.getCurrencyAttributes(p + "fx", D1, D3));
        assertEquals(Set.of(D2), dc.getCurrencyAttributeDates(p + "fx", D2, null));
        assertEquals(Set.of(D1, D2), dc.getCurrencyAttributeDateRange(p + "fx", null, null));
        assertEquals(Set.of(p + "fx", p + "rate"), dc.getCurrencyAttributeNames().subSet(p, p + "~"));
        assertEquals(Set.of(fx1, fx2), dc.getCurrencyAttributeHeadersForTag(tag, null, null));
        assertEquals(Set.of(p + "fx"), dc.getCurrencyAttributeNamesForTag(tag));
        // Both names are active from D2 because each has values on D2; from D1 to D1, below, only
        // fx has values.
        assertEquals(Set.of(p + "fx", p + "rate"), dc.getActiveCurrencyAttributeNames(D2, null).subSet(p, p + "~"));
        assertEquals(Set.of(p + "fx"), dc.getActiveCurrencyAttributeNamesForTag(tag, D1, D1));
        assertEquals(Set.of(tag), dc.getTagsForCurrencyAttributeName(p + "fx"));
        // Returns one currency's values by date: EUR had 1.1 on D1 and 1.2 on D2. USD would give
        // only D1, since it has no value on D2.
        assertEquals(Map.of(D1, 1.1, D2, 1.2), dc.getCurrencyAttributeTimeSeriesData(p + "fx", "EUR", null, null));

        AttributeEntity fxEntity = new AttributeEntity(p + "fx", "rates", NUMBER, Set.of(tag), NONE),
                rateEntity = new AttributeEntity(p + "rate", "r", NUMBER, null, NONE);
        assertEquals(fxEntity, dc.getCurrencyAttributeEntity(p + "fx"));
        assertNull(dc.getCurrencyAttributeEntity(p + "none"));
        assertEquals(Set.of(fxEntity), dc.getCurrencyAttributeEntities(tag));
        // Names with no entity, such as p + "none", are ignored instead of failing.
        assertEquals(Set.of(rateEntity), dc.getCurrencyAttributeEntities(Set.of(p + "rate", p + "none")));
        // Tag and names together act as an intersection: rate is named but untagged, so only fx is
        // returned.
        assertEquals(Set.of(fxEntity), dc.getCurrencyAttributeEntities(tag, Set.of(p + "rate", p + "fx")));
        assertTrue(dc.getCurrencyAttributeEntities().containsAll(Set.of(fxEntity, rateEntity)));
        // containsAll is used because the summaries cover every currency attribute in the
        // database.
        assertTrue(dc.getCurrencyAttributeViewSummaries().containsAll(Set.of(new CurrencyAttributeViewSummary(p + "fx", ADMIN, null, Set.of(tag), true),
                new CurrencyAttributeViewSummary(p + "rate", ADMIN, null, null, true))));

        AttributeEntity e = new AttributeEntity(p + "new", "n", NUMBER, null, NONE);
        dc.createCurrencyAttributeEntity(e);
        assertEquals(e, dc.getCurrencyAttributeEntity(p + "new"));
        e = new AttributeEntity(p + "new", "n2", NUMBER, Set.of(tag), NONE);
        dc.updateCurrencyAttributeEntity(e);
        assertEquals(e, dc.getCurrencyAttributeEntity(p + "new"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateCurrencyAttributeEntity(new AttributeEntity(p + "none", "x", NUMBER, null, NONE)));
    }

    @Test
    void saveGetAndDeleteCurrencies() {
        // Codes the JVM does not know, so they are read from the database.
        Currency a = new Currency("cuSave.A", "Currency A");
        Currency b = new Currency("cuSave.B", "Currency B");
        Currency c = new Currency("cuSave.C", "Currency C");
        dc.saveCurrencySet(Set.of(a, b));
        dc.saveCurrency(c);

        assertEquals("Currency B", dc.getCurrency("cuSave.B").getDescription());
        assertTrue(dc.getCurrencySet().containsAll(Set.of(a, b, c)));
        assertNull(dc.getCurrency("cuSave.none"));
        // A known ISO code comes from the JVM's list, stored or not.
        assertEquals("USD", dc.getCurrency("USD").getID());

        // Saving again changes nothing.
        dc.saveCurrency(new Currency("cuSave.A", "other"));
        // Unlike saveCountry, a repeated save leaves the first description in place.
        assertEquals("Currency A", dc.getCurrency("cuSave.A").getDescription());

        dc.deleteCurrency("cuSave.B");
        assertNull(dc.getCurrency("cuSave.B"));
        assertFalse(dc.getCurrencySet().contains(b));
        // A second delete of the same code fails as not found, and a null code fails with
        // NullPointerException.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteCurrency("cuSave.B"));
        assertThrows(NullPointerException.class, () -> dc.getCurrency(null));
    }
}
