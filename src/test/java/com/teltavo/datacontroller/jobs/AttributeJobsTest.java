/*
 * Exercises attribute and factor-attribute storage end to end through the IDataController against
 * the shared test database: values of each unit type, date, header, name and asset queries,
 * entities and groups, aliases and deletes, encryption, market alive checks, the data table each
 * kind of name lands in, the ANSI JDBC managers, transaction visibility and factor attributes.
 * Most tests read and write through the admin controller held in a field, a few build their own
 * controller from a Guice injector. Each test prefixes its attribute and asset names with its own
 * string, and name listings are narrowed with subSet on that prefix, so data left by other tests
 * in the same database does not change the expected sets. The static helpers build assets, Double
 * and text attributes and small factor risk models.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.*;
import static com.teltavo.model.UnitType.*;
import static com.teltavo.model.asset.AssetFactory.getSimpleAsset;
import static com.teltavo.model.encryption.EncryptionType.*;
import static com.teltavo.test.TestDatabase.ADMIN;
import static com.teltavo.test.TestData.values;

import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dao.guicy.module.TeltavoDAOModule;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.guicy.module.TeltavoDBModule;
import com.teltavo.datacontroller.CacheConfigurationFilepaths;
import com.teltavo.datacontroller.UserCredentials;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.datacontroller.internal.DataControllerModule;
import com.teltavo.datacontroller.internal.manager.AttributeValuesJdbcAnsiManager;
import com.teltavo.datacontroller.internal.manager.AttributeValuesManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelSpecificCovariancesJdbcAnsiManager;
import com.teltavo.datacontroller.internal.manager.FactorRiskModelSpecificCovariancesManager;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.db.commons.guicy.module.CommonDBModule;
import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.attribute.TimeSeries;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.model.riskmodel.SpecificCovariance;
import com.teltavo.model.view.AttributeViewSummary;
import com.teltavo.model.view.FactorAttributeViewSummary;
import com.teltavo.test.TestDatabase;
import com.teltavo.utils.DataSourceProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.util.Modules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/**
 * Test methods share no state beyond the database, so each relies on its own name prefix rather
 * than on cleanup.
 */
class AttributeJobsTest {
    /**
     * Month-end attribute dates in ascending order; range tests offset them with plusDays to land
     * between or after them.
     */
    private static final LocalDate D1 = new LocalDate(2022, 1, 31);
    private static final LocalDate D2 = new LocalDate(2022, 2, 28);
    private static final LocalDate D3 = new LocalDate(2022, 3, 31);
    /**
     * Dates for factor models and factor attributes; F3 never receives factor values and serves as
     * a date with nothing stored.
     */
    private static final LocalDate F1 = new LocalDate(2023, 7, 31);
    private static final LocalDate F2 = new LocalDate(2023, 8, 31);
    private static final LocalDate F3 = new LocalDate(2023, 9, 29);
    /**
     * A USD value of 12.5, used both as a price value and, through getCurrency, as the currency of
     * the models built below.
     */
    private static final CurrencyValue USD = new CurrencyValue(CurrencyFactory.getCurrency("USD", null), 12.5);

    /**
     * Admin controller from the test database, used by every test that does not build its own
     * controller.
     */
    private final IDataController dc = TestDatabase.admin();

    /**
     * Three assets named with the prefix plus A, B and C, so with prefix "atList." the asset a[1]
     * is named "atList.B", which is how getTimeSeries later addresses it by name.
     */
    private static Asset[] assets(String p) {
        return new Asset[] { getSimpleAsset(p + "A"), getSimpleAsset(p + "B"), getSimpleAsset(p + "C") };
    }

    /**
     * Builds a NUMBER attribute whose description is "desc " followed by its name;
     * saveAndGetValuesOfEachType checks that description on read-back.
     */
    private static Attribute<Double> dbl(String name, LocalDate date, Map<Asset, Double> values, Set<Tag> tags) {
        return Attribute.getDoubleInstance(name, "desc " + name, date, NUMBER, values, tags);
    }

    /**
     * Same as above with no tags.
     */
    private static Attribute<Double> dbl(String name, LocalDate date, Map<Asset, Double> values) {
        return dbl(name, date, values, null);
    }

    /**
     * Builds a TEXT attribute with description "t" and no tags.
     */
    private static Attribute<String> txt(String name, LocalDate date, Map<Asset, String> values) {
        return Attribute.getStringInstance(name, "t", date, TEXT, values, null);
    }

    /** A one-factor model named p, so that p.x attributes are model attributes. */
    private static FactorRiskModel model(String p, Asset[] a) {
        // The model is dated D1 and only a[0] and a[1] get specific risk and exposure values, with
        // p.f1 exposures 0.5 and 0.6 that ansiManagers reads back; a[2] has no model values.
        return new FactorRiskModel(p, "m", D1, dbl(p + ".sprisk", D1, Map.of(a[0], 1.0, a[1], 2.0), Set.of(Tag.SPECIFIC_RISK)),
                List.of(dbl(p + ".f1", D1, Map.of(a[0], 0.5, a[1], 0.6), Set.of(Tag.EXPOSURE))),
                new Array2DRowRealMatrix(new double[][] { { 1 } }), USD.getCurrency(), null, ModelType.CUSTOM);
    }

    /**
     * Saves a number, a text and a currency attribute in one set, reads each back by name, by
     * asset filter and by date, then checks how replace, update-only and append saves combine on
     * one date.
     */
    @Test
    void saveAndGetValuesOfEachType() {
        String p = "atTypes.", n = p + "num";
        Asset[] a = assets(p);
        CurrencyValue eur = new CurrencyValue(CurrencyFactory.getCurrency("EUR", null), -3.0);
        Attribute<Double> num = dbl(n, D1, Map.of(a[0], 1.5, a[1], -2.0));
        // The "market." prefix puts this attribute in the market table, as eachKindInItsOwnTable
        // checks; its values are a USD and a negative EUR amount.
        Attribute<CurrencyValue> px = Attribute.getCurrencyValueInstance("market." + p + "px", "p", D1, PRICE, Map.of(a[1], USD, a[2], eur), null);
        // Saved with no encryption; the text attribute is built inline and read back only by name.
        dc.saveAttributeSet(Set.of(num, txt("market." + p + "txt", D1, Map.of(a[0], "x", a[2], "z")), px), NONE, Set.of(n));

        Attribute<?> got = dc.getAttribute(n, D1);
        assertEquals(Map.of(a[0], 1.5, a[1], -2.0), values(got));
        assertEquals("desc " + n, got.getDescription());
        assertEquals(Map.of(a[0], "x", a[2], "z"), values(dc.getAttribute("market." + p + "txt", D1)));
        got = dc.getAttribute("market." + p + "px", D1);
        assertEquals(Map.of(a[1], USD, a[2], eur), values(got));
        assertEquals(PRICE, got.getUnitType());
        // The filter asks for a[0] and a[2], but only a[0] has a value on D1, so the result holds
        // a[0] alone.
        assertEquals(Set.of(a[0]), dc.getAttribute(n, D1, Set.of(a[0], a[2])).getAssets());
        // This overload reads by the header's name and date, here n on D1, restricted to a[1].
        assertEquals(Set.of(a[1]), dc.getAttribute(num, Set.of(a[1])).getAssets());
        // Nothing was saved on D2, so the read gives null rather than an empty attribute.
        assertNull(dc.getAttribute(n, D2));
        assertEquals(Set.of(num, px), dc.getAttributes(Set.of(n, "market." + p + "px"), D1));
        // Saving again on the date replaces the values; updateOnly and append keep the others.
        dc.saveAttribute(dbl(n, D1, Map.of(a[2], 9.0)));
        // The plain save replaced all values of D1: a[0] and a[1] are gone and only a[2] with 9.0
        // remains.
        assertEquals(Set.of(a[2]), dc.getAttribute(n, D1).getAssets());
        dc.saveAttribute(dbl(n, D1, Map.of(a[0], 8.0)), true, NONE);
        dc.appendAssetToAttribute(dbl(n, D1, Map.of(a[1], 7.0)));
        // Traced: after the replace D1 holds {a[2]: 9.0}; the update-only save adds a[0]: 8.0 and
        // the append adds a[1]: 7.0, giving three values.
        assertEquals(Map.of(a[0], 8.0, a[1], 7.0, a[2], 9.0), values(dc.getAttribute(n, D1)));
        // Appending to a date with no stored values is refused, so append needs an existing date.
        assertThrows(IllegalArgumentException.class, () -> dc.appendAssetToAttribute(dbl(n, D2, Map.of(a[1], 7.0))));
    }

    /**
     * Saves x with one tag on D1, D2 and D3 and a text attribute on D2, then checks each listing
     * against those four saves.
     */
    @Test
    void datesHeadersNamesAndAssets() {
        String p = "atList.", x = p + "x";
        Asset[] a = assets(p);
        Tag tag = new Tag(p + "tag", "t");
        dc.saveAttribute(dbl(x, D1, Map.of(a[0], 1.0), Set.of(tag)));
        dc.saveAttribute(dbl(x, D2, Map.of(a[1], 2.0), Set.of(tag)));
        dc.saveAttribute(dbl(x, D3, Map.of(a[1], 3.0), Set.of(tag)));
        dc.saveAttribute(txt(p + "s", D2, Map.of(a[2], "z")));

        // Null bounds leave the date range open on that side.
        assertEquals(Set.of(D1, D2, D3), dc.getAttributeDates(x, null, null));
        // The lower bound is inclusive: starting at D2 keeps D2 and D3.
        assertEquals(Set.of(D2, D3), dc.getAttributeDates(x, D2, null));
        // The upper bound D2 plus five days falls before D3, so only D1 and D2 are in range.
        assertEquals(Set.of(D1, D2), dc.getAttributeDateRange(x, null, D2.plusDays(5)));
        // A range starting the day after the last date is empty, not null.
        assertTrue(dc.getAttributeDateRange(x, D3.plusDays(1), null).isEmpty());
        // Headers compare equal to attributes built with null values, so only name and date matter
        // here.
        assertEquals(Set.of(dbl(x, D2, null), dbl(x, D3, null)), dc.getAttributeHeaders(x, D2, D3));
        // One header per stored date of the tagged attribute: three dates give three.
        assertEquals(3, dc.getAttributeHeadersForTag(tag, null, null).size());
        // With an asset filter of a[1], D1 is still returned although a[1] has no value there, so
        // the filter does not drop dates.
        assertEquals(Set.of(D1, D2, D3), dc.getAttributes(x, D1, D3, Set.of(a[1])).stream().map(Attribute::getDate).collect(Collectors.toSet()));
        // The range from p up to p followed by "~" picks out the names under this test's prefix
        // from the shared database.
        assertEquals(Set.of(p + "s", x), dc.getAttributeNames().subSet(p, p + "~"));
        // Active from D3 on: x has a value on D3, while the text attribute has only D2 and is left
        // out.
        assertEquals(Set.of(x), dc.getActiveAttributeNames(D3, null).subSet(p, p + "~"));
        assertEquals(Set.of(x), dc.getAttributeNamesForTag(tag));
        // A one-day window on D1 still finds x, which has a value on that day.
        assertEquals(Set.of(x), dc.getActiveAttributeNamesForTag(tag, D1, D1));
        assertTrue(dc.getActiveAttributeNamesForTag(tag, D3.plusDays(1), null).isEmpty());
        assertEquals(Set.of(p + "s"), dc.getAttributeNamesForUnitType(TEXT).subSet(p, p + "~"));
        // Names by tag and owner: x was saved by the admin user.
        assertEquals(Set.of(x), dc.getAttributeNamesByTagAndOwner(tag, ADMIN));
        assertTrue(dc.getAttributeNamesByUnitTypeAndOwner(TEXT, ADMIN).contains(p + "s"));
        assertFalse(dc.getAttributeNamesByUnitTypeAndOwner(NUMBER, ADMIN).contains(p + "s"));
        assertEquals(Set.of(tag), dc.getTagsForAttributeName(x));
        // From D2 on only a[1] has values of x; over all dates a[0] is added, and a[2] belongs
        // only to the text attribute.
        assertEquals(Set.of(a[1]), dc.getAttributeAssets(x, D2, null));
        assertEquals(Set.of(a[0], a[1]), dc.getAttributeAssets(x, null, null));
        // Asset "B" is a[1]; it has no value on D1, so the series holds D2 and D3 only.
        TimeSeries ts = dc.getTimeSeries(x, p + "B", D1, D3);
        assertEquals(Map.of(D2, 2.0, D3, 3.0), ts.getValues());
        assertEquals(NUMBER, ts.getUnitType());
        assertTrue(dc.attributeExists(x));
        assertFalse(dc.attributeExists(p + "none"));
        // View summaries filtered to this prefix must match exactly, including owner, tags and
        // unit type of each attribute.
        assertEquals(Set.of(new AttributeViewSummary(x, ADMIN, null, Set.of(tag), true, NUMBER),
                new AttributeViewSummary(p + "s", ADMIN, null, null, true, TEXT)),
                dc.getAttributeViewSummaries().stream().filter(v -> v.getName().startsWith(p)).collect(Collectors.toSet()));
    }

    /**
     * Creates, lists, updates and re-creates attribute entities, then grants two entities to a
     * group and lists names by group, tag and unit type.
     */
    @Test
    void entitiesAndGroupNames() {
        String p = "atEnt.", g = p + "grp";
        Tag tag = new Tag(p + "tag", "t");
        AttributeEntity e1 = new AttributeEntity(p + "e1", "first", NUMBER, Set.of(tag), NONE);
        AttributeEntity e2 = new AttributeEntity(p + "e2", "second", TEXT, null, NONE);
        dc.createAttributeEntity(e1);
        dc.createAttributeEntity(e2);
        assertEquals(e1, dc.getAttributeEntity(p + "e1"));
        // An unknown name gives null, not an exception.
        assertNull(dc.getAttributeEntity(p + "none"));
        assertTrue(dc.getAttributeEntities().containsAll(Set.of(e1, e2)));
        assertEquals(Set.of(e1), dc.getAttributeEntities(tag));
        // Unknown names in the set are skipped rather than failing the call.
        assertEquals(Set.of(e2), dc.getAttributeEntities(Set.of(p + "e2", p + "none")));
        // Both filters apply: e2 is named but has no tag, so only e1 is returned.
        assertEquals(Set.of(e1), dc.getAttributeEntities(tag, Set.of(p + "e1", p + "e2")));
        // The map is keyed by owner name; other owners' entities may also be present, hence
        // containsAll.
        assertTrue(dc.getAttributeEntitiesByOwner().get(ADMIN).containsAll(Set.of(e1, e2)));
        // The update replaces the description and adds Tag.DESCRIPTION to the tags; the read-back
        // must equal the new entity in full.
        e1 = new AttributeEntity(p + "e1", "changed", NUMBER, Set.of(tag, Tag.DESCRIPTION), NONE);
        dc.updateAttributeEntity(e1);
        assertEquals(e1, dc.getAttributeEntity(p + "e1"));
        // Creating an existing entity again updates it, unless the unit type changes.
        e2 = new AttributeEntity(p + "e2", "again", TEXT, null, NONE);
        dc.createAttributeEntity(e2);
        assertEquals(e2, dc.getAttributeEntity(p + "e2"));
        // Same name with unit type NUMBER instead of TEXT, so the create fails.
        assertThrows(DataException.class, () -> dc.createAttributeEntity(new AttributeEntity(p + "e2", "x", NUMBER, null, NONE)));
        // Updating an entity that was never created fails with not-found.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateAttributeEntity(new AttributeEntity(p + "none", "x", NUMBER, null, NONE)));

        // The group must exist before entities are granted to it.
        dc.saveGroup(new Group(g, "d", null));
        AttributeEntity g1 = new AttributeEntity(p + "g1", "g", NUMBER, Set.of(tag), NONE);
        AttributeEntity g2 = new AttributeEntity(p + "g2", "g", TEXT, null, NONE);
        // g1 is read-only and g2 read-write for the group; the name listings below include both,
        // so the permission type does not filter them.
        dc.createAttributeEntity(g1, new AccessModel(ADMIN, g, PermissionType.GROUP_READ_ONLY));
        dc.createAttributeEntity(g2, new AccessModel(ADMIN, g, PermissionType.GROUP_READ_WRITE));
        assertEquals(Set.of(p + "g1"), dc.getAttributeNamesByTagAndGroup(g, tag));
        // A null tag lists every attribute of the group.
        assertEquals(Set.of(p + "g1", p + "g2"), dc.getAttributeNamesByTagAndGroup(g, null));
        assertEquals(Set.of(p + "g2"), dc.getAttributeNamesByUnitTypeAndGroup(g, TEXT));
        assertEquals(Set.of(g1, g2), Set.copyOf(dc.getAttributeEntitiesByGroup().get(g)));
        // An unknown group fails with not-found, while an empty group name fails argument checks
        // instead.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getAttributeNamesByTagAndGroup(p + "nogroup", tag));
        assertThrows(IllegalArgumentException.class, () -> dc.getAttributeNamesByUnitTypeAndGroup("", TEXT));
        // The extra argument sets the entity's encryption, which isAttributeEncrypted then
        // reports.
        dc.createAttributeEntity(new AttributeEntity(p + "h", "h", NUMBER, null, NONE), new AccessModel(ADMIN, g, PermissionType.GROUP_READ_ONLY), HIDE_VALUE);
        assertEquals(HIDE_VALUE, dc.isAttributeEncrypted(p + "h"));
    }

    /**
     * Builds a chain of date aliases between y and x, reads through it, then deletes a date and
     * the whole attribute to see which aliased dates go with them.
     */
    @Test
    void aliasesAndDeletes() {
        String p = "atAlias.", x = p + "x", y = p + "y";
        Asset[] a = assets(p);
        dc.saveAttribute(dbl(x, D1, Map.of(a[0], 1.0, a[1], 2.0)));
        dc.saveAttribute(dbl(x, D2, Map.of(a[0], 3.0)));
        dc.saveAttribute(dbl(y, D1, Map.of(a[2], 5.0)));
        // Alias first: y on D2 reads x on D1.
        dc.saveAttributeAlias(y, D2, x, D1);
        // Then y on D3 points at y on D2, giving the chain y@D3 to y@D2 to x@D1.
        dc.saveAttributeAlias(y, D3, y, D2);
        assertEquals(Pair.of(x, D1), dc.getAttributeAlias(y, D2));
        // A chain of aliases ends at the last one.
        assertEquals(Pair.of(x, D1), dc.getAttributeAlias(y, D3));
        // D1 of y holds its own values, so it has no alias.
        assertNull(dc.getAttributeAlias(y, D1));
        assertNull(dc.getAttributeAlias(p + "none", D1));
        // Reading y on D3 follows the chain to x on D1 and yields {a[0]: 1.0, a[1]: 2.0}, not y's
        // own D1 value.
        assertEquals(Map.of(a[0], 1.0, a[1], 2.0), values(dc.getAttribute(y, D3)));
        // Aliased dates are listed as dates of y alongside its stored D1.
        assertEquals(Set.of(D1, D2, D3), dc.getAttributeDates(y, null, null));
        // A date that is an alias cannot also take values.
        assertThrows(DataException.class, () -> dc.saveAttribute(dbl(y, D2, Map.of(a[2], 5.0))));
        // An alias of x on D3 to itself is accepted when saved but resolving it fails.
        dc.saveAttributeAlias(x, D3, x, D3);
        assertThrows(DataException.class, () -> dc.getAttributeAlias(x, D3));

        dc.deleteAttribute(x, D2);
        // D2 is gone while D3 remains, because the self-alias still makes D3 a date of x.
        assertEquals(Set.of(D1, D3), dc.getAttributeDates(x, null, null));
        assertNull(dc.getAttribute(x, D2));
        // Deleting the whole attribute also deletes the dates aliased to it.
        dc.deleteAttribute(x);
        assertFalse(dc.attributeExists(x));
        // Both y@D2 and y@D3 resolve to x, even though y@D3 points at x only through y@D2, so both
        // are removed and y keeps D1 alone.
        assertEquals(Set.of(D1), dc.getAttributeDates(y, null, null));
        // Unknown attributes and the now-removed aliased date y@D3 both fail argument checks.
        assertThrows(IllegalArgumentException.class, () -> dc.deleteAttribute(p + "none"));
        assertThrows(IllegalArgumentException.class, () -> dc.deleteAttribute(y, D3));
    }

    /**
     * Saves attributes with each encryption type and checks read-back, encryption queries, later
     * saves and refused saves.
     */
    @Test
    void encryptedAttributes() {
        String p = "atEnc.", n = p + "num", t = p + "txt";
        Asset[] a = assets(p);
        // Gives D1 a market attribute with values for all three assets before the encrypted saves.
        dc.saveAttribute(dbl("market." + p + "live", D1, Map.of(a[0], 1.0, a[1], 1.0, a[2], 1.0)));
        // HIDE_VALUE for the number, HIDE_VALUE_AND_MEMBERSHIP for the text, and an unencrypted
        // attribute for contrast.
        dc.saveAttribute(dbl(n, D1, Map.of(a[0], 1.5, a[1], -2.0)), HIDE_VALUE);
        dc.saveAttribute(txt(t, D1, Map.of(a[1], "secret")), HIDE_VALUE_AND_MEMBERSHIP);
        dc.saveAttribute(dbl(p + "plain", D1, Map.of(a[0], 1.0)));

        // Encrypted values read back as saved.
        assertEquals(Map.of(a[0], 1.5, a[1], -2.0), values(dc.getAttribute(n, D1)));
        // Every asset of the date gets a row, yet only the attribute's own values read back.
        assertEquals(Map.of(a[1], "secret"), values(dc.getAttribute(t, D1)));
        // Over all dates the encrypted text lists only a[1], the one asset it has a value for.
        assertEquals(Set.of(a[1]), dc.getAttributeAssets(t, null, null));
        // Time series of asset "B", which is a[1], read through encryption the same way as plain
        // ones.
        assertEquals(Map.of(D1, -2.0), dc.getTimeSeries(n, p + "B", null, null).getValues());
        assertEquals(Map.of(D1, "secret"), dc.getTimeSeries(t, p + "B", null, null).getValues());
        assertEquals(HIDE_VALUE_AND_MEMBERSHIP, dc.isAttributeEncrypted(t));
        assertEquals(HIDE_VALUE, dc.getAttributeEntity(n).getEncryptionType());
        // A HashMap is needed because Map.of refuses null values, and an unknown name is expected
        // to map to null.
        Map<String, EncryptionType> enc = new HashMap<>(Map.of(n, HIDE_VALUE, t, HIDE_VALUE_AND_MEMBERSHIP, p + "plain", NONE));
        enc.put(p + "none", null);
        assertEquals(enc, dc.areAttributesEncrypted(enc.keySet()));
        // Later saves keep the stored encryption; it cannot change, nor can a set mix encryptions.
        dc.saveAttribute(dbl(n, D2, Map.of(a[0], 7.0)));
        // A save with no encryption argument on an encrypted attribute is stored and read back.
        assertEquals(7.0, dc.getAttribute(n, D2).get(a[0]));
        // That save left the stored encryption as it was.
        assertEquals(HIDE_VALUE, dc.isAttributeEncrypted(n));
        // Asking explicitly for NONE on an attribute stored as HIDE_VALUE fails.
        assertThrows(DataException.class, () -> dc.saveAttribute(dbl(n, D3, Map.of(a[0], 7.0)), NONE));
        // The set mixes the HIDE_VALUE attribute n with the plain one, so it is refused as a
        // whole.
        assertThrows(IllegalArgumentException.class, () -> dc.saveAttributeSet(Set.of(dbl(n, D3, Map.of(a[0], 7.0)),
                dbl(p + "plain", D3, Map.of(a[0], 7.0)))));
        // Encrypted currency values are refused, and nothing is left behind.
        assertThrows(IllegalStateException.class, () -> dc.saveAttribute(Attribute.getCurrencyValueInstance(p + "px", "p", D1, PRICE,
                Map.of(a[2], USD), null), HIDE_VALUE));
        // After the refused encrypted currency save the attribute does not exist at all.
        assertFalse(dc.attributeExists(p + "px"));
    }

    /**
     * Uses a market attribute on D1 with a[0] and a[1] to decide which assets are alive, then
     * saves and appends with the alive check.
     */
    @Test
    void marketAliveChecks() {
        String p = "atAlive.", x = p + "x";
        Asset[] a = assets(p);
        // Only a[0] and a[1] are in the market table on D1; a[2] and any asset on D2 are not.
        dc.saveAttribute(dbl("market." + p + "px", D1, Map.of(a[0], 1.0, a[1], 1.0)));
        dc.saveAttributeWithMarketAssetAliveCheck(dbl(x, D1, Map.of(a[0], 1.0)));
        dc.saveAttributeSetWithMarketAssetAliveCheck(Set.of(dbl(p + "y", D1, Map.of(a[0], 2.0, a[1], 3.0)), dbl(p + "z", D1, Map.of(a[1], 4.0))));
        // Appending a[1], which is alive on D1, adds to x's existing value for a[0].
        dc.appendAssetToAttributeWithMarketAssetAliveCheck(dbl(x, D1, Map.of(a[1], 5.0)));
        assertEquals(Map.of(a[0], 1.0, a[1], 5.0), values(dc.getAttribute(x, D1)));
        assertEquals(Map.of(a[0], 2.0, a[1], 3.0), values(dc.getAttribute(p + "y", D1)));
        assertEquals(4.0, dc.getAttribute(p + "z", D1).get(a[1]));
        // An asset not in a market table on the date is refused, and nothing of the set is saved.
        assertThrows(IllegalArgumentException.class, () -> dc.saveAttributeWithMarketAssetAliveCheck(dbl(p + "w", D1, Map.of(a[2], 1.0))));
        // w is on D2, where no market data exists, so a[0] fails there; v is valid on its own but
        // is not saved either.
        assertThrows(IllegalArgumentException.class, () -> dc.saveAttributeSetWithMarketAssetAliveCheck(Set.of(
                dbl(p + "w", D2, Map.of(a[0], 1.0)), dbl(p + "v", D1, Map.of(a[1], 1.0)))));
        // a[2] is not alive on D1, so the append is refused.
        assertThrows(IllegalArgumentException.class, () -> dc.appendAssetToAttributeWithMarketAssetAliveCheck(dbl(x, D1, Map.of(a[2], 5.0))));
        assertFalse(dc.attributeExists(p + "w") || dc.attributeExists(p + "v"));
        // x still holds only the two values saved before the refusals.
        assertEquals(2, dc.getAttribute(x, D1).size());
    }

    /** The type of the data table holding the attribute's values. */
    private static String tableType(String attributeName) throws SQLException {
        try (Connection c = TestDatabase.connect(TestDatabase.dsp().getDbName());
                PreparedStatement ps = c.prepareStatement("SELECT t.data_table_type_name FROM data_column_directory d "
                        + "JOIN data_table_directory t ON t.data_table_id = d.data_table_id WHERE d.column_display_name = ?")) {
            ps.setString(1, attributeName);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Saves a model and several attributes whose names choose the table, then checks each table
     * type and that values still read back.
     */
    @Test
    void eachKindInItsOwnTable() throws SQLException {
        // The prefix has no trailing dot here, so the model is named "atTbl" and "atTbl.model"
        // falls under it.
        String p = "atTbl", m = "market." + p + ".mkt", i = "market." + p + ".isin";
        Asset[] a = assets(p + ".");
        // The model is saved first, so names starting "atTbl." are model attributes when the set
        // is saved.
        dc.saveFactorRiskModel(model(p, a), NONE);
        // "atTbluser.x" does not start with "atTbl." and so is expected in the user table, not the
        // model table.
        dc.saveAttributeSet(Set.of(dbl(p + ".model", D1, Map.of(a[0], 1.0, a[2], 3.0)), dbl(m, D1, Map.of(a[1], 2.0)),
                dbl(p + "user.x", D1, Map.of(a[2], 4.0))));
        // Tagged ASSET_IDENTIFIER, this name lands in the identifier table despite its "market."
        // prefix.
        dc.saveAttribute(Attribute.getStringInstance(i, "i", D1, TEXT, Map.of(a[0], "I0"), Set.of(Tag.ASSET_IDENTIFIER)));

        assertEquals("MODEL_ASSET", tableType(p + ".model"));
        assertEquals("MARKET_ASSET", tableType(m));
        assertEquals("IDENTIFIER_ASSET", tableType(i));
        assertEquals("USER_ASSET", tableType(p + "user.x"));
        assertEquals(Map.of(a[0], 1.0, a[2], 3.0), values(dc.getAttribute(p + ".model", D1)));
        assertEquals(Map.of(a[1], 2.0), values(dc.getAttribute(m, D1)));
        assertEquals(Map.of(a[2], 4.0), values(dc.getAttribute(p + "user.x", D1)));
        assertEquals("I0", dc.getAttribute(i, D1).get(a[0]));
    }

    /** The ANSI managers, bound in place of the PostgreSQL ones. */
    @Test
    void ansiManagers() throws Exception {
        // Builds a second controller whose injector swaps in the ANSI managers, then saves and
        // reads values and specific covariances through it.
        DataSourceProperties dsp = TestDatabase.dsp();
        // Modules.override keeps every binding of the usual modules except the two manager
        // interfaces, which the anonymous module rebinds as singletons.
        Injector injector = Guice.createInjector(Modules.override(new TeltavoDAOModule(), new CommonDBModule(dsp), new TeltavoDBModule(),
                new DataControllerModule(dsp)).with(new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(AttributeValuesManager.class).to(AttributeValuesJdbcAnsiManager.class).in(Scopes.SINGLETON);
                        bind(FactorRiskModelSpecificCovariancesManager.class).to(FactorRiskModelSpecificCovariancesJdbcAnsiManager.class)
                                .in(Scopes.SINGLETON);
                    }
                }));
        // The controller uses this injector, so its reads and writes go through the ANSI managers;
        // the password is the admin name scrambled.
        IDataController ansi = DirectDataControllerFactory.getInstance(dsp, new UserCredentials(ADMIN, DigestUtilHelper.scrambleString(ADMIN)),
                injector);
        String p = "atAnsi";
        Asset[] a = assets(p + ".");
        // Every asset has a text value: a missing one is bound as NVARCHAR, which PostgreSQL's driver refuses.
        Map<Asset, String> text = Map.of(a[0], "a", a[1], "b", a[2], "c");
        // Number, text and currency attributes on D1 in one set exercise the insert paths of each
        // value type.
        ansi.saveAttributeSet(Set.of(dbl(p + "u.num", D1, Map.of(a[0], 1.5, a[1], 2.5)), txt(p + "u.txt", D1, text),
                Attribute.getCurrencyValueInstance(p + "u.px", "p", D1, PRICE, Map.of(a[0], USD), null)));
        // Another date: rows of a stored date are updated with table-qualified SET columns, which PostgreSQL refuses.
        ansi.saveAttributeSet(Set.of(dbl(p + "u.enc", D2, Map.of(a[0], 3.0, a[2], 4.0))), HIDE_VALUE);
        // D1 and D2 are read separately because the encrypted attribute lives on D2 only.
        Set<Attribute<?>> got = ansi.getAttributes(Set.of(p + "u.num", p + "u.txt", p + "u.px"), D1);
        got.addAll(ansi.getAttributes(Set.of(p + "u.enc"), D2));
        // Values are keyed by attribute name so the four results can be checked in a single
        // assertion.
        Map<String, Map<Asset, ?>> values = new HashMap<>();
        got.forEach(at -> values.put(at.getName(), values(at)));
        assertEquals(Map.of(p + "u.num", Map.of(a[0], 1.5, a[1], 2.5), p + "u.txt", text, p + "u.px", Map.of(a[0], USD),
                p + "u.enc", Map.of(a[0], 3.0, a[2], 4.0)), values);

        FactorRiskModel m = model(p, a);
        // Covariances pair a[0] with a[1] and a[1] with a[2]; they are saved as part of the model.
        Set<SpecificCovariance> sc = Set.of(new SpecificCovariance(a[0], a[1], 0.5), new SpecificCovariance(a[1], a[2], 0.7));
        m.setSpecificCovariances(sc);
        ansi.saveFactorRiskModel(m, NONE);
        // A null asset filter returns both pairs.
        assertEquals(sc, ansi.getSpecificCovariances(p, D1, null));
        // With filter {a[0], a[1]} the a[1]/a[2] pair is dropped although a[1] is in the filter,
        // so both assets of a pair must be in it.
        assertEquals(Set.of(new SpecificCovariance(a[0], a[1], 0.5)), ansi.getSpecificCovariances(p, D1, Set.of(a[0], a[1])));
        // The exposures of factor p.f1 come back as the model helper set them.
        assertEquals(Map.of(a[0], 0.5, a[1], 0.6), values(ansi.getFactorExposure(p, p + ".f1", D1, null)));
    }

    /** A read from another thread while a transaction changes a column does not outlast the commit. */
    @Test
    void columnChangedInTransaction() throws Exception {
        DataSourceProperties dsp = TestDatabase.dsp();
        // A plain injector with the usual modules; the transaction client and DAO below come from
        // the same injector as the controller.
        Injector injector = Guice.createInjector(new TeltavoDAOModule(), new CommonDBModule(dsp), new TeltavoDBModule(), new DataControllerModule(dsp));
        IDataController ctl = DirectDataControllerFactory.getInstance(dsp, new UserCredentials(ADMIN, DigestUtilHelper.scrambleString(ADMIN)),
                injector);
        String n = "atTx.e";
        ctl.createAttributeEntity(new AttributeEntity(n, "before", NUMBER, null, NONE));
        // The transaction started on this client belongs to the test thread, while the reads below
        // run on other threads.
        SqlMapClient client = injector.getInstance(SqlMapClient.class);
        DataColumnDirectoryDAO dao = injector.getInstance(DataColumnDirectoryDAO.class);
        client.startTransaction();
        // The column's description is changed inside the open transaction only.
        DataColumnDirectoryDTO column = dao.findByColumnDisplayName(n);
        column.setColumnDescription("after");
        dao.saveOrUpdate(column);
        // supplyAsync runs the read on another thread, which still sees the committed "before"
        // value.
        assertEquals("before", CompletableFuture.supplyAsync(() -> ctl.getAttributeEntity(n).getDescription()).get());
        // Commit, then end the transaction.
        client.commitTransaction();
        client.endTransaction();
        // A fresh read on another thread must now see "after", so nothing read during the
        // transaction outlives the commit.
        assertEquals("after", CompletableFuture.supplyAsync(() -> ctl.getAttributeEntity(n).getDescription()).get());
    }

    /** Saves a model named m with factors m.f1 and m.f2, for factor attributes: values by factor name. */
    private void factorModel(String m) {
        // One asset, two factors with an identity 2x2 covariance matrix, all dated F1, so factor
        // names m.f1 and m.f2 exist for factor attributes.
        Asset a = getSimpleAsset(m + ".A");
        dc.saveFactorRiskModel(new FactorRiskModel(m, "m", F1, exposure(m + ".sprisk", a, Tag.SPECIFIC_RISK),
                List.of(exposure(m + ".f1", a, Tag.EXPOSURE), exposure(m + ".f2", a, Tag.EXPOSURE)),
                new Array2DRowRealMatrix(new double[][] { { 1, 0 }, { 0, 1 } }), CurrencyFactory.getCurrency("USD", null), null,
                ModelType.CUSTOM), NONE);
    }

    /**
     * Every model attribute gives the single asset 0.1 on F1 and carries the given tag.
     */
    private static Attribute<Double> exposure(String name, Asset a, Tag tag) {
        return Attribute.getDoubleInstance(name, "e", F1, NUMBER, Map.of(a, 0.1), Set.of(tag));
    }

    /**
     * Saves two factor attributes over two dates, reads them through every listing, checks
     * entities, including through a caching controller, then deletes by date and in whole.
     */
    @Test
    void saveGetAndDeleteFactorAttributes() throws Exception {
        String m = "faSave", n = m + ".ret", v = m + ".vol";
        factorModel(m);
        Tag tag = new Tag(m + ".tag", "t");
        // r1 on F1 covers both factors; r2 on F2 only m.f1; v on F1 only m.f2 and has no tags.
        FactorAttribute r1 = new FactorAttribute(n, "returns", F1, Map.of(m + ".f1", 0.01, m + ".f2", -0.02), Set.of(tag));
        FactorAttribute r2 = new FactorAttribute(n, "returns", F2, Map.of(m + ".f1", 0.03), Set.of(tag));
        dc.saveFactorAttributes(Set.of(r1, new FactorAttribute(v, "v", F1, Map.of(m + ".f2", 0.5), null)));
        dc.saveFactorAttribute(r2);

        FactorAttribute got = dc.getFactorAttribute(n, F1);
        assertEquals(Map.of(m + ".f1", 0.01, m + ".f2", -0.02), values(got));
        assertEquals("returns", got.getDescription());
        // Nothing was saved on F3, so the read gives null.
        assertNull(dc.getFactorAttribute(n, F3));
        assertEquals(Set.of(r1, r2), dc.getFactorAttributeHeaders(n, null, null));
        // From F2 on the only header is r2, and reading through it gives its values {m.f1: 0.03}.
        assertEquals(Map.of(m + ".f1", 0.03), values(dc.getFactorAttribute(dc.getFactorAttributeHeaders(n, F2, null).first())));
        assertEquals(Set.of(r1, r2), dc.getFactorAttributes(n, F1, F3));
        assertEquals(Set.of(F2), dc.getFactorAttributeDates(n, F2, null));
        assertEquals(Set.of(F1, F2), dc.getFactorAttributeDateRange(n, null, null));
        assertEquals(Set.of(n, v), dc.getFactorAttributeNames().subSet(m, m + "~"));
        assertEquals(Set.of(r1, r2), dc.getFactorAttributeHeadersForTag(tag, null, null));
        assertEquals(Set.of(n), dc.getFactorAttributeNamesForTag(tag));
        // Only n has a value on F2 or later; v exists only on F1.
        assertEquals(Set.of(n), dc.getActiveFactorAttributeNames(F2, null).subSet(m, m + "~"));
        assertEquals(Set.of(n), dc.getActiveFactorAttributeNamesForTag(tag, F1, F1));
        assertEquals(Set.of(tag), dc.getTagsForFactorAttributeName(n));
        // Series of factor m.f1 over all dates: 0.01 on F1 and 0.03 on F2.
        assertEquals(Map.of(F1, 0.01, F2, 0.03), dc.getFactorAttributeTimeSeriesData(n, m + ".f1", null, null));
        // Factor names come from the model saved for m on F1.
        assertEquals(Set.of(m + ".f1", m + ".f2"), dc.getFactorNames(m, F1));

        // Expected entities take description and tags from the factor attributes, with NUMBER unit
        // and no encryption.
        AttributeEntity ret = new AttributeEntity(n, "returns", NUMBER, Set.of(tag), NONE), vol = new AttributeEntity(v, "v", NUMBER, null, NONE);
        assertEquals(ret, dc.getFactorAttributeEntity(n));
        assertNull(dc.getFactorAttributeEntity(m + ".none"));
        // the caching controller keeps factor entities apart from country entities
        IDataController cached = DirectDataControllerFactory.getInstanceWithCache(TestDatabase.dsp(), ADMIN,
                DigestUtilHelper.scrambleString(ADMIN), CacheConfigurationFilepaths.getDefaults());
        // The caching controller finds the entity as a factor entity but not under the country
        // lookup.
        assertEquals(ret, cached.getFactorAttributeEntity(n));
        assertNull(cached.getCountryAttributeEntity(n));
        assertEquals(Set.of(ret), dc.getFactorAttributeEntities(tag));
        // Unknown names are skipped, as with attribute entities.
        assertEquals(Set.of(vol), dc.getFactorAttributeEntities(Set.of(v, m + ".none")));
        assertEquals(Set.of(ret), dc.getFactorAttributeEntities(tag, Set.of(n, v)));
        assertTrue(dc.getFactorAttributeEntities().containsAll(Set.of(ret, vol)));
        assertTrue(dc.getFactorAttributeViewSummaries().containsAll(Set.of(new FactorAttributeViewSummary(n, ADMIN, null, Set.of(tag), true),
                new FactorAttributeViewSummary(v, ADMIN, null, null, true))));
        // An entity created directly, with no values, is used for create and update checks.
        AttributeEntity e = new AttributeEntity(m + ".new", "n", NUMBER, null, NONE);
        dc.createFactorAttributeEntity(e);
        assertEquals(e, dc.getFactorAttributeEntity(m + ".new"));
        e = new AttributeEntity(m + ".new", "n2", NUMBER, Set.of(tag), NONE);
        dc.updateFactorAttributeEntity(e);
        assertEquals(e, dc.getFactorAttributeEntity(m + ".new"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateFactorAttributeEntity(new AttributeEntity(m + ".none", "x", NUMBER, null, NONE)));
        // A factor attribute belongs to the model its prefix names.
        assertThrows(DataException.class, () -> dc.saveFactorAttribute(new FactorAttribute("faNoModel.x", "x", F1, Map.of("f", 1.0), null)));

        // Deleting F1 leaves n with F2 only.
        dc.deleteFactorAttribute(n, F1);
        assertEquals(Set.of(F2), dc.getFactorAttributeDates(n, null, null));
        assertNull(dc.getFactorAttribute(n, F1));
        // A date without values deletes nothing; deleting the last date, or the whole attribute, removes it.
        dc.deleteFactorAttribute(n, F3);
        assertEquals(Set.of(F2), dc.getFactorAttributeDates(n, null, null));
        // F2 was n's last date, so deleting it removes n's entity, as the null below shows.
        dc.deleteFactorAttribute(n, F2);
        // Deletes v on all dates at once.
        dc.deleteFactorAttribute(v);
        assertNull(dc.getFactorAttributeEntity(n));
        assertNull(dc.getFactorAttributeEntity(v));
        // Only the directly created entity is left under this prefix, since it was never deleted.
        assertEquals(Set.of(m + ".new"), dc.getFactorAttributeNames().subSet(m, m + "~"));
        // Deleting an unknown factor attribute fails with not-found, unlike plain attributes,
        // which fail argument checks.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteFactorAttribute(m + ".none"));
    }
}
