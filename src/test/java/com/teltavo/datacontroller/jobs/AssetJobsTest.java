package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.AssetType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class AssetJobsTest {
    private static final LocalDate D1 = new LocalDate(2021, 3, 31);
    private static final LocalDate D2 = new LocalDate(2021, 4, 30);

    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveAndGetAssets() {
        String p = "asSave.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        CompositeAsset c = AssetFactory.getCompositeAsset(p + "C", "market.Composition of " + p + "C");
        FutureAsset f = AssetFactory.getFutureAsset(p + "F", p + "BM", p + "C", null);
        dc.saveAssetSet(ImmutableSet.of(a, b, c));
        dc.saveAsset(f);

        assertEquals(b, dc.getAsset(p + "B"));
        assertNull(dc.getAsset(p + "none"));
        CompositeAsset gotC = (CompositeAsset) dc.getAsset(p + "C");
        assertEquals(c.getCompositionAttributeName(), gotC.getCompositionAttributeName());
        FutureAsset gotF = (FutureAsset) dc.getAsset(p + "F");
        assertEquals(p + "BM", gotF.getBenchmarkContainingComposition());
        assertEquals(p + "C", gotF.getCompositeAssetContainingComposition());
        assertEquals(ImmutableSet.of(a, b, c, f), dc.getAssets(ImmutableSet.of(p + "A", p + "B", p + "C", p + "F", p + "none")));
        assertTrue(dc.getAssetSet().containsAll(ImmutableSet.of(a, b, c, f)));
        assertTrue(dc.getUnsortedAssetSet().containsAll(ImmutableSet.of(a, b, c, f)));
        assertTrue(dc.getAssetSet(AssetType.SIMPLE).containsAll(ImmutableSet.of(a, b)));
        assertFalse(dc.getAssetSet(AssetType.SIMPLE).contains(c));
        assertTrue(dc.getAssetSet(AssetType.COMPOSITE).contains(c));
        assertTrue(dc.getAssetSet(AssetType.FUTURE).contains(f));

        // A future with neither a benchmark nor a composite is refused.
        assertThrows(IllegalArgumentException.class,
                () -> dc.saveAsset(AssetFactory.getFutureAsset(p + "G", null, " ", null)));
        assertNull(dc.getAsset(p + "G"));
    }

    @Test
    void compositeAssets() {
        String p = "asComp.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        dc.saveAssetSet(ImmutableSet.of(a, b));
        String compName = "market.Composition of " + p + "B";
        dc.updateSimpleAssetsToCompositeAssets(ImmutableSet.of(AssetFactory.getCompositeAsset(p + "B", compName),
                AssetFactory.getCompositeAsset(p + "N", "market.Composition of " + p + "N")));
        assertTrue(dc.getAsset(p + "B") instanceof CompositeAsset);
        assertTrue(dc.getAsset(p + "N") instanceof CompositeAsset);
        assertTrue(dc.attributeExists(compName));

        Attribute<Double> comp = Attribute.getDoubleInstance(compName, "c", D1, UnitType.NUMBER, ImmutableMap.of(a, 0.25), null);
        dc.saveAttribute(comp);
        assertEquals(0.25, dc.getAttribute(compName, D1).get(a));
        // Deleting the composite removes its constituents attribute only.
        dc.deleteAsset(p + "B");
        assertFalse(dc.attributeExists(compName));
        assertTrue(dc.getAsset(p + "B") instanceof CompositeAsset);

        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteAsset(p + "A"));
        // Only simple assets become composites.
        assertThrows(DataException.class, () -> dc.updateSimpleAssetsToCompositeAssets(
                ImmutableSet.of(AssetFactory.getCompositeAsset(p + "N", "market.Composition of " + p + "N"))));
    }

    @Test
    void futureComposition() {
        String p = "asFut.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        CompositeAsset c = AssetFactory.getCompositeAsset(p + "C", "market.Composition of " + p + "C");
        dc.saveAssetSet(ImmutableSet.of(a, b));
        dc.updateSimpleAssetsToCompositeAssets(ImmutableSet.of(c));
        FutureAsset withBm = AssetFactory.getFutureAsset(p + "F1", p + "BM", p + "C", null);
        FutureAsset compOnly = AssetFactory.getFutureAsset(p + "F2", null, p + "C", null);
        dc.saveAssetSet(ImmutableSet.of(withBm, compOnly));
        dc.saveAttribute(Attribute.getDoubleInstance("market." + p + "BM", "bm", D1, UnitType.NUMBER,
                ImmutableMap.of(a, 0.5, b, 0.5), null));
        dc.saveAttribute(Attribute.getDoubleInstance("market.Composition of " + p + "C", "c", D2, UnitType.NUMBER,
                ImmutableMap.of(a, 0.1, b, 0.9), null));

        Attribute<?> got = dc.getUnderlyingCompositionAttributeForFutureAsset(withBm, D1.plusDays(3), 5, null);
        assertEquals("market." + p + "BM", got.getName());
        assertEquals(0.5, got.get(b));
        got = dc.getUnderlyingCompositionAttributeForFutureAsset(compOnly, D2, 0, null);
        assertEquals(0.9, got.get(b));
        // Nothing within the look-back: recorded as skipped, or thrown without a map.
        Map<CompositeAsset, RuntimeException> skipped = new HashMap<>();
        assertNull(dc.getUnderlyingCompositionAttributeForFutureAsset(compOnly, D1, 2, skipped));
        assertTrue(skipped.containsKey(compOnly));
    }

    @Test
    void primarySymbolsAndLiveness() {
        String p = "asLive.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        Asset c = AssetFactory.getSimpleAsset(p + "C");
        dc.saveAssetSet(ImmutableSet.of(a, b, c));
        dc.saveAttribute(Attribute.getDoubleInstance("market." + p + "px", "px", D1, UnitType.NUMBER,
                ImmutableMap.of(a, 1.0, b, 2.0), null));
        dc.saveAttribute(Attribute.getDoubleInstance(p + "user", "u", D1, UnitType.NUMBER, ImmutableMap.of(c, 3.0), null));

        assertTrue(dc.getPrimarySymbolsForDate(D1).containsAll(ImmutableSet.of(p + "A", p + "B")));
        assertFalse(dc.getPrimarySymbolsForDate(D1).contains(p + "C"));
        assertTrue(dc.isMarketAssetLive(p + "A", D1));
        assertFalse(dc.isMarketAssetLive(p + "C", D1));
        assertFalse(dc.isMarketAssetLive(p + "A", D2));
        assertEquals(ImmutableSet.of(p + "A", p + "B"), dc.areMarketAssetLive(ImmutableSet.of(p + "A", p + "B", p + "C", p + "none"), D1));
        assertTrue(dc.getAssetSet(D1, D1).containsAll(ImmutableSet.of(a, b)));
        assertFalse(dc.getAssetSet(D1, D1).contains(c));

        dc.savePrimarySymbolInfo("Ticker", "Exchange ticker");
        dc.savePrimarySymbolInfo("RIC", "Reuters code");
        assertEquals("RIC", dc.getPrimarySymbolName());
        assertEquals("Reuters code", dc.getPrimarySymbolDesc());
        assertThrows(NullPointerException.class, () -> dc.savePrimarySymbolInfo("x", null));
    }

    @Test
    void lastKnownIdentifiers() {
        String p = "asLki.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        dc.saveAssetSet(ImmutableSet.of(a, b));
        Tag id = Tag.ASSET_IDENTIFIER;
        dc.saveAttribute(Attribute.getStringInstance(p + "isin", "i", D1, UnitType.TEXT,
                ImmutableMap.of(a, "ISIN-A1", b, "ISIN-B1"), ImmutableSet.of(id)));
        dc.saveAttribute(Attribute.getStringInstance(p + "isin", "i", D2, UnitType.TEXT,
                ImmutableMap.of(a, "ISIN-A2"), ImmutableSet.of(id)));
        dc.saveAttribute(Attribute.getStringInstance(p + "sedol", "s", D1, UnitType.TEXT,
                ImmutableMap.of(b, "SEDOL-B1"), ImmutableSet.of(id)));

        Map<String, Attribute<?>> got = new HashMap<>();
        for (Attribute<?> at : dc.getLastKnownIdentifiers(ImmutableSet.of(p + "isin", p + "sedol"))) {
            got.put(at.getName(), at);
        }
        // The latest value up to each asset's last identifier date.
        assertEquals("ISIN-A2", got.get(p + "isin").get(a));
        assertEquals("ISIN-B1", got.get(p + "isin").get(b));
        assertEquals("SEDOL-B1", got.get(p + "sedol").get(b));
        assertNull(got.get(p + "sedol").get(a));
    }
}
