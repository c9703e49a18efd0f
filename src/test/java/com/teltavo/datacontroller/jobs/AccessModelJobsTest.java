/*
 * Runs one sharing scenario for each kind of entity that carries an access model. The kind's jobs
 * are passed as lambdas and method references bundled in a Kind record. scenario creates users o,
 * m and x and a group holding only m. The owner o then creates three entities: owner-only, group
 * read-only and group read-write. The scenario checks reads of the access models, the
 * read/write/access-model predicates and the per-user and per-group visibility lists, then changes
 * access models as the owner and as administrator. Each test gives its own name prefix, so
 * scenarios share the database without their names clashing. Checks for all, authorized and
 * authorizedMany run only where a kind supplies them.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.model.TaggableEntity;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.PortfolioEntity;
import com.teltavo.model.account.ReferenceValueType;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.classification.entity.ClassificationEntity;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.riskmodel.ModelType;
import com.teltavo.model.strategy.Strategy;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskType;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/**
 * Runs one sharing scenario over each kind of entity that carries an access model: an owner, a
 * member of the group the owner shares with, and an outsider.
 */
class AccessModelJobsTest {
    /**
     * Administrator controller, used to create users and the group and for visibility queries that
     * non-administrators are refused.
     */
    private final IDataController admin = TestDatabase.admin();

    /**
     * Three-argument callback with no result, used for both creating an entity with an access
     * model and replacing its access model.
     */
    interface Saver {
        void save(IDataController dc, String name, AccessModel am);
    }

    /**
     * The access-model jobs of one kind of entity, by entity name; all, authorized and
     * authorizedMany are null where the kind does not offer them. authorized gives the authorized
     * entity's access model, authorizedMany those of the named entities, by name.
     */
    record Kind(Saver create, BiFunction<IDataController, String, AccessModel> get, Saver save,
            Function<IDataController, Map<String, AccessModel>> all, BiFunction<IDataController, String, Set<String>> visibleToUser,
            BiFunction<IDataController, String, Set<String>> visibleToGroup, BiPredicate<IDataController, String> canRead,
            BiPredicate<IDataController, String> canWrite, BiPredicate<IDataController, String> canWriteAccessModel,
            BiFunction<IDataController, String, AccessModel> authorized,
            BiFunction<IDataController, Set<String>, Map<String, AccessModel>> authorizedMany) {
    }

    /**
     * Returns null when the controller returns no authorized entity, so the check for the outsider
     * x can expect null.
     */
    static <T> AccessModel am(AuthorizedEntity<T> e) {
        return e == null ? null : e.getAccessModel();
    }

    /**
     * Keeps only entities whose name is in names, mapping name to access model. The filter matters
     * where the job returns every entity the caller may see, as the portfolio job does, so the
     * result can be compared to an exact map.
     */
    static Map<String, AccessModel> byName(Set<? extends AuthorizedEntity<? extends TaggableEntity>> es, Set<String> names) {
        Map<String, AccessModel> result = new HashMap<>();
        es.stream().filter(e -> names.contains(e.getEntity().getName())).forEach(e -> result.put(e.getEntity().getName(), e.getAccessModel()));
        return result;
    }

    /**
     * p prefixes every user, group and entity name, and each user signs in with its own name as
     * password.
     */
    private void scenario(String p, Kind k) {
        for (String u : new String[] {"o", "m", "x"}) {
            UserJobsTest.create(admin, p + u);
        }
        String g = p + "g";
        // Only m joins the group, so m stands for a group member and x for someone outside it.
        admin.saveGroup(new Group(g, "d", null));
        admin.addUserToGroup(p + "m", g);
        IDataController o = TestDatabase.signIn(p + "o", p + "o");
        IDataController m = TestDatabase.signIn(p + "m", p + "m");
        IDataController x = TestDatabase.signIn(p + "x", p + "x");
        // All three entities belong to o and differ only in permission: mine is owner-only, read
        // is group read-only and write is group read-write.
        String mine = p + "mine", read = p + "read", write = p + "write";
        AccessModel mineAm = new AccessModel(p + "o", null, PermissionType.OWNER_ONLY);
        AccessModel readAm = new AccessModel(p + "o", g, PermissionType.GROUP_READ_ONLY);
        AccessModel writeAm = new AccessModel(p + "o", g, PermissionType.GROUP_READ_WRITE);
        k.create().save(o, mine, mineAm);
        k.create().save(o, read, readAm);
        k.create().save(o, write, writeAm);

        // get returns the stored access model to anyone who may read the entity.
        assertEquals(mineAm, k.get().apply(o, mine));
        assertEquals(readAm, k.get().apply(m, read));
        // A caller without read access gets null rather than an exception.
        assertNull(k.get().apply(m, mine));
        // The administrator sees every entity. For m the keys are narrowed to this prefix, because
        // other tests' entities share the database, and then they must be exactly read and write.
        if (k.all() != null) {
            Map<String, AccessModel> all = k.all().apply(admin);
            assertEquals(mineAm, all.get(mine));
            assertEquals(writeAm, all.get(write));
            Map<String, AccessModel> forM = k.all().apply(m);
            assertEquals(ImmutableSet.of(read, write), Sets.filter(forM.keySet(), n -> n.startsWith(p)));
        }
        // authorized and authorizedMany are supplied together, so only one is tested for null. Of
        // the three names, m gets read and write, while o, the owner, gets all 3.
        if (k.authorized() != null) {
            assertEquals(readAm, k.authorized().apply(m, read));
            assertNull(k.authorized().apply(x, read));
            assertEquals(ImmutableMap.of(read, readAm, write, writeAm), k.authorizedMany().apply(m, ImmutableSet.of(mine, read, write)));
            assertEquals(3, k.authorizedMany().apply(o, ImmutableSet.of(mine, read, write)).size());
        }

        // The owner has every right on its owner-only entity.
        assertTrue(k.canRead().test(o, mine) && k.canWrite().test(o, mine) && k.canWriteAccessModel().test(o, mine));
        // m has no right on mine, and it may not change write's access model even though it may
        // write write itself.
        assertFalse(k.canRead().test(m, mine) || k.canWrite().test(m, mine) || k.canWriteAccessModel().test(m, write));
        // Group read-only lets m read but not write; group read-write lets m do both.
        assertTrue(k.canRead().test(m, read) && !k.canWrite().test(m, read));
        assertTrue(k.canRead().test(m, write) && k.canWrite().test(m, write));
        // x is outside the group, so group permissions give it nothing.
        assertFalse(k.canRead().test(x, read) || k.canWrite().test(x, write));

        // containsAll rather than equality, since other tests may leave entities visible to these
        // users too.
        assertTrue(k.visibleToUser().apply(admin, p + "o").containsAll(ImmutableSet.of(mine, read, write)));
        Set<String> forM = k.visibleToUser().apply(admin, p + "m");
        assertTrue(forM.containsAll(ImmutableSet.of(read, write)) && !forM.contains(mine));
        assertFalse(k.visibleToUser().apply(admin, p + "x").contains(read));
        Set<String> forG = k.visibleToGroup().apply(admin, g);
        assertTrue(forG.containsAll(ImmutableSet.of(read, write)) && !forG.contains(mine));
        // Non-administrators are refused visibility lists of other users and of groups.
        assertThrows(PermissionViolationException.class, () -> k.visibleToUser().apply(o, p + "m"));
        assertThrows(PermissionViolationException.class, () -> k.visibleToGroup().apply(o, g));
        // An unknown group name is reported as not found.
        assertThrows(ModelObjectNotFoundException.class, () -> k.visibleToGroup().apply(admin, p + "none"));

        // Only the owner (or an administrator) changes the access model, and never the owner.
        assertThrows(PermissionViolationException.class, () -> k.save().save(m, write, new AccessModel(p + "o", null, PermissionType.PUBLIC_READ_WRITE)));
        // The owner o may not hand mine to m.
        assertThrows(PermissionViolationException.class, () -> k.save().save(o, mine, new AccessModel(p + "m", null, PermissionType.OWNER_ONLY)));
        // A group permission with a null group is rejected as an argument error.
        assertThrows(IllegalArgumentException.class, () -> k.save().save(o, mine, new AccessModel(p + "o", null, PermissionType.GROUP_READ_ONLY)));
        // After o switches mine to group read-write, m can read and write it.
        k.save().save(o, mine, writeAm);
        assertEquals(writeAm, k.get().apply(m, mine));
        assertTrue(k.canWrite().test(m, mine));
        AccessModel toX = new AccessModel(p + "x", null, PermissionType.PUBLIC_READ_ONLY);
        // The administrator may move read to x as owner with public read-only access.
        k.save().save(admin, read, toX);
        assertEquals(toX, k.get().apply(x, read));
        // A controller keeps the attribute columns it has read, so the change is checked on fresh sign-ins.
        IDataController x2 = TestDatabase.signIn(p + "x", p + "x");
        IDataController m2 = TestDatabase.signIn(p + "m", p + "m");
        // Under public read-only access m still reads but no longer writes, while x as the new
        // owner writes.
        assertTrue(k.canRead().test(m2, read) && !k.canWrite().test(m2, read) && k.canWrite().test(x2, read));
    }

    @Test
    void attributes() {
        scenario("amAttribute_", new Kind(
                (dc, n, am) -> dc.createAttributeEntity(new AttributeEntity(n, "d", UnitType.NUMBER, null, EncryptionType.NONE), am),
                IDataController::getAttributeAccessModel, IDataController::saveAttributeAccessModel,
                IDataController::getAccessModelForAllAttributes, IDataController::getAttributesVisibleToUser,
                IDataController::getAttributesVisibleToGroup, IDataController::userCanReadAttribute, IDataController::userCanWriteAttribute,
                IDataController::userCanWriteAttributeAccessModel, (dc, n) -> am(dc.getAttributeAuthorizedEntity(n)),
                (dc, ns) -> byName(dc.getAttributeAuthorizedEntities(ns), ns)));
    }

    @Test
    void portfolios() {
        // The portfolio job takes no names, so byName alone narrows the result to the three
        // entities.
        scenario("amPortfolio_", new Kind(
                (dc, n, am) -> dc.createPortfolioEntity(new PortfolioEntity(n, "d", null, ReferenceValueType.NET, UnitType.SHARES), am),
                IDataController::getPortfolioAccessModel, IDataController::savePortfolioAccessModel,
                IDataController::getAccessModelForAllPortfolios, IDataController::getPortfoliosVisibleToUser,
                IDataController::getPortfoliosVisibleToGroup, IDataController::userCanReadPortfolio, IDataController::userCanWritePortfolio,
                IDataController::userCanWritePortfolioAccessModel, (dc, n) -> am(dc.getPortfolioAuthorizedEntity(n)),
                (dc, ns) -> byName(dc.getPortfolioAuthorizedEntities(), ns)));
    }

    @Test
    void factorRiskModels() {
        scenario("amModel_", new Kind(
                (dc, n, am) -> dc.createFactorRiskModelEntity(new FactorRiskModelEntity(n, "d", null, EncryptionType.NONE, ModelType.CUSTOM), am),
                IDataController::getFactorRiskModelAccessModel, IDataController::saveFactorRiskModelAccessModel,
                IDataController::getAccessModelForAllFactorRiskModels, IDataController::getFactorRiskModelsVisibleToUser,
                IDataController::getFactorRiskModelsVisibleToGroup, IDataController::userCanReadFactorRiskModel,
                IDataController::userCanWriteFactorRiskModel, IDataController::userCanWriteFactorRiskModelAccessModel,
                (dc, n) -> am(dc.getFactorRiskModelAuthorizedEntity(n)),
                (dc, ns) -> byName(dc.getFactorRiskModelAuthorizedEntities(null, ns), ns)));
    }

    @Test
    void classifications() {
        scenario("amClassification_", new Kind(
                (dc, n, am) -> dc.createClassificationEntity(new ClassificationEntity(n, "d", null), am),
                IDataController::getClassificationAccessModel, IDataController::saveClassificationAccessModel,
                IDataController::getAccessModelForAllClassifications, IDataController::getClassificationsVisibleToUser,
                IDataController::getClassificationsVisibleToGroup, IDataController::userCanReadClassification,
                IDataController::userCanWriteClassification, IDataController::userCanWriteClassificationAccessModel,
                (dc, n) -> am(dc.getClassificationAuthorizedEntity(n)),
                (dc, ns) -> byName(dc.getClassificationAuthorizedEntities(null, ns), ns)));
    }

    @Test
    void classificationSchemes() {
        scenario("amScheme_", new Kind(
                (dc, n, am) -> dc.createClassificationSchemeEntity(new ClassificationSchemeEntity(n, "d", null), am),
                IDataController::getClassificationSchemeAccessModel, IDataController::saveClassificationSchemeAccessModel,
                IDataController::getAccessModelForAllClassificationSchemes, IDataController::getClassificationSchemesVisibleToUser,
                IDataController::getClassificationSchemesVisibleToGroup, IDataController::userCanReadScheme,
                IDataController::userCanWriteClassificationScheme, IDataController::userCanWriteClassificationSchemeAccessModel,
                (dc, n) -> am(dc.getClassificationSchemeAuthorizedEntity(n)),
                (dc, ns) -> byName(dc.getClassificationSchemeAuthorizedEntities(ns), ns)));
    }

    @Test
    void strategies() {
        // Strategies are created in two steps, saving the strategy and then its access model.
        // There is no all, authorized or authorizedMany job, so those checks are skipped.
        scenario("amStrategy_", new Kind((dc, n, am) -> {
            dc.saveStrategy(new Strategy(n, "d", new LocalDate(2020, 1, 31)));
            dc.saveStrategyAccessModel(n, am);
        }, IDataController::getStrategyAccessModel, IDataController::saveStrategyAccessModel, null, IDataController::getStrategiesVisibleToUser,
                IDataController::getStrategiesVisibleToGroup, IDataController::userCanReadStrategy, IDataController::userCanWriteStrategy,
                IDataController::userCanWriteStrategyAccessModel, null, null));
    }

    /**
     * Reduces tasks to their names so visibility results compare with the scenario's name strings.
     */
    private static Set<String> taskNames(Set<Task> tasks) {
        return tasks.stream().map(Task::getName).collect(Collectors.toSet());
    }

    @Test
    void tasks() {
        // Task jobs take a name and a type, so every lambda below fixes the type to REPORT.
        TaskType t = TaskType.REPORT;
        // The all-tasks job is keyed by Task, so it is re-keyed by task name into a HashMap. A
        // later task with the same name replaces the earlier entry.
        scenario("amTask_", new Kind((dc, n, am) -> dc.saveTask(new Task(n, "d", t), am), (dc, n) -> dc.getTaskAccessModel(n, t),
                (dc, n, am) -> dc.saveTaskAccessModel(n, t, am),
                dc -> dc.getAccessModelForAllTasks().entrySet().stream().collect(HashMap::new, (m, e) -> m.put(e.getKey().getName(), e.getValue()),
                        HashMap::putAll),
                (dc, u) -> taskNames(dc.getTasksVisibleToUser(u)), (dc, g) -> taskNames(dc.getTasksVisibleToGroup(g)),
                (dc, n) -> dc.userCanReadTask(n, t), (dc, n) -> dc.userCanWriteTask(n, t), (dc, n) -> dc.userCanWriteTaskAccessModel(n, t), null, null));
    }
}
