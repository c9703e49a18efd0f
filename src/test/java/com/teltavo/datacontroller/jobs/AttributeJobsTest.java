package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.dataaccess.dao.guicy.module.TeltavoDAOModule;
import com.teltavo.dataaccess.guicy.module.TeltavoDBModule;
import com.teltavo.datacontroller.UserCredentials;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.datacontroller.internal.DataControllerModule;
import com.teltavo.datacontroller.internal.manager.AttributeValuesJdbcAnsiManager;
import com.teltavo.datacontroller.internal.manager.AttributeValuesManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelSpecificCovariancesJdbcAnsiManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelSpecificCovariancesManager;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.db.commons.guicy.module.CommonDBModule;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.attribute.TimeSeries;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.AttributeViewSummary;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.model.riskmodel.SpecificCovariance;
import com.teltavo.test.TestDatabase;
import com.teltavo.utils.DataSourceProperties;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.util.Modules;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class AttributeJobsTest {
    private static final LocalDate D1 = new LocalDate(2022, 1, 31);
    private static final LocalDate D2 = new LocalDate(2022, 2, 28);
    private static final LocalDate D3 = new LocalDate(2022, 3, 31);

    private final IDataController dc = TestDatabase.admin();

    private static Asset[] assets(String p) {
        return new Asset[] { AssetFactory.getSimpleAsset(p + "A"), AssetFactory.getSimpleAsset(p + "B"),
                AssetFactory.getSimpleAsset(p + "C") };
    }

    private static Attribute<Double> dbl(String name, LocalDate date, Map<Asset, Double> values, Set<Tag> tags) {
        return Attribute.getDoubleInstance(name, "desc " + name, date, UnitType.NUMBER, values, tags);
    }

    @Test
    void saveAndGetValuesOfEachType() {
        String p = "atTypes.";
        Asset[] a = assets(p);
        CurrencyValue usd = new CurrencyValue(CurrencyFactory.getCurrency("USD", null), 12.5);
        CurrencyValue eur = new CurrencyValue(CurrencyFactory.getCurrency("EUR", null), -3.0);
        Attribute<Double> num = dbl(p + "num", D1, ImmutableMap.of(a[0], 1.5, a[1], -2.0), null);
        Attribute<String> txt = Attribute.getStringInstance("market." + p + "txt", "t", D1, UnitType.TEXT,
                ImmutableMap.of(a[0], "alpha", a[2], "gamma"), null);
        Attribute<CurrencyValue> px = Attribute.getCurrencyValueInstance("market." + p + "px", "p", D1, UnitType.PRICE,
                ImmutableMap.of(a[1], usd, a[2], eur), null);
        dc.saveAttributeSet(ImmutableSet.of(num, txt, px));

        Attribute<?> got = dc.getAttribute(p + "num", D1);
        assertEquals(ImmutableMap.of(a[0], 1.5, a[1], -2.0), ImmutableMap.copyOf(got.entrySet()));
        assertEquals(UnitType.NUMBER, got.getUnitType());
        assertEquals("desc " + p + "num", got.getDescription());
        got = dc.getAttribute("market." + p + "txt", D1);
        assertEquals(ImmutableMap.of(a[0], "alpha", a[2], "gamma"), ImmutableMap.copyOf(got.entrySet()));
        got = dc.getAttribute("market." + p + "px", D1);
        assertEquals(ImmutableMap.of(a[1], usd, a[2], eur), ImmutableMap.copyOf(got.entrySet()));
        assertEquals(UnitType.PRICE, got.getUnitType());
        // A restrict set keeps only those assets.
        assertEquals(ImmutableSet.of(a[0]), dc.getAttribute(p + "num", D1, ImmutableSet.of(a[0], a[2])).getAssets());
        assertEquals(ImmutableSet.of(a[1]), dc.getAttribute(num, ImmutableSet.of(a[1])).getAssets());
        assertNull(dc.getAttribute(p + "num", D2));

        Set<Attribute<?>> all = dc.getAttributes(ImmutableSet.of(p + "num", "market." + p + "px"), D1);
        assertEquals(ImmutableSet.of(num, px), all);
        // Saving again on the date replaces the values; updateOnly keeps the others.
        dc.saveAttribute(dbl(p + "num", D1, ImmutableMap.of(a[2], 9.0), null));
        assertEquals(ImmutableSet.of(a[2]), dc.getAttribute(p + "num", D1).getAssets());
        dc.saveAttribute(dbl(p + "num", D1, ImmutableMap.of(a[0], 8.0), null), true, EncryptionType.NONE);
        assertEquals(ImmutableMap.of(a[0], 8.0, a[2], 9.0), ImmutableMap.copyOf(dc.getAttribute(p + "num", D1).entrySet()));
        // appendAssetToAttribute adds to a stored date.
        dc.appendAssetToAttribute(dbl(p + "num", D1, ImmutableMap.of(a[1], 7.0), null));
        assertEquals(7.0, dc.getAttribute(p + "num", D1).get(a[1]));
        assertThrows(IllegalArgumentException.class, () -> dc.appendAssetToAttribute(dbl(p + "num", D2, ImmutableMap.of(a[1], 7.0), null)));
    }

    @Test
    void datesHeadersNamesAndAssets() {
        String p = "atList.";
        Asset[] a = assets(p);
        Tag tag = new Tag(p + "tag", "t");
        dc.saveAttribute(dbl(p + "x", D1, ImmutableMap.of(a[0], 1.0), ImmutableSet.of(tag)));
        dc.saveAttribute(dbl(p + "x", D2, ImmutableMap.of(a[1], 2.0), ImmutableSet.of(tag)));
        dc.saveAttribute(dbl(p + "x", D3, ImmutableMap.of(a[1], 3.0), ImmutableSet.of(tag)));
        dc.saveAttribute(Attribute.getStringInstance(p + "s", "s", D2, UnitType.TEXT, ImmutableMap.of(a[2], "z"), null));

        assertEquals(ImmutableSet.of(D1, D2, D3), dc.getAttributeDates(p + "x", null, null));
        assertEquals(ImmutableSet.of(D2, D3), dc.getAttributeDates(p + "x", D2, null));
        assertEquals(ImmutableSet.of(D1, D2), dc.getAttributeDateRange(p + "x", null, D2.plusDays(5)));
        assertEquals(ImmutableSet.of(D2, D3), dc.getAttributeDateRange(p + "x", D2, null));
        assertTrue(dc.getAttributeDateRange(p + "x", D3.plusDays(1), null).isEmpty());
        assertEquals(ImmutableSet.of(dbl(p + "x", D2, null, null), dbl(p + "x", D3, null, null)), dc.getAttributeHeaders(p + "x", D2, D3));
        assertEquals(3, dc.getAttributeHeadersForTag(tag, null, null).size());
        Set<Attribute<?>> range = dc.getAttributes(p + "x", D1, D3, ImmutableSet.of(a[1]));
        assertEquals(ImmutableSet.of(D1, D2, D3), range.stream().map(Attribute::getDate).collect(Collectors.toSet()));
        assertEquals(ImmutableSet.of(p + "s", p + "x"), dc.getAttributeNames().subSet(p, p + "~"));
        assertEquals(ImmutableSet.of(p + "x"), dc.getActiveAttributeNames(D3, null).subSet(p, p + "~"));
        assertEquals(ImmutableSet.of(p + "x"), dc.getAttributeNamesForTag(tag));
        assertEquals(ImmutableSet.of(p + "x"), dc.getActiveAttributeNamesForTag(tag, D1, D1));
        assertTrue(dc.getActiveAttributeNamesForTag(tag, D3.plusDays(1), null).isEmpty());
        assertEquals(ImmutableSet.of(p + "s"), dc.getAttributeNamesForUnitType(UnitType.TEXT).subSet(p, p + "~"));
        assertEquals(ImmutableSet.of(p + "x"), dc.getAttributeNamesByTagAndOwner(tag, TestDatabase.ADMIN));
        assertTrue(dc.getAttributeNamesByUnitTypeAndOwner(UnitType.TEXT, TestDatabase.ADMIN).contains(p + "s"));
        assertFalse(dc.getAttributeNamesByUnitTypeAndOwner(UnitType.NUMBER, TestDatabase.ADMIN).contains(p + "s"));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForAttributeName(p + "x"));
        assertEquals(ImmutableSet.of(a[1]), dc.getAttributeAssets(p + "x", D2, null));
        assertEquals(ImmutableSet.of(a[0], a[1]), dc.getAttributeAssets(p + "x", null, null));
        TimeSeries ts = dc.getTimeSeries(p + "x", p + "B", D1, D3);
        assertEquals(ImmutableMap.of(D2, 2.0, D3, 3.0), ts.getValues());
        assertEquals(UnitType.NUMBER, ts.getUnitType());
        assertTrue(dc.attributeExists(p + "x"));
        assertFalse(dc.attributeExists(p + "none"));
        Set<AttributeViewSummary> views = dc.getAttributeViewSummaries().stream().filter(v -> v.getName().startsWith(p))
                .collect(Collectors.toSet());
        assertEquals(ImmutableSet.of(new AttributeViewSummary(p + "x", TestDatabase.ADMIN, null, ImmutableSet.of(tag), true, UnitType.NUMBER),
                new AttributeViewSummary(p + "s", TestDatabase.ADMIN, null, null, true, UnitType.TEXT)), views);
    }

    @Test
    void entitiesAndGroupNames() {
        String p = "atEnt.";
        Tag tag = new Tag(p + "tag", "t");
        AttributeEntity e1 = new AttributeEntity(p + "e1", "first", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        AttributeEntity e2 = new AttributeEntity(p + "e2", "second", UnitType.TEXT, null, EncryptionType.NONE);
        dc.createAttributeEntity(e1);
        dc.createAttributeEntity(e2);
        assertEquals(e1, dc.getAttributeEntity(p + "e1"));
        assertNull(dc.getAttributeEntity(p + "none"));
        assertTrue(dc.getAttributeEntities().containsAll(ImmutableSet.of(e1, e2)));
        assertEquals(ImmutableSet.of(e1), dc.getAttributeEntities(tag));
        assertEquals(ImmutableSet.of(e2), dc.getAttributeEntities(ImmutableSet.of(p + "e2", p + "none")));
        assertEquals(ImmutableSet.of(e1), dc.getAttributeEntities(tag, ImmutableSet.of(p + "e1", p + "e2")));
        assertTrue(dc.getAttributeEntitiesByOwner().get(TestDatabase.ADMIN).containsAll(ImmutableSet.of(e1, e2)));
        AttributeEntity e1b = new AttributeEntity(p + "e1", "changed", UnitType.NUMBER, ImmutableSet.of(tag, Tag.DESCRIPTION), EncryptionType.NONE);
        dc.updateAttributeEntity(e1b);
        assertEquals(e1b, dc.getAttributeEntity(p + "e1"));
        // Creating an existing entity again updates it, unless the unit type changes.
        AttributeEntity e2b = new AttributeEntity(p + "e2", "again", UnitType.TEXT, null, EncryptionType.NONE);
        dc.createAttributeEntity(e2b);
        assertEquals(e2b, dc.getAttributeEntity(p + "e2"));
        assertThrows(DataException.class, () -> dc.createAttributeEntity(new AttributeEntity(p + "e2", "x", UnitType.NUMBER, null, EncryptionType.NONE)));
        assertThrows(ModelObjectNotFoundException.class,
                () -> dc.updateAttributeEntity(new AttributeEntity(p + "none", "x", UnitType.NUMBER, null, EncryptionType.NONE)));

        String g = p + "grp";
        dc.saveGroup(new Group(g, "d", null));
        AttributeEntity g1 = new AttributeEntity(p + "g1", "g", UnitType.NUMBER, ImmutableSet.of(tag), EncryptionType.NONE);
        AttributeEntity g2 = new AttributeEntity(p + "g2", "g", UnitType.TEXT, null, EncryptionType.NONE);
        dc.createAttributeEntity(g1, new AccessModel(TestDatabase.ADMIN, g, PermissionType.GROUP_READ_ONLY));
        dc.createAttributeEntity(g2, new AccessModel(TestDatabase.ADMIN, g, PermissionType.GROUP_READ_WRITE));
        assertEquals(ImmutableSet.of(p + "g1"), dc.getAttributeNamesByTagAndGroup(g, tag));
        assertEquals(ImmutableSet.of(p + "g1", p + "g2"), dc.getAttributeNamesByTagAndGroup(g, null));
        assertEquals(ImmutableSet.of(p + "g2"), dc.getAttributeNamesByUnitTypeAndGroup(g, UnitType.TEXT));
        assertEquals(ImmutableSet.of(g1, g2), ImmutableSet.copyOf(dc.getAttributeEntitiesByGroup().get(g)));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getAttributeNamesByTagAndGroup(p + "nogroup", tag));
        assertThrows(IllegalArgumentException.class, () -> dc.getAttributeNamesByUnitTypeAndGroup("", UnitType.TEXT));
    }

    @Test
    void aliasesAndDeletes() {
        String p = "atAlias.";
        Asset[] a = assets(p);
        dc.saveAttribute(dbl(p + "x", D1, ImmutableMap.of(a[0], 1.0, a[1], 2.0), null));
        dc.saveAttribute(dbl(p + "x", D2, ImmutableMap.of(a[0], 3.0), null));
        dc.saveAttribute(dbl(p + "y", D1, ImmutableMap.of(a[2], 5.0), null));
        dc.saveAttributeAlias(p + "y", D2, p + "x", D1);
        dc.saveAttributeAlias(p + "y", D3, p + "y", D2);
        assertEquals(Pair.of(p + "x", D1), dc.getAttributeAlias(p + "y", D2));
        // A chain of aliases ends at the last one.
        assertEquals(Pair.of(p + "x", D1), dc.getAttributeAlias(p + "y", D3));
        assertNull(dc.getAttributeAlias(p + "y", D1));
        assertNull(dc.getAttributeAlias(p + "none", D1));
        assertEquals(ImmutableMap.of(a[0], 1.0, a[1], 2.0), ImmutableMap.copyOf(dc.getAttribute(p + "y", D3).entrySet()));
        assertEquals(ImmutableSet.of(D1, D2, D3), dc.getAttributeDates(p + "y", null, null));
        assertThrows(DataException.class, () -> dc.saveAttribute(dbl(p + "y", D2, ImmutableMap.of(a[2], 5.0), null)));
        dc.saveAttributeAlias(p + "x", D3, p + "x", D3);
        assertThrows(DataException.class, () -> dc.getAttributeAlias(p + "x", D3));

        dc.deleteAttribute(p + "x", D2);
        assertEquals(ImmutableSet.of(D1, D3), dc.getAttributeDates(p + "x", null, null));
        assertNull(dc.getAttribute(p + "x", D2));
        // Deleting the whole attribute also deletes the dates aliased to it.
        dc.deleteAttribute(p + "x");
        assertFalse(dc.attributeExists(p + "x"));
        assertEquals(ImmutableSet.of(D1), dc.getAttributeDates(p + "y", null, null));
        assertThrows(IllegalArgumentException.class, () -> dc.deleteAttribute(p + "none"));
        assertThrows(IllegalArgumentException.class, () -> dc.deleteAttribute(p + "y", D3));
    }

    @Test
    void encryptedAttributes() {
        String p = "atEnc.";
        Asset[] a = assets(p);
        CurrencyValue usd = new CurrencyValue(CurrencyFactory.getCurrency("USD", null), 4.25);
        dc.saveAttribute(dbl("market." + p + "live", D1, ImmutableMap.of(a[0], 1.0, a[1], 1.0, a[2], 1.0), null));
        dc.saveAttribute(dbl(p + "num", D1, ImmutableMap.of(a[0], 1.5, a[1], -2.0), null), EncryptionType.HIDE_VALUE);
        dc.saveAttribute(Attribute.getStringInstance(p + "txt", "t", D1, UnitType.TEXT, ImmutableMap.of(a[1], "secret"), null),
                EncryptionType.HIDE_VALUE_AND_MEMBERSHIP);
        dc.saveAttribute(dbl(p + "plain", D1, ImmutableMap.of(a[0], 1.0), null));

        assertEquals(ImmutableMap.of(a[0], 1.5, a[1], -2.0), ImmutableMap.copyOf(dc.getAttribute(p + "num", D1).entrySet()));
        // Every asset of the date gets a row, yet only the attribute's own values read back.
        assertEquals(ImmutableMap.of(a[1], "secret"), ImmutableMap.copyOf(dc.getAttribute(p + "txt", D1).entrySet()));
        assertEquals(ImmutableSet.of(a[1]), dc.getAttributeAssets(p + "txt", null, null));
        assertEquals(ImmutableMap.of(D1, -2.0), dc.getTimeSeries(p + "num", p + "B", null, null).getValues());
        assertEquals(ImmutableMap.of(D1, "secret"), dc.getTimeSeries(p + "txt", p + "B", null, null).getValues());
        assertEquals(EncryptionType.HIDE_VALUE_AND_MEMBERSHIP, dc.isAttributeEncrypted(p + "txt"));
        assertEquals(EncryptionType.HIDE_VALUE, dc.getAttributeEntity(p + "num").getEncryptionType());
        Map<String, EncryptionType> enc = new HashMap<>();
        enc.put(p + "num", EncryptionType.HIDE_VALUE);
        enc.put(p + "txt", EncryptionType.HIDE_VALUE_AND_MEMBERSHIP);
        enc.put(p + "plain", EncryptionType.NONE);
        enc.put(p + "none", null);
        assertEquals(enc, dc.areAttributesEncrypted(enc.keySet()));
        // Later saves keep the stored encryption; it cannot change, nor can a set mix encryptions.
        dc.saveAttribute(dbl(p + "num", D2, ImmutableMap.of(a[0], 7.0), null));
        assertEquals(7.0, dc.getAttribute(p + "num", D2).get(a[0]));
        assertEquals(EncryptionType.HIDE_VALUE, dc.isAttributeEncrypted(p + "num"));
        assertThrows(DataException.class, () -> dc.saveAttribute(dbl(p + "num", D3, ImmutableMap.of(a[0], 7.0), null), EncryptionType.NONE));
        assertThrows(IllegalArgumentException.class, () -> dc.saveAttributeSet(ImmutableSet.of(
                dbl(p + "num", D3, ImmutableMap.of(a[0], 7.0), null), dbl(p + "plain", D3, ImmutableMap.of(a[0], 7.0), null))));
        // Encrypted currency values are refused, and nothing is left behind.
        assertThrows(IllegalStateException.class, () -> dc.saveAttribute(Attribute.getCurrencyValueInstance(p + "px", "p", D1,
                UnitType.PRICE, ImmutableMap.of(a[2], new CurrencyValue(CurrencyFactory.getCurrency("USD", null), 4.25)), null),
                EncryptionType.HIDE_VALUE));
        assertFalse(dc.attributeExists(p + "px"));
    }

    @Test
    void marketAliveChecks() {
        String p = "atAlive.";
        Asset[] a = assets(p);
        dc.saveAttribute(dbl("market." + p + "px", D1, ImmutableMap.of(a[0], 1.0, a[1], 1.0), null));
        dc.saveAttributeWithMarketAssetAliveCheck(dbl(p + "x", D1, ImmutableMap.of(a[0], 1.0), null));
        dc.saveAttributeSetWithMarketAssetAliveCheck(ImmutableSet.of(dbl(p + "y", D1, ImmutableMap.of(a[0], 2.0, a[1], 3.0), null),
                dbl(p + "z", D1, ImmutableMap.of(a[1], 4.0), null)));
        dc.appendAssetToAttributeWithMarketAssetAliveCheck(dbl(p + "x", D1, ImmutableMap.of(a[1], 5.0), null));
        assertEquals(ImmutableMap.of(a[0], 1.0, a[1], 5.0), ImmutableMap.copyOf(dc.getAttribute(p + "x", D1).entrySet()));
        assertEquals(ImmutableMap.of(a[0], 2.0, a[1], 3.0), ImmutableMap.copyOf(dc.getAttribute(p + "y", D1).entrySet()));
        assertEquals(4.0, dc.getAttribute(p + "z", D1).get(a[1]));
        // An asset not in a market table on the date is refused, and nothing of the set is saved.
        assertThrows(IllegalArgumentException.class,
                () -> dc.saveAttributeWithMarketAssetAliveCheck(dbl(p + "w", D1, ImmutableMap.of(a[2], 1.0), null)));
        assertThrows(IllegalArgumentException.class, () -> dc.saveAttributeSetWithMarketAssetAliveCheck(ImmutableSet.of(
                dbl(p + "w", D2, ImmutableMap.of(a[0], 1.0), null), dbl(p + "v", D1, ImmutableMap.of(a[1], 1.0), null))));
        assertThrows(IllegalArgumentException.class,
                () -> dc.appendAssetToAttributeWithMarketAssetAliveCheck(dbl(p + "x", D1, ImmutableMap.of(a[2], 5.0), null)));
        assertFalse(dc.attributeExists(p + "w") || dc.attributeExists(p + "v"));
        assertEquals(2, dc.getAttribute(p + "x", D1).size());
    }

    /** The type of the data table holding the attribute's values. */
    private static String tableType(String attributeName) throws SQLException {
        DataSourceProperties dsp = TestDatabase.dsp();
        try (Connection c = DriverManager.getConnection(dsp.getUrl(), dsp.getUser(), dsp.getPass());
                PreparedStatement ps = c.prepareStatement("SELECT t.data_table_type_name FROM data_column_directory d "
                        + "JOIN data_table_directory t ON t.data_table_id = d.data_table_id WHERE d.column_display_name = ?")) {
            ps.setString(1, attributeName);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void eachKindInItsOwnTable() throws SQLException {
        String p = "atTbl";
        Asset[] a = assets(p + ".");
        Attribute<Double> sr = dbl(p + ".sprisk", D1, ImmutableMap.of(a[0], 1.0, a[1], 2.0), ImmutableSet.of(Tag.SPECIFIC_RISK));
        Attribute<Double> f1 = dbl(p + ".f1", D1, ImmutableMap.of(a[0], 0.5, a[1], 0.6), ImmutableSet.of(Tag.EXPOSURE));
        dc.saveFactorRiskModel(new FactorRiskModel(p, "m", D1, sr, ImmutableList.of(f1), new Array2DRowRealMatrix(new double[][] { { 1 } }),
                CurrencyFactory.getCurrency("USD", null), null, ModelType.CUSTOM), EncryptionType.NONE);
        dc.saveAttributeSet(ImmutableSet.of(dbl(p + ".model", D1, ImmutableMap.of(a[0], 1.0, a[2], 3.0), null),
                dbl("market." + p + ".mkt", D1, ImmutableMap.of(a[1], 2.0), null),
                dbl(p + "user.x", D1, ImmutableMap.of(a[2], 4.0), null)));
        dc.saveAttribute(Attribute.getStringInstance("market." + p + ".isin", "i", D1, UnitType.TEXT, ImmutableMap.of(a[0], "I0"),
                ImmutableSet.of(Tag.ASSET_IDENTIFIER)));

        assertEquals("MODEL_ASSET", tableType(p + ".model"));
        assertEquals("MODEL_ASSET", tableType(p + ".f1"));
        assertEquals("MARKET_ASSET", tableType("market." + p + ".mkt"));
        assertEquals("IDENTIFIER_ASSET", tableType("market." + p + ".isin"));
        assertEquals("USER_ASSET", tableType(p + "user.x"));
        assertEquals(ImmutableMap.of(a[0], 1.0, a[2], 3.0), ImmutableMap.copyOf(dc.getAttribute(p + ".model", D1).entrySet()));
        assertEquals(ImmutableMap.of(a[1], 2.0), ImmutableMap.copyOf(dc.getAttribute("market." + p + ".mkt", D1).entrySet()));
        assertEquals(ImmutableMap.of(a[2], 4.0), ImmutableMap.copyOf(dc.getAttribute(p + "user.x", D1).entrySet()));
        assertEquals("I0", dc.getAttribute("market." + p + ".isin", D1).get(a[0]));
    }

    /** The ANSI managers, bound in place of the PostgreSQL ones. */
    @Test
    void ansiManagers() throws Exception {
        DataSourceProperties dsp = TestDatabase.dsp();
        Injector injector = Guice.createInjector(Modules.override(new TeltavoDAOModule(), new CommonDBModule(dsp), new TeltavoDBModule(),
                new DataControllerModule(dsp)).with(new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(AttributeValuesManager.class).to(AttributeValuesJdbcAnsiManager.class).in(Scopes.SINGLETON);
                        bind(FactorRiskModelSpecificCovariancesManager.class).to(FactorRiskModelSpecificCovariancesJdbcAnsiManager.class)
                                .in(Scopes.SINGLETON);
                    }
                }));
        IDataController ansi = DirectDataControllerFactory.getInstance(dsp,
                new UserCredentials(TestDatabase.ADMIN, DigestUtilHelper.scrambleString(TestDatabase.ADMIN)), injector);
        String p = "atAnsi";
        Asset[] a = assets(p + ".");
        CurrencyValue usd = new CurrencyValue(CurrencyFactory.getCurrency("USD", null), 12.5);
        // Every asset has a text value: the manager binds a missing one as NVARCHAR, which PostgreSQL's driver refuses.
        Map<Asset, String> txt = ImmutableMap.of(a[0], "a", a[1], "b", a[2], "c");
        ansi.saveAttributeSet(ImmutableSet.of(dbl(p + "u.num", D1, ImmutableMap.of(a[0], 1.5, a[1], 2.5), null),
                Attribute.getStringInstance(p + "u.txt", "t", D1, UnitType.TEXT, txt, null),
                Attribute.getCurrencyValueInstance(p + "u.px", "p", D1, UnitType.PRICE, ImmutableMap.of(a[0], usd), null)));
        // Another date: rows of a stored date are updated with table-qualified SET columns, which PostgreSQL refuses.
        ansi.saveAttributeSet(ImmutableSet.of(dbl(p + "u.enc", D2, ImmutableMap.of(a[0], 3.0, a[2], 4.0), null)), EncryptionType.HIDE_VALUE);
        Set<Attribute<?>> got = ansi.getAttributes(ImmutableSet.of(p + "u.num", p + "u.txt", p + "u.px"), D1);
        got.addAll(ansi.getAttributes(ImmutableSet.of(p + "u.enc"), D2));
        Map<String, Map<Asset, Object>> values = new HashMap<>();
        for (Attribute<?> at : got) {
            values.put(at.getName(), ImmutableMap.copyOf(at.entrySet()));
        }
        assertEquals(ImmutableMap.of(p + "u.num", ImmutableMap.of(a[0], 1.5, a[1], 2.5), p + "u.txt", txt,
                p + "u.px", ImmutableMap.of(a[0], usd), p + "u.enc", ImmutableMap.of(a[0], 3.0, a[2], 4.0)), values);

        Attribute<Double> sr = dbl(p + ".sprisk", D1, ImmutableMap.of(a[0], 1.0, a[1], 2.0), ImmutableSet.of(Tag.SPECIFIC_RISK));
        Attribute<Double> f1 = dbl(p + ".f1", D1, ImmutableMap.of(a[0], 0.5, a[1], 0.6), ImmutableSet.of(Tag.EXPOSURE));
        FactorRiskModel m = new FactorRiskModel(p, "m", D1, sr, ImmutableList.of(f1), new Array2DRowRealMatrix(new double[][] { { 1 } }),
                CurrencyFactory.getCurrency("USD", null), null, ModelType.CUSTOM);
        Set<SpecificCovariance> sc = ImmutableSet.of(new SpecificCovariance(a[0], a[1], 0.5), new SpecificCovariance(a[1], a[2], 0.7));
        m.setSpecificCovariances(sc);
        ansi.saveFactorRiskModel(m, EncryptionType.NONE);
        assertEquals(sc, ansi.getSpecificCovariances(p, D1, null));
        assertEquals(ImmutableSet.of(new SpecificCovariance(a[0], a[1], 0.5)), ansi.getSpecificCovariances(p, D1, ImmutableSet.of(a[0], a[1])));
        assertEquals(ImmutableMap.of(a[0], 0.5, a[1], 0.6), ImmutableMap.copyOf(ansi.getFactorExposure(p, p + ".f1", D1, null).entrySet()));
    }
}
