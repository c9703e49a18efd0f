/*
 * Tests the asset jobs of IDataController as administrator on the shared test database. Covered
 * are saving and reading simple, composite and future assets, turning simple assets into
 * composites, and finding the composition data behind a future within a look-back. The tests also
 * cover which symbols count as live market assets on a date, the primary symbol name and
 * description, and last-known identifier values. dbl builds number-valued attributes, and
 * composite builds composites whose composition attribute is "market.Composition of " plus the
 * symbol. Each test prefixes its names.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.*;
import static com.teltavo.model.UnitType.*;
import static com.teltavo.model.asset.AssetFactory.*;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.AssetType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.test.TestDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class AssetJobsTest {
    private static final LocalDate D1 = new LocalDate(2021, 3, 31);
    private static final LocalDate D2 = new LocalDate(2021, 4, 30);

    private final IDataController dc = TestDatabase.admin();

    /**
     * Number units, description "d" and no tags.
     */
    private static Attribute<Double> dbl(String name, LocalDate date, Map<Asset, Double> values) {
        return Attribute.getDoubleInstance(name, "d", date, NUMBER, values, null);
    }

    /**
     * The composition attribute name is derived from the symbol; futureComposition saves data
     * under that same name.
     */
    private static CompositeAsset composite(String symbol) {
        return getCompositeAsset(symbol, "market.Composition of " + symbol);
    }

    @Test
    void saveAndGetAssets() {
        String p = "asSave.";
        Asset a = getSimpleAsset(p + "A"), b = getSimpleAsset(p + "B");
        CompositeAsset c = composite(p + "C");
        // The future names its benchmark BM and its composite C.
        FutureAsset f = getFutureAsset(p + "F", p + "BM", p + "C", null);
        dc.saveAssetSet(Set.of(a, b, c));
        dc.saveAsset(f);

        assertEquals(b, dc.getAsset(p + "B"));
        assertNull(dc.getAsset(p + "none"));
        assertEquals(c.getCompositionAttributeName(), ((CompositeAsset) dc.getAsset(p + "C")).getCompositionAttributeName());
        FutureAsset gotF = (FutureAsset) dc.getAsset(p + "F");
        assertEquals(p + "BM", gotF.getBenchmarkContainingComposition());
        assertEquals(p + "C", gotF.getCompositeAssetContainingComposition());
        // getAssets drops names with no asset, so five names give four assets.
        assertEquals(Set.of(a, b, c, f), dc.getAssets(Set.of(p + "A", p + "B", p + "C", p + "F", p + "none")));
        assertTrue(dc.getAssetSet().containsAll(Set.of(a, b, c, f)));
        assertTrue(dc.getUnsortedAssetSet().containsAll(Set.of(a, b, c, f)));
        // The type argument narrows the set to one kind, so the composite is missing from the
        // simple set.
        assertTrue(dc.getAssetSet(AssetType.SIMPLE).containsAll(Set.of(a, b)));
        assertFalse(dc.getAssetSet(AssetType.SIMPLE).contains(c));
        assertTrue(dc.getAssetSet(AssetType.COMPOSITE).contains(c));
        assertTrue(dc.getAssetSet(AssetType.FUTURE).contains(f));
        // A future needs a benchmark or a composite.
        assertThrows(IllegalArgumentException.class, () -> dc.saveAsset(getFutureAsset(p + "G", null, " ", null)));
        // The rejected future was not stored.
        assertNull(dc.getAsset(p + "G"));
    }

    @Test
    void compositeAssets() {
        String p = "asComp.";
        Asset a = getSimpleAsset(p + "A");
        dc.saveAssetSet(Set.of(a, getSimpleAsset(p + "B")));
        // The attribute name is taken before B becomes a composite, so it can be checked later.
        String comp = composite(p + "B").getCompositionAttributeName();
        // B already exists as a simple asset, while N does not exist yet; both end up as
        // composites, and B's composition attribute then exists.
        dc.updateSimpleAssetsToCompositeAssets(Set.of(composite(p + "B"), composite(p + "N")));
        assertTrue(dc.getAsset(p + "B") instanceof CompositeAsset);
        assertTrue(dc.getAsset(p + "N") instanceof CompositeAsset);
        assertTrue(dc.attributeExists(comp));
        dc.saveAttribute(dbl(comp, D1, Map.of(a, 0.25)));
        assertEquals(0.25, dc.getAttribute(comp, D1).get(a));
        // Deleting a composite removes its constituents attribute only.
        dc.deleteAsset(p + "B");
        // The composition attribute is gone while B stays a composite.
        assertFalse(dc.attributeExists(comp));
        assertTrue(dc.getAsset(p + "B") instanceof CompositeAsset);
        // A is a simple asset, and deleteAsset reports it as not found.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteAsset(p + "A"));
        // N is already a composite, so converting it again fails.
        assertThrows(DataException.class, () -> dc.updateSimpleAssetsToCompositeAssets(Set.of(composite(p + "N"))));
    }

    @Test
    void futureComposition() {
        String p = "asFut.";
        Asset a = getSimpleAsset(p + "A"), b = getSimpleAsset(p + "B");
        dc.saveAssetSet(Set.of(a, b));
        dc.updateSimpleAssetsToCompositeAssets(Set.of(composite(p + "C")));
        // F1 names both a benchmark and a composite; F2 names only the composite.
        FutureAsset withBm = getFutureAsset(p + "F1", p + "BM", p + "C", null);
        FutureAsset compOnly = getFutureAsset(p + "F2", null, p + "C", null);
        dc.saveAssetSet(Set.of(withBm, compOnly));
        // Benchmark data is stored under "market." plus its name on D1, and composite data under
        // the composition name on D2.
        dc.saveAttribute(dbl("market." + p + "BM", D1, Map.of(a, 0.5, b, 0.5)));
        dc.saveAttribute(dbl("market.Composition of " + p + "C", D2, Map.of(a, 0.1, b, 0.9)));

        // Asked three days after D1 with a five-day look-back, the benchmark's D1 data falls
        // inside the window, and the attribute returned is the benchmark's.
        Attribute<?> got = dc.getUnderlyingCompositionAttributeForFutureAsset(withBm, D1.plusDays(3), 5, null);
        assertEquals("market." + p + "BM", got.getName());
        assertEquals(0.5, got.get(b));
        // With look-back 0 on D2 itself, the composite's exact-date data is found, giving b its
        // 0.9.
        assertEquals(0.9, dc.getUnderlyingCompositionAttributeForFutureAsset(compOnly, D2, 0, null).get(b));
        // Nothing within the look-back: the asset is recorded as skipped.
        Map<CompositeAsset, RuntimeException> skipped = new HashMap<>();
        // On D1 with a two-day look-back, the composite's only data, on D2, lies later, so null is
        // returned and the future is put in the skipped map.
        assertNull(dc.getUnderlyingCompositionAttributeForFutureAsset(compOnly, D1, 2, skipped));
        assertTrue(skipped.containsKey(compOnly));
    }

    @Test
    void primarySymbolsAndLiveness() {
        String p = "asLive.";
        Asset a = getSimpleAsset(p + "A"), b = getSimpleAsset(p + "B"), c = getSimpleAsset(p + "C");
        // A and B get values in a "market." attribute, while C only appears in a user attribute.
        dc.saveAttribute(dbl("market." + p + "px", D1, Map.of(a, 1.0, b, 2.0)));
        dc.saveAttribute(dbl(p + "user", D1, Map.of(c, 3.0)));

        // Only symbols with market data on the date count as primary symbols, so C is excluded.
        assertTrue(dc.getPrimarySymbolsForDate(D1).containsAll(Set.of(p + "A", p + "B")));
        assertFalse(dc.getPrimarySymbolsForDate(D1).contains(p + "C"));
        assertTrue(dc.isMarketAssetLive(p + "A", D1));
        assertFalse(dc.isMarketAssetLive(p + "C", D1));
        // A has no market data on D2, so it is not live then.
        assertFalse(dc.isMarketAssetLive(p + "A", D2));
        // Returns the live subset of the names; C and the unknown names drop out.
        assertEquals(Set.of(p + "A", p + "B"), dc.areMarketAssetLive(Set.of(p + "A", p + "B", p + "C", p + "none", p + "none2"), D1));
        assertTrue(dc.getAssetSet(D1, D1).containsAll(Set.of(a, b)));
        assertFalse(dc.getAssetSet(D1, D1).contains(c));

        dc.savePrimarySymbolInfo("Ticker", "Exchange ticker");
        dc.savePrimarySymbolInfo("RIC", "Reuters code");
        // The second save replaces the first name and description.
        assertEquals("RIC", dc.getPrimarySymbolName());
        assertEquals("Reuters code", dc.getPrimarySymbolDesc());
        // A null description fails with NullPointerException.
        assertThrows(NullPointerException.class, () -> dc.savePrimarySymbolInfo("x", null));
    }

    @Test
    void lastKnownIdentifiers() {
        String p = "asLki.";
        Asset a = getSimpleAsset(p + "A"), b = getSimpleAsset(p + "B");
        Set<Tag> id = Set.of(Tag.ASSET_IDENTIFIER);
        // Both attributes are tagged as asset identifiers. isin has A and B on D1 and only A on
        // D2; sedol has only B on D1.
        dc.saveAttribute(Attribute.getStringInstance(p + "isin", "i", D1, TEXT, Map.of(a, "A1", b, "B1"), id));
        dc.saveAttribute(Attribute.getStringInstance(p + "isin", "i", D2, TEXT, Map.of(a, "A2"), id));
        dc.saveAttribute(Attribute.getStringInstance(p + "sedol", "s", D1, TEXT, Map.of(b, "SB1"), id));

        Map<String, Attribute<?>> got = new HashMap<>();
        // The returned attributes are indexed by name for the checks below.
        dc.getLastKnownIdentifiers(Set.of(p + "isin", p + "sedol")).forEach(at -> got.put(at.getName(), at));
        // The latest value up to each asset's last identifier date.
        assertEquals("A2", got.get(p + "isin").get(a));
        // B's last isin date is D1, so it keeps B1 even though isin has later data for a.
        assertEquals("B1", got.get(p + "isin").get(b));
        assertEquals("SB1", got.get(p + "sedol").get(b));
        // a never had a sedol, so its value is null.
        assertNull(got.get(p + "sedol").get(a));
    }
}
