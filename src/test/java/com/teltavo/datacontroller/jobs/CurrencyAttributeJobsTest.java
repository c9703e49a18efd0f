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
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.CurrencyAttributeViewSummary;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CurrencyAttributeJobsTest {
    private static final LocalDate D1 = new LocalDate(2023, 4, 28);
    private static final LocalDate D2 = new LocalDate(2023, 5, 31);
    private static final LocalDate D3 = new LocalDate(2023, 6, 30);

    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveAndGetCurrencyAttributes() {
        String p = "cyaSave.";
        Currency usd = CurrencyFactory.getCurrency("USD", null);
        Currency eur = CurrencyFactory.getCurrency("EUR", null);
        Tag tag = new Tag(p + "tag", "t");
        CurrencyAttribute fx1 = new CurrencyAttribute(p + "fx", "rates", D1, ImmutableMap.of(usd, 1.0, eur, 1.1), ImmutableSet.of(tag));
        CurrencyAttribute fx2 = new CurrencyAttribute(p + "fx", "rates", D2, ImmutableMap.of(eur, 1.2), ImmutableSet.of(tag));
        CurrencyAttribute rate = new CurrencyAttribute(p + "rate", "r", D2, ImmutableMap.of(usd, 0.05), null);
        dc.saveCurrencyAttributes(ImmutableSet.of(fx1, rate));
        dc.saveCurrencyAttribute(fx2);

        CurrencyAttribute got = dc.getCurrencyAttribute(p + "fx", D1);
        assertEquals(ImmutableMap.of(usd, 1.0, eur, 1.1), ImmutableMap.copyOf(got.entrySet()));
        assertEquals("rates", got.getDescription());
        assertNull(dc.getCurrencyAttribute(p + "fx", D3));
        assertEquals(ImmutableSet.of(fx1, fx2), dc.getCurrencyAttributeHeaders(p + "fx", null, null));
        assertEquals(ImmutableMap.of(eur, 1.2), ImmutableMap.copyOf(dc.getCurrencyAttribute(
                dc.getCurrencyAttributeHeaders(p + "fx", D2, null).first()).entrySet()));
        assertEquals(ImmutableSet.of(fx1, fx2), dc.getCurrencyAttributes(p + "fx", D1, D3));
        assertEquals(ImmutableSet.of(D2), dc.getCurrencyAttributeDates(p + "fx", D2, null));
        assertEquals(ImmutableSet.of(D1, D2), dc.getCurrencyAttributeDateRange(p + "fx", null, null));
        assertEquals(ImmutableSet.of(p + "fx", p + "rate"), dc.getCurrencyAttributeNames().subSet(p, p + "~"));
        assertEquals(ImmutableSet.of(fx1, fx2), dc.getCurrencyAttributeHeadersForTag(tag, null, null));
        assertEquals(ImmutableSet.of(p + "fx"), dc.getCurrencyAttributeNamesForTag(tag));
        assertEquals(ImmutableSet.of(p + "fx", p + "rate"), dc.getActiveCurrencyAttributeNames(D2, null).subSet(p, p + "~"));
        assertEquals(ImmutableSet.of(p + "fx"), dc.getActiveCurrencyAttributeNamesForTag(tag, D1, D1));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForCurrencyAttributeName(p + "fx"));
        assertEquals(ImmutableMap.of(D1, 1.1, D2, 1.2), dc.getCurrencyAttributeTimeSeriesData(p + "fx", "EUR", null, null));

        AttributeEntity fxEntity = new AttributeEntity(p + "fx", "rates", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        AttributeEntity rateEntity = new AttributeEntity(p + "rate", "r", UnitType.NUMBER, null, EncryptionType.NONE);
        assertEquals(fxEntity, dc.getCurrencyAttributeEntity(p + "fx"));
        assertNull(dc.getCurrencyAttributeEntity(p + "none"));
        assertEquals(ImmutableSet.of(fxEntity), dc.getCurrencyAttributeEntities(tag));
        assertEquals(ImmutableSet.of(rateEntity), dc.getCurrencyAttributeEntities(ImmutableSet.of(p + "rate", p + "none")));
        assertEquals(ImmutableSet.of(fxEntity), dc.getCurrencyAttributeEntities(tag, ImmutableSet.of(p + "rate", p + "fx")));
        assertTrue(dc.getCurrencyAttributeEntities().containsAll(ImmutableSet.of(fxEntity, rateEntity)));
        assertTrue(dc.getCurrencyAttributeViewSummaries().containsAll(ImmutableSet.of(
                new CurrencyAttributeViewSummary(p + "fx", TestDatabase.ADMIN, null, ImmutableSet.of(tag), true),
                new CurrencyAttributeViewSummary(p + "rate", TestDatabase.ADMIN, null, null, true))));

        AttributeEntity created = new AttributeEntity(p + "new", "n", UnitType.NUMBER, null, EncryptionType.NONE);
        dc.createCurrencyAttributeEntity(created);
        assertEquals(created, dc.getCurrencyAttributeEntity(p + "new"));
        AttributeEntity updated = new AttributeEntity(p + "new", "n2", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        dc.updateCurrencyAttributeEntity(updated);
        assertEquals(updated, dc.getCurrencyAttributeEntity(p + "new"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateCurrencyAttributeEntity(
                new AttributeEntity(p + "none", "x", UnitType.NUMBER, null, EncryptionType.NONE)));
    }
}
