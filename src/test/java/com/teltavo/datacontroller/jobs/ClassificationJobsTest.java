/*
 * Exercises the data controller's classification operations against the admin test database. It
 * covers saving and reading classifications by name and date, and the header, name, tag, date and
 * existence queries. It also covers entities, group access and view summaries, the deletion rules,
 * and three defined inputs (bucketized, combined, builder) whose classifications are derived from
 * stored attributes or classifications. Each test prefixes every asset, attribute and
 * classification name with its own tag, such as clSave or clBuck, so tests sharing the database do
 * not collide. The helper simple saves a scheme and its leaf attributes first and returns an
 * unsaved classification, so callers must save it themselves.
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
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.BucketizedClassificationInput;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationBuilderInput;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.classification.CombinedClassificationInput;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.view.ClassificationViewSummary;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class ClassificationJobsTest {
    /**
     * Three month-end dates; D3 is never saved under any test name, so it serves as the "nothing
     * stored here" date.
     */
    private static final LocalDate D1 = new LocalDate(2020, 1, 31);
    private static final LocalDate D2 = new LocalDate(2020, 2, 28);
    private static final LocalDate D3 = new LocalDate(2020, 3, 31);

    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * controller from TestDatabase.admin().
     */
    private final IDataController dc = TestDatabase.admin();

    /**
     * Saves three assets named prefix.A, prefix.B and prefix.C and returns them in that order;
     * tests rely on a[0], a[1] and a[2] being these three.
     */
    private Asset[] assets(String prefix) {
        return saveAssets(dc, prefix + ".A", prefix + ".B", prefix + ".C");
    }

    /**
     * Builds a double attribute tagged CLASSIFICATION_ATTRIBUTE with a fixed description and unit;
     * the caller saves it.
     */
    private static Attribute<Double> attr(String name, LocalDate date, Map<Asset, Double> values) {
        return Attribute.getDoubleInstance(name, "desc", date, UnitType.NUMBER, values, ImmutableSet.of(Tag.CLASSIFICATION_ATTRIBUTE));
    }

    /**
     * Indexes the scheme's leaves by name; with the shared tree the keys are A1, A2 and B1 (or the
     * extra sector's leaf). A repeated leaf name would keep only the last node.
     */
    private static Map<String, ClassificationNode> leaves(ClassificationScheme scheme) {
        Map<String, ClassificationNode> leaves = new HashMap<>();
        for (ClassificationNode n : ClassificationUtils.getAllLeafNodes(scheme)) {
            leaves.put(n.getName(), n);
        }
        return leaves;
    }

    /** Saves the scheme and the leaf attributes, and builds a classification with A1, A2 and B1 filled. */
    private Classification simple(String name, LocalDate date, Asset[] a, double shift, Tag... tags) {
        // The scheme gets the name suffixed with .scheme and no extra sector, so its leaves are
        // A1, A2 and B1; tests that delete it rely on that name.
        ClassificationScheme scheme = ClassificationSchemeJobsTest.scheme(name + ".scheme", date, null);
        dc.saveClassificationScheme(scheme);
        Map<String, ClassificationNode> leaves = leaves(scheme);
        // shift changes only a[0]'s A1 value, so two classifications under one name differ. For
        // example, shift 1 stores 2.0 for a[0] while a[1] stays 0.5.
        Attribute<Double> a1 = attr(name + ".A1", date, ImmutableMap.of(a[0], 1.0 + shift, a[1], 0.5));
        Attribute<Double> a2 = attr(name + ".A2", date, ImmutableMap.of(a[1], 0.5));
        Attribute<Double> b1 = attr(name + ".B1", date, ImmutableMap.of(a[2], 1.0));
        dc.saveAttributeSet(ImmutableSet.of(a1, a2, b1));
        // Leaf attributes carry the same date as the classification, which the save requires, as
        // shown in the wrong-date test below.
        return new Classification(name, "desc " + name, date, scheme,
                ImmutableMap.of(leaves.get("A1"), a1, leaves.get("A2"), a2, leaves.get("B1"), b1), ImmutableSet.copyOf(tags));
    }

    /**
     * Headers compare equal to full classifications (see the header assertions in
     * saveAndGetClassifications), so plain equality does not cover the tree or the values. The
     * scheme root and every leaf's constituent values are therefore compared separately.
     */
    private static void assertSameClassification(Classification want, Classification got) {
        assertEquals(want, got);
        assertEquals(want.getClassificationScheme().getRoot(), got.getClassificationScheme().getRoot());
        for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(want.getClassificationScheme())) {
            assertEquals(values(want.getConstituents(leaf)), values(got.getConstituents(leaf)));
        }
    }

    @Test
    void saveAndGetClassifications() {
        Asset[] a = assets("clSave");
        Tag tag = new Tag("clSave.tag", "t");
        Classification x1 = simple("clSave.x", D1, a, 0, tag), x2 = simple("clSave.x", D2, a, 1, tag);
        Classification y = simple("clSave.y", D2, a, 2);
        // Two dates of one name are saved as a set and a third classification alone, so both save
        // paths are covered.
        dc.saveClassificationSet(ImmutableSet.of(x1, x2));
        dc.saveClassification(y);

        Classification got = dc.getClassification("clSave.x", D1);
        assertSameClassification(x1, got);
        assertEquals("desc clSave.x", got.getDescription());
        assertEquals(ImmutableSet.of(tag), got.getTags());
        assertSameClassification(x2, dc.getClassification("clSave.x", D2));
        // Finds sector A among the root's children by name so that its aggregated constituents can
        // be read.
        ClassificationNode sectorA = got.getClassificationScheme().getRoot().getChildren().stream().filter(n -> n.getName().equals("A")).findFirst().get();
        // Node constituents combine the leaves with their weights, A1 at 0.25 and A2 at 0.75. a[0]
        // = 1.0 × 0.25 = 0.25, and a[1] = 0.5 × 0.25 + 0.5 × 0.75 = 0.5.
        assertEquals(ImmutableMap.of(a[0], 0.25, a[1], 0.5), values(ClassificationUtils.getNodeConstituents(got, sectorA)));
        // Passing an asset set restricts the loaded values to those assets, so A1 at D2 keeps only
        // a[1]'s 0.5 and drops a[0]'s 2.0.
        assertEquals(ImmutableMap.of(a[1], 0.5), values(dc.getClassification("clSave.x", D2, ImmutableSet.of(a[1])).getConstituents(leaves(x2.getClassificationScheme()).get("A1"))));
        // An unknown date or name yields null rather than an exception.
        assertNull(dc.getClassification("clSave.x", D3));
        assertNull(dc.getClassification("clSave.none", D1));

        // Headers come back sorted, here x1 before x2.
        assertEquals(ImmutableSortedSet.of(x1, x2), dc.getClassificationHeaders("clSave.x", null, null));
        assertSameClassification(y, dc.getClassification(dc.getClassificationHeaders("clSave.y", null, null).first()));
        // A null name with the range D2 to D2 matches every name dated D2, so both bounds take in
        // the date itself.
        assertTrue(dc.getClassificationHeaders(null, D2, D2).containsAll(ImmutableSet.of(x2, y)));
        // An open upper bound with a lower bound of D2 leaves out x1, which is dated D1.
        assertEquals(ImmutableSortedSet.of(x2), dc.getClassificationHeadersForTag(tag, D2, null));
        assertTrue(dc.getClassificationNames().containsAll(ImmutableSet.of("clSave.x", "clSave.y")));
        assertEquals(ImmutableSortedSet.of("clSave.x"), dc.getClassificationNamesForTag(tag));
        assertEquals(ImmutableSet.of("clSave.x"), dc.getClassificationNamesByTagAndOwner(tag, TestDatabase.ADMIN));
        // An owner with no classifications yields an empty set, not null.
        assertEquals(ImmutableSet.of(), dc.getClassificationNamesByTagAndOwner(tag, "clSave.nobody"));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForClassificationName("clSave.x"));
        assertTrue(dc.getActiveClassificationNames(D2, D3).containsAll(ImmutableSet.of("clSave.x", "clSave.y")));
        // x's last date is D2, so a range of only D3 does not report it as active.
        assertFalse(dc.getActiveClassificationNames(D3, D3).contains("clSave.x"));
        assertEquals(ImmutableSortedSet.of("clSave.x"), dc.getActiveClassificationNamesForTag(tag, D1, D1));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationDates("clSave.x", null, null));
        // The lower bound D2 is included and the earlier date D1 is dropped.
        assertEquals(ImmutableSortedSet.of(D2), dc.getClassificationDates("clSave.x", D2, D3));
        assertTrue(dc.getClassificationDates(null, null, null).containsAll(ImmutableSet.of(D1, D2)));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationDateRange("clSave.x", null, null));
        // An unknown name yields an empty range, not null.
        assertEquals(ImmutableSortedSet.of(), dc.getClassificationDateRange("clSave.none", null, null));
        assertTrue(dc.classificationExists("clSave.y"));
        assertFalse(dc.classificationExists("clSave.none"));
    }

    @Test
    void leafWithoutConstituentsAndWrongDates() {
        Asset[] a = assets("clLeaf");
        Classification full = simple("clLeaf.x", D1, a, 0);
        ClassificationScheme scheme = full.getClassificationScheme();
        Map<String, ClassificationNode> leaves = leaves(scheme);
        // Only A1 is filled and the tags are null; the other leaves are left without constituents.
        Classification partial = new Classification("clLeaf.x", "d", D1, scheme,
                ImmutableMap.of(leaves.get("A1"), full.getConstituents(leaves.get("A1"))), null);
        dc.saveClassification(partial);
        Classification got = dc.getClassification("clLeaf.x", D1);
        // With shift 0, a[0]'s A1 value is 1.0.
        assertEquals(ImmutableMap.of(a[0], 1.0, a[1], 0.5), values(got.getConstituents(leaves.get("A1"))));
        // A leaf saved without constituents reads back as null, not as an empty map.
        assertNull(got.getConstituents(leaves.get("B1")));
        // leaf attributes must have the classification's date
        Classification wrong = new Classification("clLeaf.y", "d", D2, scheme,
                ImmutableMap.of(leaves.get("A1"), full.getConstituents(leaves.get("A1"))), null);
        assertThrows(IllegalArgumentException.class, () -> dc.saveClassification(wrong));
    }

    @Test
    void entitiesGroupsAndViewSummaries() {
        Tag tag = new Tag("clEnt.tag", "t");
        ClassificationEntity e1 = new ClassificationEntity("clEnt.a", "first", ImmutableSet.of(tag));
        // Null tags are accepted for an entity.
        ClassificationEntity e2 = new ClassificationEntity("clEnt.b", "second", null);
        dc.createClassificationEntity(e1);
        dc.createClassificationEntity(e2);
        ClassificationEntity got = dc.getClassificationEntity("clEnt.a");
        assertEquals(e1, got);
        assertEquals("first", got.getDescription());
        assertEquals(ImmutableSet.of(tag), got.getTags());
        assertNull(dc.getClassificationEntity("clEnt.none"));
        // A null tag means no tag filter; the name set alone selects both entities.
        assertEquals(ImmutableSet.of(e1, e2), dc.getClassificationEntities(null, ImmutableSet.of("clEnt.a", "clEnt.b")));
        // A null name set means no name filter; only e1 carries the tag.
        assertEquals(ImmutableSet.of(e1), dc.getClassificationEntities(tag, null));
        dc.updateClassificationEntity(new ClassificationEntity("clEnt.b", "changed", ImmutableSet.of(tag)));
        assertEquals("changed", dc.getClassificationEntity("clEnt.b").getDescription());
        // After the update e2 also carries the tag, so both pass the tag and name filters.
        assertEquals(ImmutableSet.of(e1, e2), dc.getClassificationEntities(tag, ImmutableSet.of("clEnt.a", "clEnt.b")));
        // Updating an entity that was never created throws instead of creating it.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.updateClassificationEntity(new ClassificationEntity("clEnt.none", "d", null)));

        Asset[] a = assets("clEnt");
        dc.saveClassification(simple("clEnt.c", D2, a, 0, tag));
        // Only the classification saved here with the tag is active at D2; the expected entity is
        // built with null description and tags.
        assertEquals(ImmutableSet.of(new ClassificationEntity("clEnt.c", null, null)), dc.getActiveClassificationEntities(tag, D2, D2));
        assertTrue(dc.getActiveClassificationEntities(null, D2, D2).contains(new ClassificationEntity("clEnt.c", null, null)));
        // The classification is dated D2 only, so it is not active at D3.
        assertFalse(dc.getActiveClassificationEntities(null, D3, D3).contains(new ClassificationEntity("clEnt.c", null, null)));

        dc.saveGroup(new Group("clEnt.g", "d", null));
        // Shares clEnt.a read-only with the new group; the group must be saved before it can be
        // used in the access model.
        AccessModel shared = new AccessModel(TestDatabase.ADMIN, "clEnt.g", PermissionType.GROUP_READ_ONLY);
        dc.saveClassificationAccessModel("clEnt.a", shared);
        assertEquals(ImmutableSortedSet.of("clEnt.a"), dc.getClassificationNamesByTagAndGroup("clEnt.g", tag));
        // A null tag drops the tag filter, and clEnt.a is still the only name shared with the
        // group.
        assertEquals(ImmutableSortedSet.of("clEnt.a"), dc.getClassificationNamesByTagAndGroup("clEnt.g", null));
        // An empty group name is rejected as an argument error.
        assertThrows(IllegalArgumentException.class, () -> dc.getClassificationNamesByTagAndGroup("", tag));

        // Summaries are indexed by name, because the database holds summaries from other tests
        // too.
        Map<String, ClassificationViewSummary> views = new HashMap<>();
        for (ClassificationViewSummary v : dc.getClassificationViewSummaries()) {
            views.put(v.getName(), v);
        }
        assertEquals("clEnt.g", views.get("clEnt.a").getGroup());
        // clEnt.b has no access model saved, so its summary shows the admin as owner and reports
        // it writable for the admin controller.
        assertEquals(TestDatabase.ADMIN, views.get("clEnt.b").getOwner());
        assertEquals(ImmutableSet.of(tag), views.get("clEnt.b").getTags());
        assertTrue(views.get("clEnt.b").isWritable());
    }

    @Test
    void deleteClassifications() {
        Asset[] a = assets("clDel");
        // All three classifications are built by simple, so clDel.x.scheme and clDel.y.scheme are
        // saved alongside them. Only y is tagged CUSTOM_CLASSIFICATION.
        dc.saveClassificationSet(ImmutableSet.of(simple("clDel.x", D1, a, 0), simple("clDel.x", D2, a, 0),
                simple("clDel.y", D1, a, 0, Tag.CUSTOM_CLASSIFICATION)));
        // a scheme in use cannot be deleted
        assertThrows(DataException.class, () -> dc.deleteClassificationScheme("clDel.x.scheme", D1));
        // Removes only the D1 date of clDel.x; the D2 date stays.
        dc.deleteClassification("clDel.x", D1);
        assertEquals(ImmutableSortedSet.of(D2), dc.getClassificationDates("clDel.x", null, null));
        assertNull(dc.getClassification("clDel.x", D1));
        // the scheme date no longer used goes with it; the leaf attributes stay
        assertEquals(ImmutableSortedSet.of(D2), dc.getClassificationSchemeDates("clDel.x.scheme", null, null));
        // The D1 leaf attribute B1 still holds a[2], so deleting a plain classification date keeps
        // its attributes.
        assertEquals(ImmutableSet.of(a[2]), dc.getAttribute("clDel.x.B1", D1).keySet());
        // Deleting by name alone removes every remaining date, and with them the scheme.
        dc.deleteClassification("clDel.x");
        assertFalse(dc.classificationExists("clDel.x"));
        assertFalse(dc.classificationSchemeExists("clDel.x.scheme"));
        // a custom classification takes its leaf attributes with it
        dc.deleteClassification("clDel.y");
        assertFalse(dc.classificationExists("clDel.y"));
        assertNull(dc.getAttribute("clDel.y.B1", D1));
        // An unknown name throws not-found, while an empty name is an argument error.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteClassification("clDel.none"));
        assertThrows(IllegalArgumentException.class, () -> dc.deleteClassification(""));
    }

    @Test
    void bucketizedInput() {
        Asset[] a = assets("clBuck");
        // Saves the size attribute at D1 and D2 with a[2] at 9.0 on D1 and 4.0 on D2, so bucket
        // membership changes between the dates.
        for (LocalDate d : new LocalDate[] { D1, D2 }) {
            dc.saveAttribute(Attribute.getDoubleInstance("clBuck.size", "size", d, UnitType.NUMBER,
                    ImmutableMap.of(a[0], 1.0, a[1], 5.0, a[2], d.equals(D1) ? 9.0 : 4.0), null));
        }
        // Two cut-offs give three named buckets, one more name than cut-offs. With sizes 1, 5 and
        // 9, the cuts at 2 and 6 put a[0], a[1] and a[2] in small, mid and large.
        BucketizedClassificationInput cut = BucketizedClassificationInput.getBucketizedClassificationInputCutOffBuckets("clBuck.cut", "by size",
                "clBuck.size", ImmutableList.of(2.0, 6.0), ImmutableList.of("small", "mid", "large"), null, null, ImmutableSet.of(Tag.EXPOSURE));
        // Unique buckets take their names from the prefix "v" instead of a list; description,
        // dates and tags are left null.
        BucketizedClassificationInput uniq = BucketizedClassificationInput.getBucketizedClassificationInputUniqueBuckets("clBuck.uniq", "unique",
                "clBuck.size", "v", null, null, null);
        dc.saveBucketizedClassificationInput(cut);
        dc.saveBucketizedClassificationInput(uniq);
        BucketizedClassificationInput got = dc.getBucketizedClassificationInput("clBuck.cut");
        assertEquals(cut.getRule(), got.getRule());
        assertEquals(cut.getBucketNames(), got.getBucketNames());
        assertEquals(cut.getCutOffValues(), got.getCutOffValues());
        assertEquals("clBuck.size", got.getSourceAttributeName());
        assertEquals("by size", got.getDescription());
        assertEquals("v", dc.getBucketizedClassificationInput("clBuck.uniq").getBucketNamesPrefix());
        // Nothing is saved as a classification here; the dates of the derived classification are
        // those of its source attribute.
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationDates("clBuck.cut", null, null));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationDateRange("clBuck.cut", null, null));
        assertEquals(2, dc.getClassificationHeaders("clBuck.cut", null, null).size());

        Classification c = dc.getClassification("clBuck.cut", D1);
        Map<String, ClassificationNode> leaves = leaves(c.getClassificationScheme());
        assertEquals(ImmutableSet.of(a[0]), c.getConstituents(leaves.get("small")).keySet());
        assertEquals(ImmutableSet.of(a[1]), c.getConstituents(leaves.get("mid")).keySet());
        assertEquals(ImmutableSet.of(a[2]), c.getConstituents(leaves.get("large")).keySet());
        // At D2 a[2]'s size is 4.0, which lies between the cuts 2 and 6, so mid holds a[1] and
        // a[2].
        assertEquals(ImmutableSet.of(a[1], a[2]), dc.getClassification("clBuck.cut", D2).getConstituents(leaves.get("mid")).keySet());

        // defined classifications are deleted only as a whole
        assertThrows(IllegalArgumentException.class, () -> dc.deleteClassification("clBuck.uniq", D1));
        dc.deleteClassification("clBuck.uniq");
        assertFalse(dc.classificationExists("clBuck.uniq"));
        // Saving an input whose source attribute does not exist is rejected.
        assertThrows(IllegalArgumentException.class, () -> dc.saveBucketizedClassificationInput(BucketizedClassificationInput
                .getBucketizedClassificationInputUniqueBuckets("clBuck.bad", "d", "clBuck.none", "v", null, null, null)));
        // Reading a bucketized name as a combined input throws, while an unknown name returns
        // null.
        assertThrows(IllegalArgumentException.class, () -> dc.getCombinedClassificationInput("clBuck.cut"));
        assertNull(dc.getBucketizedClassificationInput("clBuck.none"));
    }

    @Test
    void combinedInput() {
        Asset[] a = assets("clComb");
        Classification x = simple("clComb.x", D1, a, 0), y = simple("clComb.y", D1, a, 0);
        dc.saveClassificationSet(ImmutableSet.of(x, y));
        // Each pair names a stored classification and the level to take from it; the combined
        // leaves are named by joining the two node names with " / ".
        CombinedClassificationInput in = new CombinedClassificationInput("clComb.c", "combined",
                ImmutableList.of(Pair.of("clComb.x", "Sector"), Pair.of("clComb.y", "Industry")), ImmutableSet.of(Tag.EXPOSURE));
        dc.saveCombinedClassificationInput(in);
        CombinedClassificationInput got = dc.getCombinedClassificationInput("clComb.c");
        assertEquals(in.getClassificationNamesAndLevels(), got.getClassificationNamesAndLevels());
        assertEquals("combined", got.getDescription());
        // The combined classification has only the date D1 that both sources share.
        assertEquals(ImmutableSortedSet.of(D1), dc.getClassificationDates("clComb.c", null, null));
        assertEquals(ImmutableSortedSet.of(D1), dc.getClassificationDateRange("clComb.c", null, null));
        Classification c = dc.getClassification("clComb.c", D1);
        assertEquals(D1, c.getDate());
        Map<String, ClassificationNode> leaves = leaves(c.getClassificationScheme());
        // x's sector A holds a0 with 0.25 and a1 with 0.5, y's industry A1 a0 with 1 and a1 with 0.5
        assertEquals(ImmutableMap.of(a[0], 0.25, a[1], 0.25), values(c.getConstituents(leaves.get("A / A1"))));
        // Sector B of x holds a[2] at 1.0 and industry B1 of y also holds a[2] at 1.0, so the
        // product is 1.0.
        assertEquals(ImmutableMap.of(a[2], 1.0), values(c.getConstituents(leaves.get("B / B1"))));
        assertNull(dc.getCombinedClassificationInput("clComb.none"));

        // A pair list that takes Industry before Sector from the same classification is rejected.
        assertThrows(IllegalArgumentException.class, () -> dc.saveCombinedClassificationInput(new CombinedClassificationInput("clComb.bad", "d",
                ImmutableList.of(Pair.of("clComb.x", "Industry"), Pair.of("clComb.x", "Sector")), null)));
        // A level name that the scheme does not have is rejected.
        assertThrows(IllegalArgumentException.class, () -> dc.saveCombinedClassificationInput(new CombinedClassificationInput("clComb.bad", "d",
                ImmutableList.of(Pair.of("clComb.x", "Nothing")), null)));
        // A source classification that does not exist is reported as a permission violation, not
        // as not-found.
        assertThrows(PermissionViolationException.class, () -> dc.saveCombinedClassificationInput(new CombinedClassificationInput("clComb.bad", "d",
                ImmutableList.of(Pair.of("clComb.none", "Sector")), null)));
    }

    @Test
    void builderInput() {
        Asset[] a = assets("clBld");
        for (LocalDate d : new LocalDate[] { D1, D2 }) {
            // f1 holds a[0] and f2 holds a[1] and a[2], saved at both dates, so the built
            // classification has both dates.
            dc.saveAttributeSet(ImmutableSet.of(attr("clBld.f1", d, ImmutableMap.of(a[0], 1.0)), attr("clBld.f2", d, ImmutableMap.of(a[1], 1.0, a[2], 1.0))));
        }
        // the tree is stored by node names, each child with weight 1
        ClassificationNode l1 = new ClassificationNode("L1", "L1", "L1"), l2 = new ClassificationNode("L2", "L2", "L2");
        ClassificationNode root = new ClassificationNode("clBld.b", "clBld.b", "clBld.b", ImmutableMap.of(l1, 1.0, l2, 1.0));
        // The input lists one level, "Leaf", and maps leaf l1 to attribute clBld.f1 and leaf l2 to
        // clBld.f2.
        ClassificationBuilderInput in = new ClassificationBuilderInput("clBld.b", ImmutableList.of("Leaf"), root,
                ImmutableMap.of(l1, "clBld.f1", l2, "clBld.f2"), "built", ImmutableSet.of(Tag.EXPOSURE));
        dc.saveClassificationBuilderInput(in);
        ClassificationBuilderInput got = dc.getClassificationBuilderInput("clBld.b");
        assertEquals(ImmutableList.of("Leaf"), got.getClassificationLevels());
        // The stored tree reads back equal to the given root.
        assertEquals(root, got.getRootNode());
        assertEquals(in.getLeafNodeAttributeNameMap(), got.getLeafNodeAttributeNameMap());
        assertEquals("built", got.getDescription());
        // The builder classification's dates follow the attribute dates D1 and D2.
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationDates("clBld.b", null, null));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationDateRange("clBld.b", null, null));
        Classification c = dc.getClassification("clBld.b", D2);
        // Leaf l2 takes its constituents from f2, so at D2 it holds a[1] and a[2].
        assertEquals(ImmutableSet.of(a[1], a[2]), c.getConstituents(l2).keySet());
        assertNull(dc.getClassificationBuilderInput("clBld.none"));
        // Reading a builder name as a bucketized input throws, while an unknown builder name
        // returns null.
        assertThrows(IllegalArgumentException.class, () -> dc.getBucketizedClassificationInput("clBld.b"));
    }
}
