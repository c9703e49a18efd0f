/*
 * Exercises the portfolio operations of the data controller: saving and reading dated holdings of
 * share-, weight- and currency-based portfolios, tags, renaming and deleting, entity records,
 * reference values, user returns, defaults, name and date queries, and access checks. A portfolio
 * is a name with one or more dated snapshots, so saving the same name at D1 and at D2 gives two
 * dates. Each test saves its own assets under a name prefix through TestData.saveAssets and builds
 * holdings as Attribute instances. Stored holdings are compared against plain asset-to-value maps
 * through TestData.values. The last test signs in as separate users to check what a non-owner may
 * see and change.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.teltavo.test.TestData.saveAssets;
import static com.teltavo.test.TestData.values;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.account.ReferenceValueType;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.model.view.PortfolioViewSummary;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class PortfolioJobsTest {
    /**
     * D1 and D2 are the two snapshot dates used throughout, with D1 sorting before D2, so sorted
     * date sets list D1 first.
     */
    private static final LocalDate D1 = new LocalDate(2020, 1, 31);
    private static final LocalDate D2 = new LocalDate(2020, 2, 28);

    /**
     * The administrator controller creates every fixture and makes most of the calls under test.
     */
    private final IDataController dc = TestDatabase.admin();

    /**
     * Saves two assets named with the prefix plus A and B and returns them; the tests index them
     * as a[0] and a[1].
     */
    private Asset[] assets(String prefix) {
        return saveAssets(dc, prefix + ".A", prefix + ".B");
    }

    /**
     * The holdings attribute is named after the portfolio itself, with UnitType.SHARES and no
     * tags. This is why getHoldingsAttributeNameForPortfolio later returns the portfolio's own
     * name.
     */
    private static ShareBasedPortfolio shares(String name, LocalDate date, Map<Asset, Double> values) {
        return new ShareBasedPortfolio(name, "desc " + name, date, null,
                Attribute.getDoubleInstance(name, "desc", date, UnitType.SHARES, values, null));
    }

    @Test
    void saveAndGetPortfolios() {
        Asset[] a = assets("pfSave");
        // Portfolio s gets snapshots at D1 and D2, while w and c get one snapshot each at D1.
        String s = "pfSave.shares", w = "pfSave.weights", c = "pfSave.cash";
        Tag tag = new Tag("pfSave.tag", "t");
        // Both snapshots of s and the weight portfolio carry the tag, but c1 does not, so the tag
        // queries below list s and w but never c.
        ShareBasedPortfolio s1 = shares(s, D1, ImmutableMap.of(a[0], 10.0, a[1], 20.0));
        s1.addTag(tag);
        ShareBasedPortfolio s2 = shares(s, D2, ImmutableMap.of(a[0], 15.0));
        s2.addTag(tag);
        WeightBasedPortfolio w1 = new WeightBasedPortfolio(w, "weights", D1, ImmutableSet.of(tag),
                Attribute.getDoubleInstance(w, "w", D1, UnitType.NUMBER, ImmutableMap.of(a[0], 0.4, a[1], 0.6), null));
        CurrencyValue usd = new CurrencyValue(CurrencyFactory.getCurrency("USD", "US Dollar"), 5.0);
        CurrencyBasedPortfolio c1 = new CurrencyBasedPortfolio(c, "cash", D1, null,
                Attribute.getCurrencyValueInstance(c, "c", D1, UnitType.CURRENCY, ImmutableMap.of(a[0], usd, a[1], usd), null));
        // Only the currency portfolio gets a specific reference value, which is read back as 100
        // below.
        c1.setSpecificReferenceValue(new CurrencyValue(usd.getCurrency(), 100.0));
        // Three snapshots go in one set save and c1 goes in alone, so both save paths are covered.
        dc.savePortfolioSet(ImmutableSet.of(s1, s2, w1));
        dc.savePortfolio(c1);

        AbstractPortfolio got = dc.getPortfolio(s, D1);
        assertEquals(ImmutableMap.of(a[0], 10.0, a[1], 20.0), values(got.getHoldings()));
        assertEquals(ImmutableMap.of(a[0], 0.4, a[1], 0.6), values(dc.getPortfolio(w, D1).getHoldings()));
        AbstractPortfolio gotC = dc.getPortfolio(c, D1);
        assertEquals(ImmutableMap.of(a[0], usd, a[1], usd), values(gotC.getHoldings()));
        assertEquals(100.0, gotC.getSpecificReferenceValue().getValue());
        assertEquals(ImmutableSet.of(tag), got.getTags());
        // Null bounds ask for every date; the headers of s are expected to equal s1 and s2 in date
        // order.
        assertEquals(ImmutableSortedSet.of(s1, s2), dc.getPortfolioHeaders(s, null, null));
        assertEquals(ImmutableSortedSet.of(s1, s2, w1), dc.getPortfolioHeadersForTag(tag, null, null));
        assertTrue(dc.getPortfolioNames().containsAll(ImmutableSet.of(s, w, c)));
        assertEquals(ImmutableSortedSet.of(s, w), dc.getPortfolioNamesForTag(tag));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getPortfolioDates(s, null, null));
        // A start bound of D2 keeps D2 and drops D1, so the start bound includes its own date.
        assertEquals(ImmutableSortedSet.of(D2), dc.getPortfolioDates(s, D2, null));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getPortfolioDateRange(s, null, null));
        assertTrue(dc.portfolioExists(s));
        assertFalse(dc.portfolioExists("pfSave.none"));
        assertEquals(s, dc.getHoldingsAttributeNameForPortfolio(s));
        // An unknown name gives null rather than an exception.
        assertNull(dc.getPortfolio("pfSave.none", D1));
    }

    @Test
    void renameAndDeletePortfolios() {
        Asset[] a = assets("pfDelete");
        String n = "pfDelete.p";
        // The two snapshots hold different assets: D1 holds A and D2 holds B. Fetching D2 after
        // the rename shows the right snapshot moved.
        dc.savePortfolioSet(ImmutableSet.of(shares(n, D1, ImmutableMap.of(a[0], 1.0)), shares(n, D2, ImmutableMap.of(a[1], 2.0))));
        dc.savePortfolioDefaults(n, PortfolioDefaults.fromStringMultimap(ImmutableListMultimap.of("benchmark", "b1")));
        // Renaming is expected to carry the snapshots and the defaults to the new name, while the
        // holdings attribute keeps the old name n.
        dc.renamePortfolio(n, "pfDelete.q");
        assertFalse(dc.portfolioExists(n));
        assertEquals(ImmutableMap.of(a[1], 2.0), values(dc.getPortfolio("pfDelete.q", D2).getHoldings()));
        assertEquals(ImmutableListMultimap.of("benchmark", "b1"), dc.getPortfolioDefaults("pfDelete.q").toStringMultimap());
        assertEquals(n, dc.getHoldingsAttributeNameForPortfolio("pfDelete.q"));

        // Deleting one date leaves only D2. Deleting that same date again throws
        // IllegalArgumentException, while deleting or renaming a name that is fully gone throws
        // ModelObjectNotFoundException.
        dc.deletePortfolio("pfDelete.q", D1);
        assertEquals(ImmutableSortedSet.of(D2), dc.getPortfolioDates("pfDelete.q", null, null));
        assertThrows(IllegalArgumentException.class, () -> dc.deletePortfolio("pfDelete.q", D1));
        dc.deletePortfolios("pfDelete.q");
        assertFalse(dc.portfolioExists("pfDelete.q"));
        // Once every snapshot is deleted, asking for headers gives an empty set rather than an
        // exception.
        assertTrue(dc.getPortfolioHeaders("pfDelete.q", null, null).isEmpty());
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deletePortfolios("pfDelete.q"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.renamePortfolio("pfDelete.q", "pfDelete.r"));
    }

    @Test
    void savingChecksNameAndUnit() {
        Asset[] a = assets("pfChecks");
        // The holdings are borrowed from a helper-built portfolio; only the empty name is at
        // fault, and saving it is expected to be refused.
        ShareBasedPortfolio unnamed = new ShareBasedPortfolio("", null, D1, null, shares("pfChecks.h", D1, ImmutableMap.of(a[0], 1.0)).getHoldings());
        assertThrows(IllegalArgumentException.class, () -> dc.savePortfolio(unnamed));
        // A share portfolio named cash is expected to be refused as well.
        assertThrows(IllegalArgumentException.class, () -> dc.savePortfolio(shares("cash", D1, ImmutableMap.of(a[0], 1.0))));
        dc.savePortfolio(shares("pfChecks.p", D1, ImmutableMap.of(a[0], 1.0)));
        // This has the same name as the stored share portfolio but holds UnitType.NUMBER weights.
        // Saving it must throw DataException and write nothing, which is why D2 never appears in
        // the dates below.
        WeightBasedPortfolio other = new WeightBasedPortfolio("pfChecks.p", null, D2, null,
                Attribute.getDoubleInstance("pfChecks.p", null, D2, UnitType.NUMBER, ImmutableMap.of(a[0], 1.0), null));
        assertThrows(DataException.class, () -> dc.savePortfolio(other));
        assertEquals(ImmutableSortedSet.of(D1), dc.getPortfolioDates("pfChecks.p", null, null));
        // With the flag true, the new holding is merged into the D1 snapshot: A=1 is kept and B=3
        // is added. The plain save on the next lines replaces the snapshot, leaving only B=4.
        dc.savePortfolio(shares("pfChecks.p", D1, ImmutableMap.of(a[1], 3.0)), true);
        assertEquals(ImmutableMap.of(a[0], 1.0, a[1], 3.0), values(dc.getPortfolio("pfChecks.p", D1).getHoldings()));
        dc.savePortfolio(shares("pfChecks.p", D1, ImmutableMap.of(a[1], 4.0)));
        assertEquals(ImmutableMap.of(a[1], 4.0), values(dc.getPortfolio("pfChecks.p", D1).getHoldings()));
    }

    @Test
    void portfolioEntitiesAndViewSummaries() {
        Tag tag = new Tag("pfEntity.tag", "t");
        // Entity e1 has a tag, GROSS and SHARES. Entity e2 has no tags or reference type and is
        // created with an explicit access model: owned by the administrator and readable by
        // everyone.
        PortfolioEntity e1 = new PortfolioEntity("pfEntity.a", "first", ImmutableSet.of(tag), ReferenceValueType.GROSS, UnitType.SHARES);
        PortfolioEntity e2 = new PortfolioEntity("pfEntity.b", "second", null, null, UnitType.NUMBER);
        dc.createPortfolioEntity(e1);
        dc.createPortfolioEntity(e2, new AccessModel(TestDatabase.ADMIN, null, PermissionType.PUBLIC_READ_ONLY));
        PortfolioEntity got = dc.getPortfolioEntity("pfEntity.a");
        assertEquals("first", got.getDescription());
        assertEquals(ReferenceValueType.GROSS, got.getReferenceValueType());
        assertEquals(UnitType.SHARES, got.getUnitType());
        assertEquals(ImmutableSet.of(tag), got.getTags());
        assertTrue(dc.getPortfolioEntities().containsAll(ImmutableSet.of(e1, e2)));
        // An entity alone is enough for portfolioExists to be true, even though no dated snapshot
        // was saved for it.
        assertTrue(dc.portfolioExists("pfEntity.b"));

        // An update may change the description and the reference type. Changing the unit type from
        // SHARES to CURRENCY throws IllegalArgumentException, and an unknown name throws
        // ModelObjectNotFoundException.
        dc.updatePortfolioEntity(new PortfolioEntity("pfEntity.a", "changed", null, ReferenceValueType.NET, UnitType.SHARES));
        assertEquals("changed", dc.getPortfolioEntity("pfEntity.a").getDescription());
        assertEquals(ReferenceValueType.NET, dc.getPortfolioEntity("pfEntity.a").getReferenceValueType());
        assertThrows(IllegalArgumentException.class,
                () -> dc.updatePortfolioEntity(new PortfolioEntity("pfEntity.a", null, null, null, UnitType.CURRENCY)));
        assertThrows(ModelObjectNotFoundException.class,
                () -> dc.updatePortfolioEntity(new PortfolioEntity("pfEntity.none", null, null, null, UnitType.SHARES)));

        // Summaries are keyed by name; Collectors.toMap throws IllegalStateException if two
        // summaries share a name.
        Map<String, PortfolioViewSummary> views = dc.getPortfolioViewSummaries().stream()
                .collect(Collectors.toMap(PortfolioViewSummary::getName, v -> v));
        assertEquals(TestDatabase.ADMIN, views.get("pfEntity.b").getOwner());
        // Entity e1 was created without an access model, yet the administrator's summary shows it
        // as writable.
        assertTrue(views.get("pfEntity.a").isWritable());
    }

    @Test
    void referenceValues() {
        Asset[] a = assets("pfRef");
        Currency usd = CurrencyFactory.getCurrency("USD", "US Dollar");
        ShareBasedPortfolio p1 = shares("pfRef.p", D1, ImmutableMap.of(a[0], 1.0));
        ShareBasedPortfolio p2 = shares("pfRef.p", D2, ImmutableMap.of(a[1], 1.0));
        // The snapshots are saved before any reference value is set, so the values set afterwards
        // reach the store only through savePortfolioReferenceValues.
        dc.savePortfolioSet(ImmutableSet.of(p1, p2));
        p1.setSpecificReferenceValue(new CurrencyValue(usd, 1000.0));
        p2.setSpecificReferenceValue(new CurrencyValue(usd, 2000.0));
        dc.savePortfolioReferenceValues(ImmutableSet.of(p1, p2));
        // The series is read by portfolio name, with the remaining arguments passed as they stand;
        // it is expected to hold one value per snapshot date, here 1000 at D1 and 2000 at D2.
        AttributeTimeSeriesMetadata<CurrencyValue> values = dc.getReferenceValueTimeseriesForPortfolio("pfRef.p", "market.Price", "USD", "Exchange Rate", false);
        assertEquals(ImmutableSortedSet.of(D1, D2), values.getDates());
        assertEquals(new CurrencyValue(usd, 2000.0), values.getValue(D2));
        assertEquals(new CurrencyValue(usd, 1000.0), dc.getPortfolio("pfRef.p", D1).getSpecificReferenceValue());
        // a stored reference value can be taken away again
        p1.setSpecificReferenceValue(null);
        // Saving with a null reference value is expected to clear the stored one.
        dc.savePortfolioReferenceValues(ImmutableSet.of(p1));
        assertNull(dc.getPortfolio("pfRef.p", D1).getSpecificReferenceValue());
        // A portfolio that was never saved is expected to fail with DataException rather than be
        // created.
        assertThrows(DataException.class, () -> dc.savePortfolioReferenceValues(ImmutableSet.of(shares("pfRef.none", D1, ImmutableMap.of()))));
    }

    @Test
    void userReturnsAndDefaults() {
        Asset[] a = assets("pfReturns");
        String n = "pfReturns.p";
        dc.savePortfolio(shares(n, D1, ImmutableMap.of(a[0], 1.0)));
        Map<LocalDate, Double> returns = ImmutableMap.of(D1, 0.015, D2, -0.02);
        dc.putPortfolioUserReturns(n, returns);
        assertEquals(returns, dc.getPortfolioUserReturns(n));
        // After deletion, the returns read back as null, whereas deleted defaults read back as an
        // empty multimap.
        dc.deletePortfolioUserReturns(n);
        assertNull(dc.getPortfolioUserReturns(n));

        // The model key appears twice, and both values are expected to survive a save and load in
        // their original order.
        ImmutableListMultimap<String, String> defaults = ImmutableListMultimap.of("benchmark", "b1", "model", "m1", "model", "m2");
        dc.savePortfolioDefaults(n, PortfolioDefaults.fromStringMultimap(defaults));
        assertEquals(defaults, dc.getPortfolioDefaults(n).toStringMultimap());
        dc.deletePortfolioDefaults(n);
        assertTrue(dc.getPortfolioDefaults(n).toStringMultimap().isEmpty());
        // Returns for an unknown portfolio are expected to throw NullPointerException.
        assertThrows(NullPointerException.class, () -> dc.putPortfolioUserReturns("pfReturns.none", returns));
    }

    @Test
    void createForDateAndFactorMimickingPortfolios() {
        Asset[] a = assets("pfFmp");
        ShareBasedPortfolio p = shares("pfFmp.Momentum", D1, ImmutableMap.of(a[0], 1.0, a[1], 2.0));
        // The copy is stored at D2 while the passed object keeps D1, and since p was never saved
        // at D1, D2 is the only stored date.
        dc.createPortfolioForDate(p, D2);
        assertEquals(D1, p.getDate());
        assertEquals(ImmutableSortedSet.of(D2), dc.getPortfolioDates("pfFmp.Momentum", null, null));
        assertEquals(ImmutableMap.of(a[0], 1.0, a[1], 2.0), values(dc.getPortfolio("pfFmp.Momentum", D2).getHoldings()));
        dc.savePortfolio(shares("pfFmp.Value", D1, ImmutableMap.of(a[1], 5.0)));
        // This portfolio's name starts with the string pfFmp but is expected to be excluded from
        // the lookup by model name. So the test expects the match to go by the part before the
        // dot, not by a plain string prefix.
        dc.savePortfolio(shares("pfFmpOther.Value", D1, ImmutableMap.of(a[1], 5.0)));
        Set<AbstractPortfolio> fmps = dc.getFMPortfolioForModelName("pfFmp", null, null);
        assertEquals(ImmutableSet.of("pfFmp.Momentum", "pfFmp.Value"), fmps.stream().map(AbstractPortfolio::getName).collect(Collectors.toSet()));
        // The name set alone could hide duplicates, so the size check confirms exactly two
        // portfolios come back.
        assertEquals(2, fmps.size());
    }

    @Test
    void portfolioNameForms() {
        Asset[] a = assets("pfNames");
        Tag tag = new Tag("pfNames.tag", "t");
        dc.saveGroup(new Group("pfNames.group", "g", null));
        // The entity's access model ties pfNames.g to the group with group read-only access, and
        // that link is what the by-group lookup below finds.
        dc.createPortfolioEntity(new PortfolioEntity("pfNames.g", null, ImmutableSet.of(tag), null, UnitType.SHARES),
                new AccessModel(TestDatabase.ADMIN, "pfNames.group", PermissionType.GROUP_READ_ONLY));
        ShareBasedPortfolio early = shares("pfNames.early", D1, ImmutableMap.of(a[0], 1.0));
        early.addTag(tag);
        ShareBasedPortfolio grouped = shares("pfNames.g", D2, ImmutableMap.of(a[1], 1.0));
        grouped.addTag(tag);
        // Snapshot early exists only at D1, while g and late exist only at D2; only early and g
        // carry the tag.
        dc.savePortfolioSet(ImmutableSet.of(early, grouped, shares("pfNames.late", D2, ImmutableMap.of(a[1], 1.0))));

        assertEquals(ImmutableSortedSet.of("pfNames.early", "pfNames.g"), dc.getPortfolioNamesForTag(tag));
        // The range D2 to D2 is expected to include late and g but not early, whose only snapshot
        // is at D1.
        SortedSet<String> active = dc.getActivePortfolioNames(D2, D2);
        assertTrue(active.containsAll(ImmutableSet.of("pfNames.late", "pfNames.g")) && !active.contains("pfNames.early"));
        // The tag and the range D1 to D1 together leave only early.
        assertEquals(ImmutableSortedSet.of("pfNames.early"), dc.getActivePortfolioNamesForTag(tag, D1, D1));
        assertEquals(ImmutableSet.of("pfNames.early", "pfNames.g"), dc.getPortfolioNamesByTagAndOwner(tag, TestDatabase.ADMIN));
        assertTrue(dc.getPortfolioNamesByTagAndOwner(tag, "pfNames.nobody").isEmpty());
        // Only g is linked to the group, so it is the sole result; an unknown group throws, and an
        // empty group name throws IllegalArgumentException.
        assertEquals(ImmutableSortedSet.of("pfNames.g"), dc.getPortfolioNamesByTagAndGroup("pfNames.group", tag));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getPortfolioNamesByTagAndGroup("pfNames.none", tag));
        assertThrows(IllegalArgumentException.class, () -> dc.getPortfolioNamesByTagAndGroup("", tag));
    }

    @Test
    void portfoliosFollowTheirAccessModel() {
        Asset[] a = assets("pfAccess");
        UserJobsTest.create(dc, "pfAccess_owner");
        UserJobsTest.create(dc, "pfAccess_other");
        IDataController owner = TestDatabase.signIn("pfAccess_owner", "pfAccess_owner"), other = TestDatabase.signIn("pfAccess_other", "pfAccess_other");
        // A portfolio saved by a signed-in user records that user as its owner, as the
        // administrator's lookup below confirms.
        owner.savePortfolio(shares("pfAccess.p", D1, ImmutableMap.of(a[0], 1.0)));
        assertEquals(ImmutableMap.of(a[0], 1.0), values(owner.getPortfolio("pfAccess.p", D1).getHoldings()));
        assertEquals("pfAccess_owner", dc.getPortfolioAuthorizedEntity("pfAccess.p").getAccessModel().getOwner());
        // For a non-owner, reads give null and the name is left out of listings rather than
        // throwing, while saves and deletes throw PermissionViolationException.
        assertNull(other.getPortfolio("pfAccess.p", D1));
        assertFalse(other.getPortfolioNames().contains("pfAccess.p"));
        assertThrows(PermissionViolationException.class, () -> other.savePortfolio(shares("pfAccess.p", D2, ImmutableMap.of(a[0], 2.0))));
        assertThrows(PermissionViolationException.class, () -> other.deletePortfolios("pfAccess.p"));
    }
}
