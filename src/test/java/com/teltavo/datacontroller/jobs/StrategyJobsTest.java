/*
 * Exercises the strategy operations of the data controller against the shared test database,
 * mostly signed in as admin. A static builder assembles a strategy with every part filled:
 * options, local universe, two objective terms, two objectives and two constraints. A comparison
 * helper checks a stored copy part by part. It turns each part into strings, entry lists or a map
 * keyed by name, so the returned object types and constraint order don't affect the result. Each
 * test uses its own name prefix, which keeps its rows apart from those of other tests on the same
 * database. The tests cover whole strategies, renames, partial saves, piecewise edits of terms,
 * objectives and constraints, and per-user access.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.strategy.Constraint;
import com.teltavo.model.strategy.ConstraintSelection;
import com.teltavo.model.strategy.ConstraintType;
import com.teltavo.model.strategy.ElementType;
import com.teltavo.model.strategy.LocalUniverse;
import com.teltavo.model.strategy.Objective;
import com.teltavo.model.strategy.ObjectiveTerm;
import com.teltavo.model.strategy.ObjectiveTermType;
import com.teltavo.model.strategy.ObjectiveTermValue;
import com.teltavo.model.strategy.Strategy;
import com.teltavo.model.strategy.StrategyOptions;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class StrategyJobsTest {
    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test gets
     * its own admin controller.
     */
    private final IDataController dc = TestDatabase.admin();

    /**
     * The properties hold the key "scale" twice. A list multimap keeps both values in order, so
     * the property comparisons below check that repeated keys survive a round trip.
     */
    private static final ObjectiveTerm RISK = new ObjectiveTerm("risk", ObjectiveTermType.RISK,
            ImmutableListMultimap.of("model", "US1", "scale", "1", "scale", "2"));
    /**
     * The objective term values below refer to these same instances, tying each objective to terms
     * saved in the same strategy.
     */
    private static final ObjectiveTerm RET = new ObjectiveTerm("ret", ObjectiveTermType.EXPECTED_RETURN,
            ImmutableListMultimap.of("attribute", "alpha"));

    /**
     * Builds a new strategy with every stored part filled, so one save and get touches each of
     * them. Calling it twice with one name gives two distinct objects with equal content, which
     * the access test relies on.
     */
    private static Strategy strategy(String name) {
        Strategy s = new Strategy(name, "desc " + name, new LocalDate(2021, 3, 1));
        // The renaming test later saves the opposite pattern, so that every flag changes.
        s.setOptions(new StrategyOptions(true, false, true, false, true, false));
        LocalUniverse lu = new LocalUniverse();
        // One include of an asset and one exclude of a classification node, covering both action
        // types.
        lu.includeExcludeEntry(new LocalUniverse.Entry("IBM", ElementType.ASSET, LocalUniverse.ActionType.INCLUDE));
        lu.includeExcludeEntry(new LocalUniverse.Entry("Energy", ElementType.CLASSIFICATION_NODE, LocalUniverse.ActionType.EXCLUDE));
        s.setLocalUniverse(lu);
        s.addObjectiveTerm(RISK);
        s.addObjectiveTerm(RET);
        // The trailing flag is true here and false on "minrisk", so both of its values are stored
        // and compared.
        s.addObjective(new Objective("utility", Objective.TargetType.MAXIMIZE,
                ImmutableSet.of(new ObjectiveTermValue(RET, 1.0, 0), new ObjectiveTermValue(RISK, -0.5, 1)), true));
        s.addObjective(new Objective("minrisk", Objective.TargetType.MINIMIZE, ImmutableSet.of(new ObjectiveTermValue(RISK, 1.0, 0)), false));
        // A constraint with no selections checks that an empty selection set comes back intact.
        s.addConstraint(new Constraint("budget", ConstraintType.BUDGET, 0, 1, ImmutableListMultimap.of("total", "1"), ImmutableSet.of()));
        // The first selection sets the early numbers and leaves the later fields null. The second
        // fills the fields the first left null, so each field is stored both null and set.
        s.addConstraint(new Constraint("holding", ConstraintType.ASSET_HOLDING, 1, 2, ImmutableListMultimap.of("unit", "weight"),
                ImmutableSet.of(new ConstraintSelection("IBM", ElementType.ASSET, 1.0, 0.0, 0.1, null, null, null, null, null, null, 0),
                        new ConstraintSelection("beta", ElementType.ATTRIBUTE, 2.0, null, null, "lo", ElementType.ATTRIBUTE, "hi",
                                ElementType.ATTRIBUTE, 3.0, 0.5, 1))));
        return s;
    }

    /**
     * Compares universes by the string form of each action entry, in the returned order.
     */
    private static List<String> entries(LocalUniverse lu) {
        return lu.getActionEntries().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Keyed by constraint name, so the order of getConstraints doesn't matter. The selection is
     * copied into a HashSet so that set equality ignores the collection type returned.
     */
    private static Map<String, List<Object>> constraints(Strategy s) {
        return s.getConstraints().stream().collect(Collectors.toMap(Constraint::getName,
                c -> Arrays.asList(c.getType(), c.getPosition(), c.getPriority(), c.getProperties(), new HashSet<>(c.getSelection()))));
    }

    /**
     * The name is not compared; callers fetch the strategy by that name already. Options, terms
     * and objectives are compared through their string forms.
     */
    private static void assertSameStrategy(Strategy want, Strategy got) {
        assertEquals(want.getDescription(), got.getDescription());
        assertEquals(want.getDate(), got.getDate());
        assertEquals(want.getOptions().toString(), got.getOptions().toString());
        assertEquals(entries(want.getLocalUniverse()), entries(got.getLocalUniverse()));
        assertEquals(want.getObjectiveTerms().toString(), got.getObjectiveTerms().toString());
        assertEquals(want.getObjectives().toString(), got.getObjectives().toString());
        assertEquals(constraints(want), constraints(got));
    }

    @Test
    void saveGetAndDeleteStrategies() {
        Strategy a = strategy("stSave.a"), b = strategy("stSave.b");
        // Both strategies are saved in a single call.
        dc.saveStrategySet(ImmutableSet.of(a, b));
        assertSameStrategy(a, dc.getStrategy("stSave.a"));
        // The access test shows that a strategy with only a name equals a stored full one, so this
        // checks presence by name.
        assertTrue(dc.getAllStrategies().containsAll(ImmutableSet.of(a, b)));
        assertTrue(dc.getStrategyNames().containsAll(ImmutableSet.of("stSave.a", "stSave.b")));
        assertTrue(dc.strategyExists("stSave.b"));
        dc.saveStrategy(strategy("stSave.c"));
        dc.deleteStrategy("stSave.c");
        dc.deleteStrategySet(ImmutableSet.of("stSave.a", "stSave.b"));
        assertFalse(dc.strategyExists("stSave.a"));
        // A missing strategy reads as null, but deleting one throws. A blank name is rejected with
        // IllegalArgumentException.
        assertNull(dc.getStrategy("stSave.b"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteStrategy("stSave.a"));
        assertThrows(IllegalArgumentException.class, () -> dc.getStrategy(" "));
    }

    @Test
    void renameStrategyAndItsOptionsAndUniverse() {
        Strategy s = strategy("stRename.old");
        dc.saveStrategy(s);
        dc.renameStrategy(s, "stRename.new");
        // After the rename, the old name is gone and the full content is found under the new name.
        assertFalse(dc.strategyExists("stRename.old"));
        assertSameStrategy(s, dc.getStrategy("stRename.new"));

        StrategyOptions options = new StrategyOptions(false, true, false, true, false, true);
        dc.saveStrategyOptions("stRename.new", options);
        assertEquals(options.toString(), dc.getStrategyOptions("stRename.new").toString());
        LocalUniverse lu = new LocalUniverse();
        lu.includeExcludeEntry(new LocalUniverse.Entry("Tech", ElementType.GROUP, LocalUniverse.ActionType.INCLUDE));
        lu.includeExcludeEntry(new LocalUniverse.Entry("MSFT", ElementType.ASSET, LocalUniverse.ActionType.EXCLUDE));
        // The expected entries are only Tech and MSFT, so saving a universe replaces the old IBM
        // and Energy entries rather than adding to them.
        dc.saveStrategyLocalUniverse("stRename.new", lu);
        assertEquals(entries(lu), entries(dc.getStrategyLocalUniverse("stRename.new")));
        // Options of an unknown strategy read as null.
        assertNull(dc.getStrategyOptions("stRename.none"));
        // Renaming a strategy that was never saved fails with a DataException.
        assertThrows(com.teltavo.idatacontroller.exception.DataException.class,
                () -> dc.renameStrategy(new Strategy("stRename.none", null, null), "stRename.x"));
    }

    @Test
    void objectivesAndTermsAndConstraints() {
        String n = "stParts";
        // Saved with no parts and no date, so every part below is added piece by piece.
        dc.saveStrategy(new Strategy(n, "parts", null));
        dc.saveObjectiveTerms(n, ImmutableSortedSet.of(RISK, RET));
        assertEquals(ImmutableSortedSet.of(RISK, RET).toString(), dc.getObjectiveTerms(n).toString());
        // RISK carries "scale" twice; the comparison checks both values are kept.
        assertEquals(RISK.getProperties(), dc.getObjectiveTerm(n, "risk").getProperties());
        Objective util = new Objective("utility", Objective.TargetType.MAXIMIZE, ImmutableSet.of(new ObjectiveTermValue(RET, 1.0, 0)), true);
        // "minrisk" is saved with no term values at all.
        Objective minRisk = new Objective("minrisk", Objective.TargetType.MINIMIZE, ImmutableSet.of(), false);
        dc.saveObjectives(n, ImmutableSortedSet.of(util, minRisk));
        ObjectiveTermValue riskValue = new ObjectiveTermValue(RISK, -0.5, 1);
        dc.saveObjectiveTermsToObjective(n, "utility", ImmutableSortedSet.of(riskValue));
        assertEquals(ImmutableSortedSet.of(new ObjectiveTermValue(RET, 1.0, 0), riskValue), dc.getObjectiveTermsInObjective(n, "utility"));
        assertEquals(riskValue, dc.getObjectiveTermInObjective(n, "utility", "risk"));
        assertEquals(ImmutableSortedSet.of(util, minRisk), dc.getObjectives(n));
        assertEquals(ImmutableSortedSet.of("minrisk", "utility"), dc.getObjectiveNamesInStrategy(n));
        assertEquals(ImmutableSortedSet.of("ret", "risk"), dc.getObjectiveTermNamesInStrategy(n));
        dc.deleteObjectiveTermFromObjective(n, "utility", "risk");
        assertNull(dc.getObjectiveTermInObjective(n, "utility", "risk"));
        dc.deleteObjectiveTermsFromObjective(n, "utility");
        assertTrue(dc.getObjectiveTermsInObjective(n, "utility").isEmpty());
        dc.deleteObjective(n, "minrisk");
        assertNull(dc.getObjective(n, "minrisk"));
        // The remaining objective keeps its MAXIMIZE target after its term values were removed.
        assertEquals(Objective.TargetType.MAXIMIZE, dc.getObjective(n, "utility").getTarget());
        dc.deleteObjectives(n);
        dc.deleteObjectiveTerm(n, "ret");
        // Deleting "ret" by name leaves only "risk".
        assertEquals(ImmutableSortedSet.of("risk"), dc.getObjectiveTermNamesInStrategy(n));
        dc.deleteObjectiveTerms(n);
        assertTrue(dc.getObjectiveTerms(n).isEmpty());

        Constraint c1 = new Constraint("c1", ConstraintType.TURNOVER, null, 1, ImmutableListMultimap.of("max", "0.2"), ImmutableSet.of());
        Constraint c2 = new Constraint("c2", ConstraintType.RISK, null, 2, ImmutableListMultimap.of("max", "0.1", "max", "0.3"), ImmutableSet.of());
        dc.saveConstraints(n, ImmutableSortedSet.of(c1, c2));
        assertEquals(ImmutableSortedSet.of("c1", "c2"), dc.getConstraintNamesInStrategy(n));
        assertEquals(c2.getProperties(), dc.getConstraint(n, "c2").getProperties());
        assertEquals(2, dc.getConstraints(n).size());
        dc.deleteConstraint(n, "c1");
        assertNull(dc.getConstraint(n, "c1"));
        dc.deleteConstraints(n);
        assertTrue(dc.getConstraints(n).isEmpty());
        assertNull(dc.getConstraints("stParts.none"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteConstraints("stParts.none"));
    }

    @Test
    void strategiesFollowTheirAccessModel() {
        // Two plain users are created, each signing in with its own name as password.
        UserJobsTest.create(dc, "stAccess_owner");
        UserJobsTest.create(dc, "stAccess_other");
        IDataController owner = TestDatabase.signIn("stAccess_owner", "stAccess_owner"), other = TestDatabase.signIn("stAccess_other", "stAccess_other");
        owner.saveStrategy(strategy("stAccess.s"));
        // The owner's listing holds exactly its one strategy. It matches a name-only Strategy, so
        // set equality here goes by name.
        assertEquals(ImmutableSortedSet.of(new Strategy("stAccess.s", null, null)), owner.getAllStrategies());
        // Listings for another user leave the strategy out, while direct reads, saves and deletes
        // throw PermissionViolationException.
        assertTrue(other.getAllStrategies().isEmpty());
        assertFalse(other.getStrategyNames().contains("stAccess.s"));
        assertThrows(PermissionViolationException.class, () -> other.getStrategy("stAccess.s"));
        assertThrows(PermissionViolationException.class, () -> other.saveStrategy(strategy("stAccess.s")));
        assertThrows(PermissionViolationException.class, () -> other.deleteStrategy("stAccess.s"));
        // The admin can still read the strategy the owner saved, with every part intact.
        assertSameStrategy(strategy("stAccess.s"), dc.getStrategy("stAccess.s"));
    }
}
