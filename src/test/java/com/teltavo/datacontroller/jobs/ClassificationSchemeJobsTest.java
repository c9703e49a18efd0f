/*
 * Exercises the data controller's classification scheme storage against the admin test database:
 * saving and reading by name and date, header, name, tag and date queries, merging across dates,
 * entities with group access and view summaries, and deletion. The static helpers tree and scheme
 * build a fixed two-level tree under a root, and ClassificationJobsTest reuses them to create its
 * schemes. Each test prefixes its names (csSave, csMerge, csEnt, csDel) so tests sharing the
 * database stay apart.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.model.Tag;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.view.ClassificationSchemeViewSummary;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class ClassificationSchemeJobsTest {
    /**
     * Three month-end dates; D3 is never saved under any test name here.
     */
    private static final LocalDate D1 = new LocalDate(2020, 1, 31);
    private static final LocalDate D2 = new LocalDate(2020, 2, 28);
    private static final LocalDate D3 = new LocalDate(2020, 3, 31);

    private final IDataController dc = TestDatabase.admin();

    /** Root - {Sector A - {Industry A1, A2}, Sector B}, with weights. */
    static ClassificationNode tree(String extra) {
        // The third argument is the node code; industries carry three-digit codes under their
        // sector's code.
        ClassificationNode a1 = new ClassificationNode("A1", "Industry A1", "101");
        ClassificationNode a2 = new ClassificationNode("A2", "Industry A2", "102");
        ClassificationNode a = new ClassificationNode("A", "Sector A", "1", ImmutableMap.of(a1, 0.25, a2, 0.75));
        // extra replaces sector B, so "C" yields sector C with leaf C1. The codes 2 and 201 are
        // kept either way.
        String bn = extra == null ? "B" : extra;
        ClassificationNode b = new ClassificationNode(bn, "Sector " + bn, "2",
                ImmutableMap.of(new ClassificationNode(bn + "1", "Industry " + bn + "1", "201"), 1.0));
        // The root has a null code; the sector weights 0.4 and 0.6 sum to 1, as do A1's and A2's.
        return new ClassificationNode("Root", "root", null, ImmutableMap.of(a, 0.4, b, 0.6));
    }

    static ClassificationScheme scheme(String name, LocalDate date, String extra, Tag... tags) {
        // Levels are given without the root; getLevels reads back with "Root" first, while
        // getNonRootLevels returns these two.
        return new ClassificationScheme(name, "desc " + name, date, tree(extra), ImmutableList.of("Sector", "Industry"),
                ImmutableSet.copyOf(tags));
    }

    @Test
    void saveAndGetSchemes() {
        Tag tag = new Tag("csSave.tag", "t");
        // x2 uses extra "C", so the two dates of csSave.x have different trees.
        ClassificationScheme x1 = scheme("csSave.x", D1, null, tag), x2 = scheme("csSave.x", D2, "C", tag);
        ClassificationScheme y = scheme("csSave.y", D2, null);
        dc.saveClassificationSchemeSet(ImmutableSet.of(x1, x2));
        dc.saveClassificationScheme(y);

        ClassificationScheme got = dc.getClassificationScheme("csSave.x", D1);
        assertEquals(x1.getRoot(), got.getRoot());
        assertEquals(ImmutableList.of("Root", "Sector", "Industry"), got.getLevels());
        assertEquals("desc csSave.x", got.getDescription());
        assertEquals(ImmutableSet.of(tag), got.getTags());
        assertEquals(x2.getRoot(), dc.getClassificationScheme("csSave.x", D2).getRoot());
        assertNull(dc.getClassificationScheme("csSave.x", D3));
        assertNull(dc.getClassificationScheme("csSave.none", D1));

        assertEquals(ImmutableSortedSet.of(x1, x2), dc.getClassificationSchemeHeaders("csSave.x", null, null));
        // Headers carry no tree, so the root of a header is null even though headers compare equal
        // to the full schemes.
        assertNull(dc.getClassificationSchemeHeaders("csSave.x", D2, null).first().getRoot());
        // A header can be passed back to load the full scheme with its tree.
        assertEquals(y.getRoot(), dc.getClassificationScheme(dc.getClassificationSchemeHeaders("csSave.y", null, null).first()).getRoot());
        assertTrue(dc.getClassificationSchemeHeaders(null, D2, D2).containsAll(ImmutableSet.of(x2, y)));
        // The lower bound D2 leaves out x1, which is dated D1.
        assertEquals(ImmutableSortedSet.of(x2), dc.getClassificationSchemeHeadersForTag(tag, D2, null));
        assertTrue(dc.getClassificationSchemeNames().containsAll(ImmutableSet.of("csSave.x", "csSave.y")));
        assertEquals(ImmutableSortedSet.of("csSave.x"), dc.getClassificationSchemeNamesForTag(tag));
        assertEquals(ImmutableSet.of("csSave.x"), dc.getClassificationSchemeNamesByTagAndOwner(tag, TestDatabase.ADMIN));
        // An owner with no schemes yields an empty set, not null.
        assertEquals(ImmutableSet.of(), dc.getClassificationSchemeNamesByTagAndOwner(tag, "csSave.nobody"));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForClassificationSchemeName("csSave.x"));
        assertTrue(dc.getActiveClassificationSchemeNames(D2, D3).containsAll(ImmutableSet.of("csSave.x", "csSave.y")));
        // csSave.x has no date at D3, so a range of only D3 does not report it as active.
        assertFalse(dc.getActiveClassificationSchemeNames(D3, D3).contains("csSave.x"));
        assertEquals(ImmutableSortedSet.of("csSave.x"), dc.getActiveClassificationSchemeNamesForTag(tag, D1, D1));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationSchemeDates("csSave.x", null, null));
        assertEquals(ImmutableSortedSet.of(D2), dc.getClassificationSchemeDates("csSave.x", D2, D3));
        assertTrue(dc.getClassificationSchemeDates(null, null, null).containsAll(ImmutableSet.of(D1, D2)));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getClassificationSchemeDateRange("csSave.x", null, null));
        // An unknown name yields an empty range, not null.
        assertEquals(ImmutableSortedSet.of(), dc.getClassificationSchemeDateRange("csSave.none", null, null));
        assertTrue(dc.classificationSchemeExists("csSave.y"));
        assertFalse(dc.classificationSchemeExists("csSave.none"));

        // saving a date again replaces it
        dc.saveClassificationScheme(scheme("csSave.x", D1, "D", tag));
        // The tree with sector D replaces the D1 tree that had sector B.
        assertEquals(tree("D"), dc.getClassificationScheme("csSave.x", D1).getRoot());
    }

    @Test
    void mergedScheme() {
        dc.saveClassificationSchemeSet(ImmutableSet.of(scheme("csMerge.x", D1, null), scheme("csMerge.x", D2, "C")));
        // The merged scheme takes the later date of the range, D2.
        ClassificationScheme merged = dc.getMergedClassificationScheme("csMerge.x", D1, D2);
        assertEquals(D2, merged.getDate());
        assertEquals(ImmutableList.of("Sector", "Industry"), merged.getNonRootLevels());
        ClassificationNode root = merged.getRoot();
        Map<String, ClassificationNode> nodes = new HashMap<>();
        Map<String, Double> weights = new HashMap<>();
        // Walks only the two levels below the root, recording each node and its weight under its
        // parent.
        for (ClassificationNode n : root.getChildren()) {
            nodes.put(n.getName(), n);
            weights.put(n.getName(), root.getWeight(n));
            for (ClassificationNode c : n.getChildren()) {
                weights.put(c.getName(), n.getWeight(c));
            }
        }
        // sectors of both dates, each child with its own weight
        assertEquals(ImmutableSet.of("A", "B", "C"), nodes.keySet());
        assertEquals(0.25, weights.get("A1"));
        assertEquals(0.75, weights.get("A2"));
        assertEquals(0.4, weights.get("A"));
        assertEquals(1.0, weights.get("C1"));
        assertEquals("Sector A", nodes.get("A").getDescription());
        assertEquals("1", nodes.get("A").getCode());
        // A range with no saved dates throws instead of returning an empty scheme.
        assertThrows(DataException.class, () -> dc.getMergedClassificationScheme("csMerge.x", D3, D3));
    }

    @Test
    void entitiesGroupsAndViewSummaries() {
        Tag tag = new Tag("csEnt.tag", "t");
        ClassificationSchemeEntity a = new ClassificationSchemeEntity("csEnt.a", "first", ImmutableSet.of(tag));
        ClassificationSchemeEntity b = new ClassificationSchemeEntity("csEnt.b", "second", null);
        dc.createClassificationSchemeEntity(a);
        dc.createClassificationSchemeEntity(b);
        ClassificationSchemeEntity gotA = dc.getClassificationSchemeEntity("csEnt.a");
        assertEquals("first", gotA.getDescription());
        assertEquals(ImmutableSet.of(tag), gotA.getTags());
        assertNull(dc.getClassificationSchemeEntity("csEnt.none"));
        // The name set alone selects both entities.
        assertEquals(ImmutableSet.of(a, b), dc.getClassificationSchemeEntities(ImmutableSet.of("csEnt.a", "csEnt.b")));
        assertEquals(ImmutableSet.of(a), dc.getClassificationSchemeEntities(tag));
        // Both filters apply together: only a carries the tag.
        assertEquals(ImmutableSet.of(a), dc.getClassificationSchemeEntities(tag, ImmutableSet.of("csEnt.a", "csEnt.b")));
        // The no-argument form lists every entity, including those of other tests, so only
        // containment is checked.
        assertTrue(dc.getClassificationSchemeEntities().containsAll(ImmutableSet.of(a, b)));
        dc.updateClassificationSchemeEntity(new ClassificationSchemeEntity("csEnt.b", "changed", ImmutableSet.of(tag)));
        assertEquals("changed", dc.getClassificationSchemeEntity("csEnt.b").getDescription());
        // After the update b also carries the tag.
        assertEquals(ImmutableSet.of(a, b), dc.getClassificationSchemeEntities(tag));
        // Updating an entity that was never created throws instead of creating it.
        assertThrows(ModelObjectNotFoundException.class,
                () -> dc.updateClassificationSchemeEntity(new ClassificationSchemeEntity("csEnt.none", "d", null)));

        dc.saveGroup(new Group("csEnt.g", "d", null));
        AccessModel shared = new AccessModel(TestDatabase.ADMIN, "csEnt.g", PermissionType.GROUP_READ_ONLY);
        // Shares csEnt.a read-only with the group saved just before.
        dc.saveClassificationSchemeAccessModel("csEnt.a", shared);
        assertEquals(ImmutableSortedSet.of("csEnt.a"), dc.getClassificationSchemeNamesByTagAndGroup("csEnt.g", tag));
        assertEquals(ImmutableSortedSet.of("csEnt.a"), dc.getClassificationSchemeNamesByTagAndGroup("csEnt.g", null));
        // An empty group name is rejected as an argument error.
        assertThrows(IllegalArgumentException.class, () -> dc.getClassificationSchemeNamesByTagAndGroup("", tag));

        Map<String, ClassificationSchemeViewSummary> views = new HashMap<>();
        for (ClassificationSchemeViewSummary v : dc.getClassificationSchemeViewSummaries()) {
            views.put(v.getName(), v);
        }
        assertEquals("csEnt.g", views.get("csEnt.a").getGroup());
        // csEnt.b has no access model saved, so its summary shows the admin as owner and reports
        // it writable for the admin controller.
        assertEquals(TestDatabase.ADMIN, views.get("csEnt.b").getOwner());
        assertEquals(ImmutableSet.of(tag), views.get("csEnt.b").getTags());
        assertTrue(views.get("csEnt.b").isWritable());
    }

    @Test
    void deleteSchemes() {
        // csDel.x gets two dates and csDel.y one.
        dc.saveClassificationSchemeSet(ImmutableSet.of(scheme("csDel.x", D1, null), scheme("csDel.x", D2, null), scheme("csDel.y", D1, null)));
        dc.deleteClassificationScheme("csDel.x", D1);
        assertEquals(ImmutableSortedSet.of(D2), dc.getClassificationSchemeDates("csDel.x", null, null));
        // Deleting a date that is already gone throws not-found.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteClassificationScheme("csDel.x", D1));
        // Deleting by name alone removes the remaining D2 date and the name, and leaves csDel.y
        // untouched.
        dc.deleteClassificationScheme("csDel.x");
        assertFalse(dc.classificationSchemeExists("csDel.x"));
        assertTrue(dc.classificationSchemeExists("csDel.y"));
        // deleting the last date removes the scheme
        dc.deleteClassificationScheme("csDel.y", D1);
        assertFalse(dc.classificationSchemeExists("csDel.y"));
        // An unknown name throws not-found, while an empty name is an argument error.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteClassificationScheme("csDel.none"));
        assertThrows(IllegalArgumentException.class, () -> dc.deleteClassificationScheme(""));
    }
}
