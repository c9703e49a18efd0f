package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.model.view.FactorAttributeViewSummary;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/** Factor attributes: values by factor name, kept with a factor risk model. */
class AttributeFactorJobsTest {
    private static final LocalDate D1 = new LocalDate(2023, 7, 31);
    private static final LocalDate D2 = new LocalDate(2023, 8, 31);
    private static final LocalDate D3 = new LocalDate(2023, 9, 29);

    private final IDataController dc = TestDatabase.admin();

    /** Saves a one-date model named m with factors m.f1 and m.f2. */
    private void model(String m) {
        Asset a = AssetFactory.getSimpleAsset(m + ".A");
        Asset b = AssetFactory.getSimpleAsset(m + ".B");
        Attribute<Double> sr = Attribute.getDoubleInstance(m + ".sprisk", "s", D1, UnitType.NUMBER, ImmutableMap.of(a, 1.0, b, 2.0),
                ImmutableSet.of(Tag.SPECIFIC_RISK));
        Attribute<Double> f1 = Attribute.getDoubleInstance(m + ".f1", "e", D1, UnitType.NUMBER, ImmutableMap.of(a, 0.1, b, 0.2),
                ImmutableSet.of(Tag.EXPOSURE));
        Attribute<Double> f2 = Attribute.getDoubleInstance(m + ".f2", "e", D1, UnitType.NUMBER, ImmutableMap.of(a, 0.3, b, 0.4),
                ImmutableSet.of(Tag.EXPOSURE));
        dc.saveFactorRiskModel(new FactorRiskModel(m, "m", D1, sr, ImmutableList.of(f1, f2),
                new Array2DRowRealMatrix(new double[][] { { 1, 0 }, { 0, 1 } }), CurrencyFactory.getCurrency("USD", null), null,
                ModelType.CUSTOM), EncryptionType.NONE);
    }

    @Test
    void saveAndGetFactorAttributes() {
        String m = "faSave";
        model(m);
        String n = m + ".ret";
        Tag tag = new Tag(m + ".tag", "t");
        FactorAttribute r1 = new FactorAttribute(n, "returns", D1, ImmutableMap.of(m + ".f1", 0.01, m + ".f2", -0.02), ImmutableSet.of(tag));
        FactorAttribute r2 = new FactorAttribute(n, "returns", D2, ImmutableMap.of(m + ".f1", 0.03), ImmutableSet.of(tag));
        FactorAttribute vol = new FactorAttribute(m + ".vol", "v", D1, ImmutableMap.of(m + ".f2", 0.5), null);
        dc.saveFactorAttributes(ImmutableSet.of(r1, vol));
        dc.saveFactorAttribute(r2);

        FactorAttribute got = dc.getFactorAttribute(n, D1);
        assertEquals(ImmutableMap.of(m + ".f1", 0.01, m + ".f2", -0.02), ImmutableMap.copyOf(got.entrySet()));
        assertEquals("returns", got.getDescription());
        assertNull(dc.getFactorAttribute(n, D3));
        assertEquals(ImmutableSet.of(r1, r2), dc.getFactorAttributeHeaders(n, null, null));
        assertEquals(ImmutableMap.of(m + ".f1", 0.03), ImmutableMap.copyOf(dc.getFactorAttribute(
                dc.getFactorAttributeHeaders(n, D2, null).first()).entrySet()));
        assertEquals(ImmutableSet.of(r1, r2), dc.getFactorAttributes(n, D1, D3));
        assertEquals(ImmutableSet.of(D2), dc.getFactorAttributeDates(n, D2, null));
        assertEquals(ImmutableSet.of(D1, D2), dc.getFactorAttributeDateRange(n, null, null));
        assertEquals(ImmutableSet.of(n, m + ".vol"), dc.getFactorAttributeNames().subSet(m, m + "~"));
        assertEquals(ImmutableSet.of(r1, r2), dc.getFactorAttributeHeadersForTag(tag, null, null));
        assertEquals(ImmutableSet.of(n), dc.getFactorAttributeNamesForTag(tag));
        assertEquals(ImmutableSet.of(n), dc.getActiveFactorAttributeNames(D2, null).subSet(m, m + "~"));
        assertEquals(ImmutableSet.of(n), dc.getActiveFactorAttributeNamesForTag(tag, D1, D1));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForFactorAttributeName(n));
        assertEquals(ImmutableMap.of(D1, 0.01, D2, 0.03), dc.getFactorAttributeTimeSeriesData(n, m + ".f1", null, null));
        // The model keeps its own factors.
        assertEquals(ImmutableSet.of(m + ".f1", m + ".f2"), dc.getFactorNames(m, D1));

        AttributeEntity retEntity = new AttributeEntity(n, "returns", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        AttributeEntity volEntity = new AttributeEntity(m + ".vol", "v", UnitType.NUMBER, null, EncryptionType.NONE);
        assertEquals(retEntity, dc.getFactorAttributeEntity(n));
        assertNull(dc.getFactorAttributeEntity(m + ".none"));
        assertEquals(ImmutableSet.of(retEntity), dc.getFactorAttributeEntities(tag));
        assertEquals(ImmutableSet.of(volEntity), dc.getFactorAttributeEntities(ImmutableSet.of(m + ".vol", m + ".none")));
        assertEquals(ImmutableSet.of(retEntity), dc.getFactorAttributeEntities(tag, ImmutableSet.of(n, m + ".vol")));
        assertTrue(dc.getFactorAttributeEntities().containsAll(ImmutableSet.of(retEntity, volEntity)));
        assertTrue(dc.getFactorAttributeViewSummaries().containsAll(ImmutableSet.of(
                new FactorAttributeViewSummary(n, TestDatabase.ADMIN, null, ImmutableSet.of(tag), true),
                new FactorAttributeViewSummary(m + ".vol", TestDatabase.ADMIN, null, null, true))));

        AttributeEntity created = new AttributeEntity(m + ".new", "n", UnitType.NUMBER, null, EncryptionType.NONE);
        dc.createFactorAttributeEntity(created);
        assertEquals(created, dc.getFactorAttributeEntity(m + ".new"));
        AttributeEntity updated = new AttributeEntity(m + ".new", "n2", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        dc.updateFactorAttributeEntity(updated);
        assertEquals(updated, dc.getFactorAttributeEntity(m + ".new"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateFactorAttributeEntity(
                new AttributeEntity(m + ".none", "x", UnitType.NUMBER, null, EncryptionType.NONE)));
        // A factor attribute belongs to a model named by its prefix.
        assertThrows(DataException.class, () -> dc.saveFactorAttribute(new FactorAttribute("faNoModel.x", "x", D1, ImmutableMap.of("f", 1.0), null)));
    }

    @Test
    void deleteFactorAttributes() {
        String m = "faDel";
        model(m);
        String n = m + ".ret";
        dc.saveFactorAttributes(ImmutableSet.of(new FactorAttribute(n, "r", D1, ImmutableMap.of(m + ".f1", 0.1), null),
                new FactorAttribute(m + ".vol", "v", D1, ImmutableMap.of(m + ".f1", 0.2), null)));
        dc.saveFactorAttribute(new FactorAttribute(n, "r", D2, ImmutableMap.of(m + ".f2", 0.3), null));

        dc.deleteFactorAttribute(n, D1);
        assertEquals(ImmutableSet.of(D2), dc.getFactorAttributeDates(n, null, null));
        assertNull(dc.getFactorAttribute(n, D1));
        assertEquals(0.3, dc.getFactorAttribute(n, D2).get(m + ".f2"));
        // A date without values deletes nothing.
        dc.deleteFactorAttribute(n, D3);
        assertEquals(ImmutableSet.of(D2), dc.getFactorAttributeDates(n, null, null));
        // Deleting the last date, or the whole attribute, removes the attribute.
        dc.deleteFactorAttribute(n, D2);
        dc.deleteFactorAttribute(m + ".vol");
        assertNull(dc.getFactorAttributeEntity(n));
        assertNull(dc.getFactorAttributeEntity(m + ".vol"));
        assertTrue(dc.getFactorAttributeNames().subSet(m, m + "~").isEmpty());
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteFactorAttribute(m + ".none"));
    }
}
