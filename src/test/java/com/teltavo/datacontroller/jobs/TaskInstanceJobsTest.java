/*
 * Tests task instances through the data controller, reusing the task builder and the name filter
 * from TaskJobsTest. The instance builder gives each instance a task name, type, start time,
 * status and parameter pairs. The tests save instances of saved tasks and read them back through
 * many lookups: by task, start time, lifecycle id, parameter, status and latest. Further tests
 * cover the validation rules on save, lifecycle id chaining, cancelling running instances,
 * deleting instances with and without their tasks, and deleting prior instances by date and owner.
 * Results are filtered by each test's name prefix, because other tests share the database.
 */
package com.teltavo.datacontroller.jobs;

import static com.teltavo.datacontroller.jobs.TaskJobsTest.names;
import static com.teltavo.datacontroller.jobs.TaskJobsTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceStatus;
import com.teltavo.model.task.TaskType;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TaskInstanceJobsTest {
    /**
     * T1, T2 and T3 are increasing start times on three successive days. Expected lists are
     * written in this order because results come back sorted by start.
     */
    static final DateTime T1 = new DateTime(2022, 5, 2, 9, 30);
    static final DateTime T2 = new DateTime(2022, 5, 3, 10, 0);
    static final DateTime T3 = new DateTime(2022, 5, 4, 11, 15);
    private static final TaskType RA = TaskType.RISK_ANALYSIS;

    private final IDataController dc = TestDatabase.admin();

    /**
     * Succeeded instances get a finish time five minutes after the start, because saving a
     * succeeded instance without one is rejected. The params are name and value pairs, and a
     * repeated name adds another value: "date", "d1", "date", "d2" reads back as the list [d1,
     * d2].
     */
    static TaskInstance instance(String name, TaskType type, DateTime start, TaskInstanceStatus status, String... params) {
        TaskInstance i = new TaskInstance(name, type, start, null);
        i.setStatus(status);
        if (status == TaskInstanceStatus.SUCCEEDED) {
            i.setFinishDateTime(start.plusMinutes(5));
        }
        // An odd number of params throws ArrayIndexOutOfBoundsException when params[k + 1] is
        // read.
        for (int k = 0; k < params.length; k += 2) {
            i.put(params[k], params[k + 1]);
        }
        return i;
    }

    /**
     * Keeps the order of the returned collection. Filtering by prefix drops other tests'
     * instances.
     */
    private static List<DateTime> starts(Collection<TaskInstance> instances, String prefix) {
        return instances.stream().filter(i -> i.getName().startsWith(prefix)).map(TaskInstance::getStartDateTime)
                .collect(Collectors.toList());
    }

    @Test
    void saveAndGetTaskInstances() {
        String p = "tiSave.";
        // The tasks must exist first; saving an instance of an unknown task throws, as savingRules
        // shows.
        dc.saveTaskSet(ImmutableSet.of(task(p + "A", RA), task(p + "B", TaskType.REPORT)));
        TaskInstance a1 = instance(p + "A", RA, T1, TaskInstanceStatus.SUCCEEDED, "portfolioName", "P", "date", "d1", "date", "d2");
        TaskInstance a2 = instance(p + "A", RA, T2, TaskInstanceStatus.FAILED, "portfolioName", "Q");
        TaskInstance b1 = instance(p + "B", TaskType.REPORT, T3, TaskInstanceStatus.RUNNING, "portfolioName", "P");
        dc.saveTaskInstance(a1);
        dc.saveTaskInstanceSet(ImmutableSet.of(a2, b1));

        // A probe with only name, type and start time is enough to find the stored instance.
        TaskInstance got = dc.getTaskInstance(new TaskInstance(p + "A", RA, T1, null));
        assertEquals(a1.getAll(), got.getAll());
        assertEquals(TaskInstanceStatus.SUCCEEDED, got.getStatus());
        // Compared as millis because Joda DateTime.equals also compares chronology and zone.
        assertEquals(a1.getFinishDateTime().getMillis(), got.getFinishDateTime().getMillis());
        // Saving sets a lifecycle id on a1 itself, and the stored copy has the same id.
        assertEquals(a1.getLifecycleId(), got.getLifecycleId());
        assertTrue(got.getLifecycleId().length() > 8);
        assertEquals("desc of " + p + "A", got.getDescription());

        // The cast picks the Boolean overload for the null argument, which here means no filter,
        // so both instances of A come back in start order.
        assertEquals(ImmutableList.of(T1, T2), starts(dc.getTaskInstances(p + "A", RA, (Boolean) null), p));
        // With false, both instances come back sorted by start, so last() is a2, whose parameter
        // is "Q".
        assertEquals(ImmutableList.of("Q"), dc.getTaskInstances(new Task(p + "A", RA), false).last().getList("portfolioName"));
        assertTrue(dc.getTaskInstances(p + "A", RA, true).isEmpty());
        // Headers carry no parameters.
        assertTrue(dc.getTaskInstanceHeaders(p + "A", RA, false).first().getAll().isEmpty());
        assertEquals(ImmutableList.of(T1, T2), starts(dc.getTaskInstanceHeaders(new Task(p + "A", RA), null), p));
        assertEquals(ImmutableList.of(T2), starts(dc.getTaskInstances(p + "A", RA, T2), p));
        assertEquals(ImmutableList.of(T2), starts(dc.getTaskInstanceHeaders(p + "A", null, T2), p));
        // Looks up by the lifecycle id that saving assigned to b1.
        assertEquals(ImmutableList.of(T3), starts(dc.getTaskInstances(p + "B", null, b1.getLifecycleId()), p));
        assertEquals(ImmutableList.of(T3), starts(dc.getTaskInstanceHeaders(p + "B", TaskType.REPORT, b1.getLifecycleId()), p));
        assertEquals(ImmutableSet.of(p + "A", p + "B"), names(dc.getTaskInstanceNames(false), p));
        assertEquals(ImmutableSet.of(p + "B"), names(dc.getTaskInstanceNamesForType(TaskType.REPORT, null), p));
        assertEquals(2, dc.getTaskInstanceCount(new Task(p + "A", RA), null));
        assertEquals(0, dc.getTaskInstanceCount(new Task(p + "A", TaskType.REPORT), null));
        assertEquals(0, dc.getTaskInstanceCount(new Task(p + "A", RA), true));

        // Null filters are ignored, so every instance with portfolioName P matches: a1 at T1 and
        // b1 at T3.
        assertEquals(ImmutableList.of(T1, T3), starts(dc.getTaskInstancesByParamNameAndOrValue("portfolioName", "P", null, null), p));
        // With a null name, any parameter with value P matches; the REPORT type narrows the result
        // to b1.
        assertEquals(ImmutableList.of(T3), starts(dc.getTaskInstanceHeadersByParamNameAndOrValue(null, "P", false, TaskType.REPORT), p));
        // Matching on one "date" value returns the instance with its whole list, d1 then d2.
        assertEquals(ImmutableList.of("d1", "d2"), dc.getTaskInstancesByParamNameAndOrValue("date", "d2", null, RA).first().getList("date"));
        assertEquals(ImmutableList.of(T2), starts(dc.getTaskInstanceByStatus("FAILED"), p));
        assertEquals(ImmutableList.of(T3), starts(dc.getTaskInstanceByStatusAndType("RUNNING", TaskType.REPORT), p));
        assertTrue(starts(dc.getTaskInstanceByStatusAndType("RUNNING", RA), p).isEmpty());

        // The latest of A is a2 at T2. Filtering by SUCCEEDED gives a1, and no instance is
        // CANCELLED.
        assertEquals(a2, dc.getLatest(new Task(p + "A", RA)));
        assertEquals(a1, dc.getLatest(new Task(p + "A", RA), TaskInstanceStatus.SUCCEEDED));
        assertNull(dc.getLatest(new Task(p + "A", RA), TaskInstanceStatus.CANCELLED));
        // Takes the latest instance per task: a2 at T2 for A and b1 at T3 for B.
        assertEquals(ImmutableList.of(T2, T3), starts(dc.getLatestTaskInstances(null, null), p));
        assertEquals(ImmutableList.of("Q"), dc.getLatestTaskInstances(p + "A", RA).first().getList("portfolioName"));
        assertTrue(dc.getLatestTaskInstanceHeaders(p + "A", RA).first().getAll().isEmpty());

        // Saving again with the same start time updates that instance.
        a2.setStatus(TaskInstanceStatus.SUCCEEDED);
        // A finish at T3 falls after a2's start at T2, which the backwards rule in savingRules
        // requires.
        a2.setFinishDateTime(T3);
        a2.replace("portfolioName", "R");
        dc.saveTaskInstance(a2);
        got = dc.getTaskInstance(a2);
        assertEquals(TaskInstanceStatus.SUCCEEDED, got.getStatus());
        assertEquals(ImmutableList.of("R"), got.getList("portfolioName"));
        // The count stays at 2, confirming that saving a2 again updated it in place.
        assertEquals(2, dc.getTaskInstanceCount(new Task(p + "A", RA), null));
    }

    @Test
    void savingRules() {
        String p = "tiRules.";
        dc.saveTask(task(p + "A", RA));
        // Saving an instance of a task that was never saved throws ModelObjectNotFoundException.
        assertThrows(ModelObjectNotFoundException.class,
                () -> dc.saveTaskInstance(instance(p + "none", RA, T1, TaskInstanceStatus.RUNNING)));
        TaskInstance noFinish = instance(p + "A", RA, T1, TaskInstanceStatus.RUNNING);
        // The status is changed after building, so this succeeded instance has no finish time.
        noFinish.setStatus(TaskInstanceStatus.SUCCEEDED);
        assertThrows(IllegalArgumentException.class, () -> dc.saveTaskInstance(noFinish));
        TaskInstance finished = instance(p + "A", RA, T1, TaskInstanceStatus.RUNNING);
        // A running instance with a finish time is rejected.
        finished.setFinishDateTime(T2);
        assertThrows(IllegalArgumentException.class, () -> dc.saveTaskInstance(finished));
        TaskInstance backwards = instance(p + "A", RA, T2, TaskInstanceStatus.SUCCEEDED);
        // A finish at T1 comes before the start at T2, so the save is rejected.
        backwards.setFinishDateTime(T1);
        assertThrows(IllegalArgumentException.class, () -> dc.saveTaskInstance(backwards));
        assertThrows(NullPointerException.class, () -> dc.saveTaskInstance(instance(p + "A", RA, null, TaskInstanceStatus.RUNNING)));
        // None of the rejected instances were stored.
        assertTrue(dc.getTaskInstances(p + "A", RA, (Boolean) null).isEmpty());
        // Deleting a missing instance throws, while reading it gives null.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteTaskInstance(instance(p + "A", RA, T1, TaskInstanceStatus.RUNNING)));
        assertNull(dc.getTaskInstance(instance(p + "A", RA, T1, TaskInstanceStatus.RUNNING)));
    }

    @Test
    void lifecycleIds() {
        String p = "tiLife.";
        Task catchUp = task(p + "C", RA, "catchUp", "true");
        dc.saveTaskSet(ImmutableSet.of(catchUp, task(p + "N", RA), task(p + "I", TaskType.IMPORT_ATTRIBUTE_DATA, "catchUp", "true")));
        TaskInstance c1 = instance(p + "C", RA, T1, TaskInstanceStatus.SUCCEEDED);
        TaskInstance n1 = instance(p + "N", RA, T1, TaskInstanceStatus.SUCCEEDED);
        TaskInstance i1 = instance(p + "I", TaskType.IMPORT_ATTRIBUTE_DATA, T1, TaskInstanceStatus.SUCCEEDED);
        dc.saveTaskInstanceSet(ImmutableSet.of(c1, n1, i1));

        // A catch-up analysis continues the chain of its latest instance; other tasks start a new one.
        assertEquals(c1.getLifecycleId(), dc.getTaskInstanceLifeCycleIdFor(p + "C", RA));
        assertNotEquals(n1.getLifecycleId(), dc.getTaskInstanceLifeCycleIdFor(p + "N", RA));
        assertNotEquals(i1.getLifecycleId(), dc.getTaskInstanceLifeCycleIdFor(p + "I", TaskType.IMPORT_ATTRIBUTE_DATA));
        TaskInstance c2 = instance(p + "C", RA, T2, TaskInstanceStatus.RUNNING);
        dc.saveTaskInstance(c2);
        // Saving c2 gives it c1's lifecycle id, set on the object itself.
        assertEquals(c1.getLifecycleId(), c2.getLifecycleId());
        // Both instances of C are found under the shared lifecycle id.
        assertEquals(ImmutableList.of(T1, T2), starts(dc.getTaskInstanceHeaders(p + "C", RA, c1.getLifecycleId()), p));
        assertThrows(NullPointerException.class, () -> dc.getTaskInstanceLifeCycleIdFor(p + "C", null));
    }

    @Test
    void updateStatusAndDelete() {
        String p = "tiDelete.";
        dc.saveTaskSet(ImmutableSet.of(task(p + "A", RA), task(p + "B", RA)));
        dc.saveTaskInstanceSet(ImmutableSet.of(instance(p + "A", RA, T1, TaskInstanceStatus.SUCCEEDED),
                instance(p + "A", RA, T2, TaskInstanceStatus.RUNNING), instance(p + "A", RA, T3, TaskInstanceStatus.RUNNING),
                instance(p + "B", RA, T1, TaskInstanceStatus.RUNNING), instance(p + "B", RA, T2, TaskInstanceStatus.QUEUED)));

        // Running instances of the task are cancelled; others keep their status.
        dc.updateTaskInstanceStatus(p + "A", RA);
        // A had one succeeded and two running instances; the two running ones become CANCELLED.
        assertEquals(ImmutableList.of(TaskInstanceStatus.SUCCEEDED, TaskInstanceStatus.CANCELLED, TaskInstanceStatus.CANCELLED),
                dc.getTaskInstanceHeaders(p + "A", RA, false).stream().map(TaskInstance::getStatus).collect(Collectors.toList()));
        // B's running instance keeps its status, so only the named task is affected.
        assertEquals(TaskInstanceStatus.RUNNING, dc.getTaskInstance(instance(p + "B", RA, T1, TaskInstanceStatus.RUNNING)).getStatus());
        // An unknown task is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dc.updateTaskInstanceStatus(p + "none", RA));

        dc.deleteTaskInstance(new TaskInstance(p + "A", RA, T2, null));
        assertEquals(ImmutableList.of(T1, T3), starts(dc.getTaskInstanceHeaders(p + "A", RA, false), p));

        // Deleting a task keeps its instances, detached from it, unless asked to delete them too.
        dc.deleteTask(new Task(p + "A", RA));
        assertTrue(dc.getTaskInstanceHeaders(p + "A", RA, (Boolean) null).isEmpty());
        assertFalse(names(dc.getTaskInstanceNames(null), p).contains(p + "A"));
        dc.saveTask(task(p + "A", RA));
        assertTrue(dc.getTaskInstanceHeaders(p + "A", RA, (Boolean) null).isEmpty());
        // Passing true deletes B's instances with the task, including its only QUEUED one.
        dc.deleteTask(new Task(p + "B", RA), true);
        assertTrue(dc.getTaskInstanceByStatus("QUEUED").stream().noneMatch(i -> i.getName().startsWith(p)));
        assertFalse(dc.taskExists(p + "B", RA));
        // Deleting the last instance of an archived task deletes the task.
        Task archived = task(p + "C", RA);
        archived.setArchiveFlag(true);
        dc.saveTask(archived);
        dc.saveTaskInstanceSet(ImmutableSet.of(instance(p + "C", RA, T1, TaskInstanceStatus.FAILED), instance(p + "C", RA, T2, TaskInstanceStatus.FAILED)));
        dc.deleteTaskInstance(new TaskInstance(p + "C", RA, T1, null));
        // After the first deletion, one instance of C is left, so the archived task stays.
        assertTrue(dc.taskExists(p + "C", RA));
        dc.deleteTaskInstance(new TaskInstance(p + "C", RA, T2, null));
        assertFalse(dc.taskExists(p + "C", RA));
    }

    @Test
    void deletePriorInstances() {
        String p = "tiPrior.";
        // A second user owns U1 and U2, while the admin owns A.
        UserJobsTest.create(dc, p + "u");
        IDataController u = TestDatabase.signIn(p + "u", p + "u");
        u.saveTaskSet(ImmutableSet.of(task(p + "U1", RA), task(p + "U2", RA)));
        dc.saveTask(task(p + "A", RA));
        // The admin saves three instances for each task, at T1, T2 and T3.
        for (String n : new String[] {"U1", "U2", "A"}) {
            dc.saveTaskInstanceSet(ImmutableSet.of(instance(p + n, RA, T1, TaskInstanceStatus.SUCCEEDED),
                    instance(p + n, RA, T2, TaskInstanceStatus.FAILED), instance(p + n, RA, T3, TaskInstanceStatus.FAILED)));
        }

        // The cutoff is T2's day, and both T1 and T2 are removed. Instances on the given day count
        // as prior.
        dc.deletePriorTaskInstancesForTaskNameTaskTypeAndDate(p + "A", RA, T2.toLocalDate());
        assertEquals(ImmutableList.of(T3), starts(dc.getTaskInstanceHeaders(p + "A", RA, false), p));
        // Without a name, every task of the type that the caller owns.
        u.deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(null, RA, T1.toLocalDate());
        assertEquals(ImmutableList.of(T2, T3), starts(dc.getTaskInstanceHeaders(p + "U1", RA, false), p));
        assertEquals(ImmutableList.of(T2, T3), starts(dc.getTaskInstanceHeaders(p + "U2", RA, false), p));
        // The cutoff is again T2's day, so U2 loses its T2 instance too. A still has only T3,
        // since the user's calls skip tasks the user doesn't own.
        u.deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(p + "U2", RA, new LocalDate(2022, 5, 3));
        assertEquals(ImmutableList.of(T3), starts(dc.getTaskInstanceHeaders(p + "U2", RA, false), p));
        assertEquals(ImmutableList.of(T3), starts(dc.getTaskInstanceHeaders(p + "A", RA, false), p));

        // The admin does not own U1, so the owner variant refuses with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dc.deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(p + "U1", RA, T3.toLocalDate()));
        assertThrows(ModelObjectNotFoundException.class, () -> u.deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(p + "none", RA, T3.toLocalDate()));
        assertThrows(IllegalArgumentException.class, () -> u.deletePriorTaskInstancesForTaskNameTaskTypeAndDateAndOwner(p + "U1", null, T3.toLocalDate()));
        assertThrows(IllegalArgumentException.class, () -> dc.deletePriorTaskInstancesForTaskNameTaskTypeAndDate(p + "none", RA, T3.toLocalDate()));
        // U1 is unchanged after the failed calls.
        assertEquals(ImmutableList.of(T2, T3), starts(dc.getTaskInstanceHeaders(p + "U1", RA, false), p));
    }
}
