/*
 * Checks factor risk model storage through the admin controller. The model helper builds a model
 * over three saved assets, with three exposure factors, specific risks and a fixed symmetric
 * covariance matrix. It adds a shift so that models on different dates hold different numbers. The
 * tests save such models with each encryption type, in sets, with tags and group access, as bare
 * entities and part by part, then read back headers, dates, names, exposures, covariances and
 * variances, and delete by date, range and name. assertSameModel matches factors by name, so the
 * stored factor order may differ from the built one.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.teltavo.test.TestData.saveAssets;
import static com.teltavo.test.TestData.values;

import com.teltavo.datacontroller.CacheConfigurationFilepaths;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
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
import com.teltavo.model.currency.Currency;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorCovariances;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.riskmodel.SpecificCovariance;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.model.view.FactorRiskModelViewSummary;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

import org.junit.jupiter.api.Test;

class FactorRiskModelJobsTest {
    private static final LocalDate D1 = new LocalDate(2020, 1, 31);
    private static final LocalDate D2 = new LocalDate(2020, 2, 28);
    private static final LocalDate D3 = new LocalDate(2020, 3, 31);

    private final IDataController dc = TestDatabase.admin();

    /**
     * The returned array is used by position: entry i receives the i-th value in attr and in the
     * model helper.
     */
    private Asset[] assets(String prefix) {
        return saveAssets(dc, prefix + ".IBM", prefix + ".CSCO", prefix + ".GOOG");
    }

    /**
     * Pairs v[i] with a[i], so fewer values than assets leaves the last assets out; y1 below
     * passes two values and covers only a[0] and a[1].
     */
    private static Attribute<Double> attr(String name, LocalDate date, Tag tag, Asset[] a, double... v) {
        Attribute<Double> at = Attribute.getInstance(name, "desc", date, UnitType.NUMBER, Double.class);
        at.addTag(tag);
        for (int i = 0; i < v.length; i++) {
            at.put(a[i], v[i]);
        }
        return at;
    }

    /** Built as FactorRiskModelExample builds it. */
    private static FactorRiskModel model(String name, LocalDate date, Asset[] a, double shift) {
        // The shift lands on the diagonal, on asset i for factor i+1, and also on the last asset's
        // specific risk. With shift 1, a[1] in factor2 is 0.25 + 1 = 1.25, as modelParts reads
        // back on D2.
        List<Attribute<Double>> exposures = ImmutableList.of(
                attr(name + ".factor1", date, Tag.EXPOSURE, a, 0.13 + shift, 0.23, 0.33),
                attr(name + ".factor2", date, Tag.EXPOSURE, a, 0.15, 0.25 + shift, 0.35),
                attr(name + ".factor3", date, Tag.EXPOSURE, a, 0.17, 0.27, 0.37 + shift));
        // The matrix is symmetric with a zero diagonal, so every factor variance reads 0.0, and
        // entry (0, 2), 0.75, is the factor1/factor3 covariance.
        RealMatrix cov = new Array2DRowRealMatrix(new double[][] { { 0d, .5d, .75d }, { .5d, 0d, 1d }, { .75, 1d, 0d } });
        // Specific risks are 10, 20 and 30 + shift, with USD as base currency, no tags and the
        // helper's fixed model type.
        return new FactorRiskModel(name, "description", date, attr(name + ".sprisk", date, Tag.SPECIFIC_RISK, a, 10, 20, 30 + shift),
                exposures, cov, new Currency("USD", "desc"), null, ModelType.TELTAVO);
    }

    /** Factors may come back in another order, with the matrix in that order. */
    private static void assertSameModel(FactorRiskModel want, FactorRiskModel got) {
        // The contents are compared separately below: specific risks first, then exposures and
        // covariances by factor name.
        assertEquals(want, got);
        assertEquals(values(want.getSpecificRisks()), values(got.getSpecificRisks()));
        List<String> wn = ImmutableList.copyOf(want.getFactorNames()), gn = ImmutableList.copyOf(got.getFactorNames());
        assertEquals(ImmutableSet.copyOf(wn), ImmutableSet.copyOf(gn));
        for (int i = 0; i < wn.size(); i++) {
            // gi is the position of the wanted factor in the loaded model. If got lists factor3,
            // factor1, factor2, want's entry (0, 2) of 0.75 is compared with got's entry (1, 0).
            int gi = gn.indexOf(wn.get(i));
            assertEquals(values(want.getFactorExposures().get(i)), values(got.getFactorExposures().get(gi)));
            for (int j = 0; j < wn.size(); j++) {
                assertEquals(want.getCovarianceMatrix().getEntry(i, j), got.getCovarianceMatrix().getEntry(gi, gn.indexOf(wn.get(j))));
            }
        }
    }

    @Test
    void saveAndGetExampleModel() {
        Asset[] a = assets("frmEx");
        // m2 uses shift 1, so the two dates differ in their numbers.
        FactorRiskModel m1 = model("frmEx.m", D1, a, 0), m2 = model("frmEx.m", D2, a, 1);
        dc.saveFactorRiskModel(m1, EncryptionType.NONE);
        dc.saveFactorRiskModel(m2, EncryptionType.NONE);
        assertSameModel(m1, dc.getFactorRiskModel("frmEx.m", D1));
        for (FactorRiskModel h : dc.getFactorRiskModelHeaders("frmEx.m", null, null)) {
            // Each header is matched to the expected model by its date and then loaded in full
            // through the header overload.
            assertSameModel(h.getDate().equals(D1) ? m1 : m2, dc.getFactorRiskModel(h));
        }
    }

    @Test
    void saveWithEachEncryptionType() {
        Asset[] a = assets("frmEnc");
        // HIDE_VALUE_AND_MEMBERSHIP stores every asset with market data on the date; one outside
        // the model must not come back
        Asset other = AssetFactory.getSimpleAsset("frmEnc.OTHER");
        // The same price attribute covers the three model assets and other on both dates, and it
        // is saved unencrypted.
        for (LocalDate d : new LocalDate[] { D1, D2 }) {
            dc.saveAttribute(attr("market.frmEnc.price", d, Tag.EXPOSURE, new Asset[] { a[0], a[1], a[2], other }, 1, 2, 3, 4),
                    EncryptionType.NONE);
        }
        // Each encryption constant gets its own model name, frmEnc. followed by the constant. Each
        // model is saved on D1 and D2 and must report its own type back.
        for (EncryptionType e : EncryptionType.values()) {
            String n = "frmEnc." + e;
            FactorRiskModel m1 = model(n, D1, a, 0), m2 = model(n, D2, a, 0.5);
            dc.saveFactorRiskModel(m1, e);
            dc.saveFactorRiskModel(m2, e);
            assertSameModel(m1, dc.getFactorRiskModel(n, D1));
            assertSameModel(m2, dc.getFactorRiskModel(n, D2));
            assertEquals(e, dc.isFactorRiskModelEncrypted(n));
        }
        // A HashMap is used because the unknown name maps to null, which Guava's ImmutableMap
        // rejects; areFactorRiskModelsEncrypted is expected to return null for that name.
        Map<String, EncryptionType> enc = new HashMap<>();
        enc.put("frmEnc.NONE", EncryptionType.NONE);
        enc.put("frmEnc.HIDE_VALUE", EncryptionType.HIDE_VALUE);
        enc.put("frmEnc.nothing", null);
        assertEquals(enc, dc.areFactorRiskModelsEncrypted(enc.keySet()));
        // the encryption of a saved model cannot change; a save without one keeps it
        FactorRiskModel m3 = model("frmEnc.NONE", D3, a, 2);
        // frmEnc.NONE was saved with NONE, so asking for HIDE_VALUE on a new date is refused.
        assertThrows(IllegalArgumentException.class, () -> dc.saveFactorRiskModel(m3, EncryptionType.HIDE_VALUE));
        dc.saveFactorRiskModel(model("frmEnc.HIDE_VALUE", D3, a, 2));
        assertEquals(EncryptionType.HIDE_VALUE, dc.isFactorRiskModelEncrypted("frmEnc.HIDE_VALUE"));
    }

    @Test
    void saveSetAndFindModels() {
        Asset[] a = assets("frmSet");
        Tag tag = new Tag("frmSet.tag", "t");
        FactorRiskModel x1 = model("frmSet.x", D1, a, 0), x2 = model("frmSet.x", D2, a, 1);
        // y1 covers only a[0] and a[1]. It has one factor with a 1x1 covariance matrix, EUR as
        // base currency, the tag and type CUSTOM.
        FactorRiskModel y1 = new FactorRiskModel("frmSet.y", "custom", D2, attr("frmSet.y.sp", D2, Tag.SPECIFIC_RISK, a, 1, 2),
                ImmutableList.of(attr("frmSet.y.f", D2, Tag.EXPOSURE, a, 3, 4)), new Array2DRowRealMatrix(new double[][] { { 2 } }),
                new Currency("EUR", "euro"), ImmutableSet.of(tag), ModelType.CUSTOM);
        // x1 and x2 get the tag after construction, because the helper builds them untagged.
        x1.setTags(ImmutableSet.of(tag));
        x2.setTags(ImmutableSet.of(tag));
        dc.saveFactorRiskModelSet(ImmutableSet.of(x1, x2, y1), EncryptionType.NONE);
        // without an encryption type only a stored model can be saved
        FactorRiskModel z = model("frmSet.z", D3, a, 0);
        assertThrows(ModelObjectNotFoundException.class, () -> dc.saveFactorRiskModelSet(ImmutableSet.of(z)));
        dc.saveFactorRiskModel(z, EncryptionType.NONE);
        // Now z is stored, so the set save without a type replaces it; shift 1 makes a[2]'s
        // specific risk 30 + 1 = 31.0.
        dc.saveFactorRiskModelSet(ImmutableSet.of(model("frmSet.z", D3, a, 1)));
        assertEquals(31.0, dc.getFactorRiskModel("frmSet.z", D3).getSpecificRisks().get(a[2]));
        assertSameModel(x2, dc.getFactorRiskModel("frmSet.x", D2));
        assertSameModel(y1, dc.getFactorRiskModel("frmSet.y", D2));
        assertEquals("EUR", dc.getFactorRiskModel("frmSet.y", D2).getBaseCurrency().getID());
        // A date the model lacks and an unknown name both give null.
        assertNull(dc.getFactorRiskModel("frmSet.y", D1));
        assertNull(dc.getFactorRiskModel("frmSet.none", D1));

        assertEquals(ImmutableSortedSet.of(x1, x2), dc.getFactorRiskModelHeaders("frmSet.x", null, null));
        assertEquals(ImmutableSortedSet.of(x2), dc.getFactorRiskModelHeaders("frmSet.x", D2, D3));
        assertTrue(dc.getFactorRiskModelHeaders(null, null, null).containsAll(ImmutableSet.of(x1, x2, y1)));
        assertEquals(ImmutableSortedSet.of(x1, x2, y1), dc.getFactorRiskModelHeadersForTag(tag, null, null));
        // From D2 to D2 only x2 and y1 fall inside, since x1 is on D1.
        assertEquals(ImmutableSortedSet.of(x2, y1), dc.getFactorRiskModelHeadersForTag(tag, D2, D2));
        assertTrue(dc.getFactorRiskModelNames().containsAll(ImmutableSet.of("frmSet.x", "frmSet.y", "frmSet.z")));
        assertEquals(ImmutableSortedSet.of("frmSet.x", "frmSet.y"), dc.getFactorRiskModelNamesForTag(tag));
        assertEquals(ImmutableSet.of("frmSet.x", "frmSet.y"), dc.getFactorRiskModelNamesByTagAndOwner(tag, TestDatabase.ADMIN));
        // An owner with no models gives an empty set, not an error.
        assertEquals(ImmutableSet.of(), dc.getFactorRiskModelNamesByTagAndOwner(tag, "frmSet.nobody"));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForFactorRiskModelName("frmSet.y"));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getFactorRiskModelDates("frmSet.x", null, null));
        // A D1 end keeps only D1, and a D2 start below keeps only D2. The unknown name gets an
        // empty set from the date range call.
        assertEquals(ImmutableSortedSet.of(D1), dc.getFactorRiskModelDates("frmSet.x", null, D1));
        assertTrue(dc.getFactorRiskModelDates(null, null, null).containsAll(ImmutableSet.of(D1, D2, D3)));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getFactorRiskModelDateRange("frmSet.x", null, null));
        assertEquals(ImmutableSortedSet.of(D2), dc.getFactorRiskModelDateRange("frmSet.x", D2, null));
        assertEquals(ImmutableSortedSet.of(), dc.getFactorRiskModelDateRange("frmSet.none", null, null));
        assertTrue(dc.factorRiskModelExists("frmSet.x"));
        assertFalse(dc.factorRiskModelExists("frmSet.none"));
        // y was built as CUSTOM and x by the helper, so only y counts as custom, and being custom
        // does not make the check two lines down true.
        assertTrue(dc.isCustomRiskModel("frmSet.y"));
        assertFalse(dc.isCustomRiskModel("frmSet.x"));
        assertFalse(dc.isNonTeltavoRiskModel("frmSet.y"));
        assertTrue(dc.getActiveFactorRiskModelNames(D2, D2).containsAll(ImmutableSet.of("frmSet.x", "frmSet.y")));
        // z has only D3, so it is not active on D2.
        assertFalse(dc.getActiveFactorRiskModelNames(D2, D2).contains("frmSet.z"));
        // On D1 only x has a date, because y starts on D2.
        assertEquals(ImmutableSortedSet.of("frmSet.x"), dc.getActiveFactorRiskModelNamesForTag(tag, D1, D1));
        assertEquals(ImmutableSet.of("frmSet.x"), dc.getActiveFactorRiskModelEntities(D1, D1, tag).stream()
                .map(FactorRiskModelEntity::getName).collect(Collectors.toSet()));
    }

    @Test
    void groupsOwnersAndViewSummaries() {
        Asset[] a = assets("frmGrp");
        Tag tag = new Tag("frmGrp.tag", "t");
        // Creates the group that the access model below names.
        dc.saveGroup(new Group("frmGrp.g", "d", null));
        FactorRiskModel x = model("frmGrp.x", D1, a, 0), y = model("frmGrp.y", D1, a, 0);
        x.setTags(ImmutableSet.of(tag));
        y.setTags(ImmutableSet.of(tag));
        dc.saveFactorRiskModelSet(ImmutableSet.of(x, y), EncryptionType.NONE);
        // Owner ADMIN, group frmGrp.g, read-only for the group. Only x receives it, so the group
        // lookups return x alone, with or without the tag.
        AccessModel shared = new AccessModel(TestDatabase.ADMIN, "frmGrp.g", PermissionType.GROUP_READ_ONLY);
        dc.saveFactorRiskModelAccessModel("frmGrp.x", shared);
        assertEquals(ImmutableSortedSet.of("frmGrp.x"), dc.getFactorRiskModelNamesByTagAndGroup("frmGrp.g", tag));
        assertEquals(ImmutableSortedSet.of("frmGrp.x"), dc.getFactorRiskModelNamesByTagAndGroup("frmGrp.g", null));
        // An unknown group fails as not found, and an empty name fails as an illegal argument.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getFactorRiskModelNamesByTagAndGroup("frmGrp.none", tag));
        assertThrows(IllegalArgumentException.class, () -> dc.getFactorRiskModelNamesByTagAndGroup("", tag));

        Map<String, FactorRiskModelViewSummary> views = new HashMap<>();
        for (FactorRiskModelViewSummary v : dc.getFactorRiskModelViewSummaries()) {
            views.put(v.getName(), v);
        }
        assertEquals("frmGrp.g", views.get("frmGrp.x").getGroup());
        assertEquals(TestDatabase.ADMIN, views.get("frmGrp.y").getOwner());
        assertEquals(ImmutableSet.of(tag), views.get("frmGrp.y").getTags());
        // x reports writable although its group access is read-only; the reading controller is
        // ADMIN, its owner.
        assertTrue(views.get("frmGrp.x").isWritable());
    }

    @Test
    void entities() {
        Tag tag = new Tag("frmEnt.tag", "t");
        // Two constructor forms are used: five arguments, and six with an extra string before the
        // encryption type.
        FactorRiskModelEntity e1 = new FactorRiskModelEntity("frmEnt.a", "first", ImmutableSet.of(tag), EncryptionType.NONE, ModelType.CUSTOM);
        FactorRiskModelEntity e2 = new FactorRiskModelEntity("frmEnt.b", "second", null, "frmEnt.b.sr", EncryptionType.HIDE_VALUE,
                ModelType.NON_TELTAVO);
        dc.createFactorRiskModelEntity(e1);
        dc.createFactorRiskModelEntity(e2);
        assertEquals(e1, dc.getFactorRiskModelEntity("frmEnt.a"));
        assertEquals(e2, dc.getFactorRiskModelEntity("frmEnt.b"));
        assertNull(dc.getFactorRiskModelEntity("frmEnt.none"));
        assertEquals(ImmutableSet.of(e1, e2), dc.getFactorRiskModelEntities(null, ImmutableSet.of("frmEnt.a", "frmEnt.b")));
        assertEquals(ImmutableSet.of(e1), dc.getFactorRiskModelEntities(tag, null));
        assertTrue(dc.isNonTeltavoRiskModel("frmEnt.b"));
        // The update changes the description, drops the tags and sets the extra string; the check
        // after it expects the stored entity to equal the new one.
        FactorRiskModelEntity e1b = new FactorRiskModelEntity("frmEnt.a", "changed", null, "frmEnt.a.sr2", EncryptionType.NONE,
                ModelType.CUSTOM);
        dc.updateFactorRiskModelEntity(e1b);
        assertEquals(e1b, dc.getFactorRiskModelEntity("frmEnt.a"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateFactorRiskModelEntity(
                new FactorRiskModelEntity("frmEnt.none", "d", null, EncryptionType.NONE, ModelType.CUSTOM)));
        // a NON_TELTAVO model may not carry the word in its name; the type may not change
        assertThrows(IllegalArgumentException.class, () -> dc.createFactorRiskModelEntity(
                new FactorRiskModelEntity("frmEnt.myTeltavo", "d", null, EncryptionType.NONE, ModelType.NON_TELTAVO)));
        // frmEnt.a exists as CUSTOM, so creating it again with another model type is refused.
        assertThrows(IllegalArgumentException.class, () -> dc.createFactorRiskModelEntity(
                new FactorRiskModelEntity("frmEnt.a", "d", null, EncryptionType.NONE, ModelType.TELTAVO)));
    }

    @Test
    void modelParts() throws Exception {
        Asset[] a = assets("frmPart");
        String n = "frmPart.m";
        FactorRiskModel m1 = model(n, D1, a, 0), m2 = model(n, D2, a, 1);
        // Only m1 gets specific covariances, for the pairs a[0]/a[1] and a[1]/a[2].
        m1.setSpecificCovariances(ImmutableSet.of(new SpecificCovariance(a[0], a[1], 0.5), new SpecificCovariance(a[1], a[2], 0.7)));
        dc.saveFactorRiskModelSet(ImmutableSet.of(m1, m2), EncryptionType.NONE);

        assertEquals(ImmutableSet.of(n + ".factor1", n + ".factor2", n + ".factor3"), dc.getFactorNames(n, D1));
        FactorCovariances cov = dc.getFactorCovariances(n, D1);
        assertEquals(0.75, cov.getCovariance(n + ".factor1", n + ".factor3"));
        // Lookup works in either order: (factor3, factor2) reads matrix entry (2, 1), which is
        // 1.0.
        assertEquals(1.0, cov.getCovariance(n + ".factor3", n + ".factor2"));
        assertEquals(ImmutableMap.of(a[0], 10.0, a[1], 20.0), values(dc.getSpecificRisks(n, D1, ImmutableSet.of(a[0], a[1]))));
        assertEquals(m1.getSpecificCovariances(), dc.getSpecificCovariances(n, D1, null));
        // The asset filter keeps a pair only when both of its assets are in the set: a[1]/a[2] is
        // dropped because a[2] is outside.
        assertEquals(ImmutableSet.of(new SpecificCovariance(a[0], a[1], 0.5)), dc.getSpecificCovariances(n, D1, ImmutableSet.of(a[0], a[1])));
        assertEquals(m1.getSpecificCovariances(), dc.getFactorRiskModel(n, D1).getSpecificCovariances());
        // the caching controller holds the whole model after a full read, and still restricts
        IDataController cached = DirectDataControllerFactory.getInstanceWithCache(TestDatabase.dsp(), TestDatabase.ADMIN,
                DigestUtilHelper.scrambleString(TestDatabase.ADMIN), CacheConfigurationFilepaths.getDefaults());
        // The full read comes first; the restricted read after it is still expected to drop
        // a[1]/a[2], as the direct controller does.
        assertEquals(m1.getSpecificCovariances(), cached.getFactorRiskModel(n, D1).getSpecificCovariances());
        assertEquals(ImmutableSet.of(new SpecificCovariance(a[0], a[1], 0.5)), cached.getSpecificCovariances(n, D1, ImmutableSet.of(a[0], a[1])));

        Attribute<Double> f2 = dc.getFactorExposure(n, n + ".factor2", D2, null);
        assertEquals(ImmutableMap.of(a[0], 0.15, a[1], 1.25, a[2], 0.35), values(f2));
        // Restricted to two factors and a[2]; factor3 on D1 holds a[2] at 0.37, its unshifted
        // value.
        Map<String, Attribute<Double>> ex = dc.getFactorExposures(n, ImmutableSet.of(n + ".factor1", n + ".factor3"), D1, ImmutableSet.of(a[2]));
        assertEquals(ImmutableSet.of(n + ".factor1", n + ".factor3"), ex.keySet());
        assertEquals(ImmutableMap.of(a[2], 0.37), values(ex.get(n + ".factor3")));
        // A null factor set returns all three factors.
        assertEquals(3, dc.getFactorExposures(n, null, D1, null).size());
        assertNull(dc.getFactorExposure(n, n + ".factor2", D3, null));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getFactorExposureDates(n, n + ".factor1", null, null));
        assertEquals(ImmutableSortedSet.of(D2), dc.getFactorExposureDates(n, n + ".factor1", D2, D2));
        assertEquals(ImmutableSortedSet.of(), dc.getFactorExposureDates(n, "frmPart.none", null, null));
        // A start after the end is refused, while an unknown factor gives an empty set.
        assertThrows(IllegalArgumentException.class, () -> dc.getFactorExposureDates(n, n + ".factor1", D2, D1));
        // Variances are read off the diagonal for each date; the helper's matrix has zeros there,
        // so D1 gives 0.0 for each factor.
        Map<LocalDate, Map<String, Double>> var = dc.getFactorVariances(n, null, null);
        assertEquals(ImmutableMap.of(n + ".factor1", 0.0, n + ".factor2", 0.0, n + ".factor3", 0.0), var.get(D1));
        assertEquals(ImmutableSet.of(D1, D2), var.keySet());
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getAssetDatesInFactorRiskModel(n, a[0]));
        // Both the specific-risk attribute and a factor attribute of the model report n as
        // referencing them on D1.
        assertEquals(ImmutableSet.of(n), dc.getModelsReferencingAttribute(n + ".sprisk", D1));
        assertEquals(ImmutableSet.of(n), dc.getModelsReferencingAttribute(n + ".factor1", D1));

        // covariances saved on their own replace those of the date
        List<String> names = ImmutableList.of(n + ".factor1", n + ".factor2", n + ".factor3");
        // The names list sets the row and column order: (factor3, factor2) is entry (2, 1), which
        // is 5, and the diagonal 1, 4, 6 becomes the variances.
        dc.saveFactorCovariances(n, D2, new Array2DRowRealMatrix(new double[][] { { 1, 2, 3 }, { 2, 4, 5 }, { 3, 5, 6 } }), names);
        cov = dc.getFactorCovariances(n, D2);
        assertEquals(5.0, cov.getCovariance(n + ".factor3", n + ".factor2"));
        assertEquals(6.0, cov.getCovariance(n + ".factor3", n + ".factor3"));
        assertEquals(ImmutableMap.of(n + ".factor1", 1.0, n + ".factor2", 4.0, n + ".factor3", 6.0), dc.getFactorVariances(n, D2, D2).get(D2));
        // A list naming an unknown factor fails, and the next line shows that D2's matrix was left
        // as it was.
        assertThrows(DataException.class, () -> dc.saveFactorCovariances(n, D2,
                new Array2DRowRealMatrix(new double[][] { { 9, 9, 9 }, { 9, 9, 9 }, { 9, 9, 9 } }), ImmutableList.of(n + ".factor1", n + ".factor2", n + ".none")));
        assertEquals(6.0, dc.getFactorCovariances(n, D2).getCovariance(n + ".factor3", n + ".factor3"));
        Set<SpecificCovariance> sc = ImmutableSet.of(new SpecificCovariance(a[0], a[2], 0.1), new SpecificCovariance(a[2], a[1], 0.2));
        // m2 had no specific covariances; these two are saved and read back exactly as given.
        dc.saveSpecificCovariances(n, D2, sc);
        assertEquals(sc, dc.getSpecificCovariances(n, D2, null));

        // D3 has no model. Covariances, factor names and specific covariances fail as not found
        // there, while specific risks give null.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getFactorCovariances(n, D3));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getFactorNames("frmPart.none", D1));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getSpecificCovariances(n, D3, null));
        assertNull(dc.getSpecificRisks(n, D3, null));
    }

    @Test
    void deleteModels() {
        Asset[] a = assets("frmDel");
        // al starts with the model name and is an attribute of its own, with aliases on D2 and D3
        // that point at its D1 value.
        String x = "frmDel.x", al = x + ".alias";
        FactorRiskModel x1 = model(x, D1, a, 0), x3 = model(x, D3, a, 2);
        x1.setSpecificCovariances(ImmutableSet.of(new SpecificCovariance(a[0], a[1], 0.5)));
        x3.setSpecificCovariances(ImmutableSet.of(new SpecificCovariance(a[1], a[2], 0.7)));
        // x gets D1, D2 and D3, with specific covariances only on D1 and D3; y gets D1 only.
        dc.saveFactorRiskModelSet(ImmutableSet.of(x1, model(x, D2, a, 1), x3, model("frmDel.y", D1, a, 0)), EncryptionType.NONE);
        dc.saveAttribute(attr(al, D1, Tag.EXPOSURE, a, 1));
        dc.saveAttributeAlias(al, D2, al, D1);
        dc.saveAttributeAlias(al, D3, al, D1);

        // deleting one date keeps the dates before and after it whole
        dc.deleteFactorRiskModel(x, D2);
        assertEquals(ImmutableSortedSet.of(D1, D3), dc.getFactorRiskModelDates(x, null, null));
        assertNull(dc.getFactorRiskModel(x, D2));
        for (FactorRiskModel m : ImmutableList.of(x1, x3)) {
            FactorRiskModel got = dc.getFactorRiskModel(x, m.getDate());
            assertSameModel(m, got);
            assertEquals(m.getSpecificCovariances(), got.getSpecificCovariances());
        }
        // Deleting x on D2 also removed al's alias on D2, while the D3 alias still points at D1.
        assertNull(dc.getAttributeAlias(al, D2));
        assertEquals(Pair.of(al, D1), dc.getAttributeAlias(al, D3));

        // Given D3, the range delete removes x's D3 model and al's D3 alias and keeps D1.
        dc.deleteFactorRiskModelForDateRange(x, D3);
        assertEquals(ImmutableSortedSet.of(D1), dc.getFactorRiskModelDates(x, null, null));
        assertNull(dc.getAttributeAlias(al, D3));
        dc.deleteFactorRiskModel("frmDel.x");
        assertFalse(dc.factorRiskModelExists("frmDel.x"));
        assertTrue(dc.factorRiskModelExists("frmDel.y"));
        assertEquals(ImmutableSortedSet.of(D1), dc.getFactorRiskModelDates("frmDel.y", null, null));
        // After the whole-model delete, a second delete of the same name fails as not found.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteFactorRiskModel("frmDel.x"));
    }
}
