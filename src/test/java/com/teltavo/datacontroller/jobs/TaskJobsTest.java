/*
 * Tests how the admin data controller saves, looks up, lists, deletes and access-checks tasks.
 * Each test builds its tasks with a distinct name prefix and passes every listing through names
 * with that prefix, so tasks stored by other tests in the same database cannot change the asserted
 * sets. The static helpers task and names are also used by the result tests, which import task. A
 * task's identity is its name together with its type, and the lookups here pass probe tasks
 * carrying only those two fields.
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
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskType;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TaskJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own controller
     * from TestDatabase.admin().
     */
    private final IDataController dc = TestDatabase.admin();

    /**
     * Params are read as alternating key/value pairs, so ("a", "1", "b", "2") puts a=1 and then
     * b=2. An odd count throws ArrayIndexOutOfBoundsException on the last key. A repeated key is
     * put twice, and the save test expects getList to return both values in order.
     */
    static Task task(String name, TaskType type, String... params) {
        Task t = new Task(name, "desc of " + name, type);
        for (int i = 0; i < params.length; i += 2) {
            t.put(params[i], params[i + 1]);
        }
        return t;
    }

    /** The names of the tasks (or the names) that start with the prefix. */
    static Set<String> names(Collection<?> tasks, String prefix) {
        // A Task element contributes its name, and any other element is cast to String, which
        // throws ClassCastException for other types. The TreeSet drops duplicates, and because Set
        // equality ignores order, the result compares equal to an ImmutableSet with the same
        // names.
        return tasks.stream().map(t -> t instanceof Task ? ((Task) t).getName() : (String) t).filter(n -> n.startsWith(prefix)).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void saveGetAndDeleteTasks() {
        String p = "tkSave.";
        // portfolioName is given twice, with P1 and then P2, and x sits between them, so the test
        // covers a list-valued parameter and a single one.
        Task a = task(p + "A", TaskType.REPORT, "portfolioName", "P1", "x", "1", "portfolioName", "P2");
        Task b = task(p + "B", TaskType.RISK_ANALYSIS, "riskModelName", "M");
        b.setArchiveFlag(true);
        Task c = task(p + "C", TaskType.REPORT);
        dc.saveTask(a);
        dc.saveTaskSet(ImmutableSet.of(b, c));

        // The probe has only a name and a type, yet the stored description and all parameters come
        // back.
        Task got = dc.getTask(new Task(p + "A", TaskType.REPORT));
        assertEquals(a.getAll(), got.getAll());
        assertEquals(ImmutableList.of("P1", "P2"), got.getList("portfolioName"));
        assertEquals("desc of " + p + "A", got.getDescription());
        assertTrue(dc.getTask(new Task(p + "B", TaskType.RISK_ANALYSIS)).isArchiveFlag());
        // The same name under a different type is a separate task that does not exist, so the
        // lookup returns null instead of a.
        assertNull(dc.getTask(new Task(p + "A", TaskType.RISK_ANALYSIS)));
        assertTrue(dc.taskExists(p + "C", TaskType.REPORT));
        assertFalse(dc.taskExists(p + "C", TaskType.RISK_ANALYSIS));

        // Passing null for both the type and the archive flag applies no filter on them; the
        // archive flag true matches only b, and false excludes it.
        assertEquals(ImmutableSet.of(a), dc.getTasks(p + "A", null, null));
        assertEquals("M", dc.getTasks(p + "B", TaskType.RISK_ANALYSIS, true).first().get("riskModelName"));
        assertTrue(dc.getTasks(p + "B", null, false).isEmpty());
        // Headers come back with no parameters, even though a was saved with three values.
        assertTrue(dc.getTaskHeaders(p + "A", TaskType.REPORT, false).first().getAll().isEmpty());
        assertEquals(ImmutableSet.of(p + "A", p + "C"), names(dc.getTaskHeaders(null, TaskType.REPORT, false), p));
        // getTaskNames(null) includes the archived B; passing true narrows the result to archived
        // tasks only.
        assertEquals(ImmutableSet.of(p + "A", p + "B", p + "C"), names(dc.getTaskNames(null), p));
        assertEquals(ImmutableSet.of(p + "B"), names(dc.getTaskNames(true), p));
        assertEquals(ImmutableSet.of(p + "A", p + "C"), names(dc.getTaskNames(TaskType.REPORT, null), p));
        assertEquals(ImmutableSet.of(p + "A", p + "C"), names(dc.getTaskNamesGroupedByType(false).get(TaskType.REPORT), p));
        assertEquals(ImmutableSet.of(p + "B"), names(dc.getTaskNamesGroupedByType(null).get(TaskType.RISK_ANALYSIS), p));

        // Saving again replaces the parameters.
        a.replace("portfolioName", "P3");
        a.setDescription("changed");
        dc.saveTask(a);
        // a now has description "changed" and portfolioName P3, and reading it back checks that
        // the stored row was overwritten and not duplicated.
        got = dc.getTask(a);
        assertEquals(ImmutableList.of("P3"), got.getList("portfolioName"));
        // replace affected only portfolioName, so x keeps the value it was first saved with.
        assertEquals("1", got.get("x"));
        assertEquals("changed", got.getDescription());

        dc.deleteTask(a);
        dc.deleteTask(b, true);
        assertFalse(dc.taskExists(p + "A", TaskType.REPORT));
        assertNull(dc.getTask(b));
        assertEquals(ImmutableSet.of(p + "C"), names(dc.getTaskNames(null), p));
        // A task with a null name is rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> dc.saveTask(new Task(null, TaskType.REPORT)));
    }

    @Test
    void saveTaskSetOfTemplateCopies() {
        String p = "tkCopies.";
        // The template holds three parameters, and each copy inherits them in this same order.
        Task template = task(p + "MCI-001", TaskType.IMPORT_COMPOSITE_DATA, "filePaths", "MCI-001.csv", "delimiter", ",", "skip", "1");
        dc.saveTask(template);
        Task loaded = dc.getTask(new Task(p + "MCI-001", TaskType.IMPORT_COMPOSITE_DATA));
        Set<Task> copies = new HashSet<>();
        for (int i = 2; i < 5; i++) {
            // The prefix is concatenated into the format pattern, so for i=2 the name is
            // "tkCopies.MCI-002"; the loop makes copies 002 to 004.
            Task t = new Task(String.format(p + "MCI-%03d", i), TaskType.IMPORT_COMPOSITE_DATA);
            t.putAll(loaded.getAll());
            // Only filePaths changes per copy, and the key order check below shows that it keeps
            // its first position.
            t.replace("filePaths", String.format("MCI-%03d.csv", i));
            copies.add(t);
        }
        dc.saveTaskSet(copies);

        // Other tests may store tasks with the same parameter, so only tasks with this prefix are
        // checked.
        for (Task t : dc.getTasksByParamNameAndOrValue("delimiter", ",", false, TaskType.IMPORT_COMPOSITE_DATA)) {
            if (t.getName().startsWith(p)) {
                // The name without the prefix, e.g. "MCI-003", plus ".csv" must equal the file
                // path set for that copy.
                assertEquals(t.getName().substring(p.length()) + ".csv", t.get("filePaths"));
                assertEquals(ImmutableList.of("filePaths", "delimiter", "skip"), t.getKeyNames());
            }
        }
        assertEquals(ImmutableSet.of(p + "MCI-001", p + "MCI-002", p + "MCI-003", p + "MCI-004"),
                names(dc.getTasksByParamNameAndOrValue("skip", null, null, null), p));
        // A null name matches by value alone, and the value MCI-003.csv is held only by copy 003.
        assertEquals(ImmutableSet.of(p + "MCI-003"), names(dc.getTaskHeadersByParamNameAndOrValue(null, "MCI-003.csv", null, null), p));
        // None of these tasks is archived, so asking for archived ones gives an empty result.
        assertTrue(dc.getTaskHeadersByParamNameAndOrValue("filePaths", "MCI-003.csv", true, null).isEmpty());
        assertTrue(dc.getTasksByParamNameAndOrValue("filePaths", "MCI-003.csv", null, TaskType.REPORT).isEmpty());
    }

    @Test
    void tasksByOwnerGroupAndVisibility() {
        String p = "tkVis.";
        UserJobsTest.create(dc, p + "u");
        UserJobsTest.create(dc, p + "v");
        dc.saveGroup(new Group(p + "g", "d", null));
        // Only v joins group g; u stays outside it, which the visibility checks below rely on.
        dc.addUserToGroup(p + "v", p + "g");
        IDataController u = TestDatabase.signIn(p + "u", p + "u");
        // These tasks are saved through u's controller, and the owner query below shows that u
        // owns them.
        u.saveTaskSet(ImmutableSet.of(task(p + "U1", TaskType.REPORT), task(p + "U2", TaskType.REPORT), task(p + "U3", TaskType.RISK_ANALYSIS)));
        dc.saveTask(task(p + "G1", TaskType.REPORT), new AccessModel(TestDatabase.ADMIN, p + "g", PermissionType.GROUP_READ_ONLY));
        dc.saveTask(task(p + "G2", TaskType.RISK_ANALYSIS), new AccessModel(TestDatabase.ADMIN, p + "g", PermissionType.GROUP_READ_WRITE));
        dc.saveTask(task(p + "Pub", TaskType.REPORT, "k", "v"), new AccessModel(TestDatabase.ADMIN, null, PermissionType.PUBLIC_READ_ONLY));
        // Saved by admin with no access model, Own is later listed under the admin owner and is
        // not visible to u.
        dc.saveTask(task(p + "Own", TaskType.REPORT));

        assertEquals(ImmutableSet.of(p + "U1", p + "U2"), names(dc.getTasksByTypeAndOwner(TaskType.REPORT, p + "u"), p));
        assertEquals(ImmutableSet.of(p + "U1", p + "U2", p + "U3"), names(dc.getTasksHeadersByTypeAndOwner(null, p + "u"), p));
        // G1 is listed here as admin-owned even though group g was given read access to it.
        assertEquals(ImmutableSet.of(p + "G1", p + "Own", p + "Pub"), names(dc.getTasksByTypeAndOwner(TaskType.REPORT, TestDatabase.ADMIN), p));
        // A null owner still returns Pub with its parameter k=v.
        assertEquals("v", dc.getTasksByTypeAndOwner(TaskType.REPORT, null).stream()
                .filter(t -> t.getName().equals(p + "Pub")).findFirst().get().get("k"));
        assertEquals(ImmutableSet.of(p + "G1", p + "G2"), names(dc.getTasksByTypeAndGroup(p + "g", null), p));
        assertEquals(ImmutableSet.of(p + "G2"), names(dc.getTasksByTypeAndGroup(p + "g", TaskType.RISK_ANALYSIS), p));
        // Group visibility covers both group tasks and the public one, but not Own.
        assertEquals(ImmutableSet.of(p + "G1", p + "G2", p + "Pub"), names(dc.getTasksVisibleToGroup(p + "g"), p));
        // v sees exactly what its group g sees, because it belongs to that group.
        assertEquals(ImmutableSet.of(p + "G1", p + "G2", p + "Pub"), names(dc.getTasksVisibleToUser(p + "v"), p));
        // u sees its own three tasks and Pub, but not the group tasks, since it is not in g.
        assertEquals(ImmutableSet.of(p + "Pub", p + "U1", p + "U2", p + "U3"), names(dc.getTasksVisibleToUser(p + "u"), p));
        // A user reads only what the access models let it read.
        assertEquals(ImmutableSet.of(p + "Pub", p + "U1", p + "U2", p + "U3"), names(u.getTaskNames(null), p));
        // u cannot read Own, so the lookup returns null even though taskExists still reports that
        // the task exists.
        assertNull(u.getTask(new Task(p + "Own", TaskType.REPORT)));
        assertTrue(u.taskExists(p + "Own", TaskType.REPORT));

        // Pub gives u read-only access, so overwriting it is refused with
        // PermissionViolationException.
        assertThrows(PermissionViolationException.class, () -> u.saveTask(task(p + "Pub", TaskType.REPORT)));
        assertThrows(PermissionViolationException.class, () -> u.deleteTask(task(p + "Own", TaskType.REPORT)));
        // An unknown group name raises ModelObjectNotFoundException, while an empty name fails
        // with IllegalArgumentException.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getTasksByTypeAndGroup(p + "none", null));
        assertThrows(IllegalArgumentException.class, () -> dc.getTasksByTypeAndGroup("", null));
    }
}
