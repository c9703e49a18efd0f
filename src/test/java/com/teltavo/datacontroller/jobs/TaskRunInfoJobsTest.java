/*
 * Exercises the run-information part of the data controller against the shared test database:
 * saving, reading, replacing and deleting a task's preferred node, schedule expression and
 * dependencies, building dependency trees from those dependencies, and recognising tasklets. Every
 * test first saves plain report tasks under its own name prefix, because run information can only
 * be attached to a stored task. The database is made once per run and shared by all tests, so the
 * prefix keeps each test's rows apart and any state a test leaves behind can affect later ones.
 */
package com.teltavo.datacontroller.jobs;

import static com.teltavo.datacontroller.jobs.TaskJobsTest.names;
import static com.teltavo.datacontroller.jobs.TaskJobsTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.datacontroller.exception.CyclicDependencyException;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.dependencytree.TaskNode;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskRunInfo;
import com.teltavo.model.task.TaskType;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

class TaskRunInfoJobsTest {
    private static final TaskType R = TaskType.REPORT;

    /**
     * A new controller signed in as the default administrator is made for each test instance,
     * while the data behind it stays in the one database for the whole run.
     */
    private final IDataController dc = TestDatabase.admin();

    /**
     * Saves one report task per name, each prefixed with p; the run-information calls below then
     * throw ModelObjectNotFoundException for any name this did not save.
     */
    private void saveTasks(String p, String... names) {
        for (String n : names) {
            dc.saveTask(task(p + n, R));
        }
    }

    /**
     * Copying into an ImmutableSet drops duplicate dependencies and any order; node and schedule
     * may be null, which stands for no preferred node or no schedule.
     */
    private static TaskRunInfo info(String node, String schedule, Task... deps) {
        return new TaskRunInfo(ImmutableSet.copyOf(deps), node, schedule);
    }

    /**
     * Linear search that returns the first node with the name, or null when none matches; the null
     * is what the tests use to check that a task is not a root.
     */
    private static TaskNode node(Iterable<TaskNode> nodes, String name) {
        for (TaskNode n : nodes) {
            if (n.getTaskName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    @Test
    void saveGetAndDeleteRunInfo() {
        String p = "triSave.";
        saveTasks(p, "A", "B", "C");
        Task b = new Task(p + "B", R);
        Task c = new Task(p + "C", R);
        // A depends on B and C and has a node and a schedule; B depends on C only; C gets no run
        // information at all.
        dc.saveTaskRunInfo(p + "A", R, info("node1", "0 0 * * *", b, c));
        dc.saveTaskRunInfo(p + "B", R, info(null, null, c));

        TaskRunInfo got = dc.getTaskRunInfo(p + "A", R);
        assertEquals("node1", got.getPreferredNodeName());
        assertEquals("0 0 * * *", got.getScheduleExpression());
        assertEquals(ImmutableSet.of(b, c), got.getDependencies());
        assertEquals(ImmutableSet.of(c), dc.getTaskRunInfo(p + "B", R).getDependencies());
        assertNull(dc.getTaskRunInfo(p + "B", R).getPreferredNodeName());
        // A task that has no run information reads back as null rather than throwing.
        assertNull(dc.getTaskRunInfo(p + "C", R));
        assertEquals("node1", dc.getTask(new Task(p + "A", R)).getTaskRunInfo().getPreferredNodeName());

        // Collectors.toMap throws on a repeated key, so this also checks that each task comes back
        // just once.
        Map<String, Task> with = dc.getTasksWithTaskRunInfo(ImmutableSet.of(p + "A", p + "B", p + "C")).stream()
                .collect(Collectors.toMap(Task::getName, Function.identity()));
        assertEquals(ImmutableSet.of(p + "A", p + "B"), with.keySet());
        assertEquals(ImmutableSet.of(c), with.get(p + "B").getTaskRunInfo().getDependencies());
        assertEquals("0 0 * * *", with.get(p + "A").getTaskRunInfo().getScheduleExpression());
        assertTrue(dc.getTasksWithTaskRunInfo(ImmutableSet.of()).isEmpty());
        // The expectation is that, among this test's tasks, only A counts as scheduled, since it
        // alone has a schedule expression.
        assertEquals(ImmutableSet.of(p + "A"), names(dc.getScheduledTasks(), p));

        // Saving again replaces the dependencies and the node.
        dc.saveTaskRunInfo(p + "A", R, info("node2", null, c));
        assertEquals(ImmutableSet.of(c), dc.getTaskRunInfo(p + "A", R).getDependencies());
        assertEquals("node2", dc.getTaskRunInfo(p + "A", R).getPreferredNodeName());
        // The new save passed a null schedule, so A must drop out of the scheduled tasks.
        assertTrue(names(dc.getScheduledTasks(), p).isEmpty());

        dc.deleteTaskRunInfo(p + "A", R);
        assertNull(dc.getTaskRunInfo(p + "A", R));
        // Deleting the run information leaves the task itself stored.
        assertTrue(dc.taskExists(p + "A", R));

        assertThrows(ModelObjectNotFoundException.class, () -> dc.saveTaskRunInfo(p + "none", R, info("n", null)));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteTaskRunInfo(p + "none", R));
        // A dependency on a task that is not stored is refused, while a null task type is refused
        // before any lookup.
        assertThrows(DataException.class, () -> dc.saveTaskRunInfo(p + "B", R, info(null, null, new Task(p + "none", R))));
        assertThrows(IllegalArgumentException.class, () -> dc.saveTaskRunInfo(p + "B", null, info("n", null)));
    }

    @Test
    void replaceAllTaskRunInfo() {
        String p = "triReplace.";
        saveTasks(p, "A", "B", "C");
        Task c = new Task(p + "C", R);
        dc.replaceAllTaskRunInfo(ImmutableList.<Triple<String, ITaskType, TaskRunInfo>>of(
                Triple.of(p + "A", R, info("nA", "@daily", c)), Triple.of(p + "B", R, info("nB", null))));
        assertEquals("nA", dc.getTaskRunInfo(p + "A", R).getPreferredNodeName());
        assertEquals(ImmutableSet.of(c), dc.getTaskRunInfo(p + "A", R).getDependencies());
        assertEquals("nB", dc.getTaskRunInfo(p + "B", R).getPreferredNodeName());

        // A is passed without run information, and the check below expects it to keep its earlier
        // node, so a task without run information does not clear what is stored.
        dc.replaceAllTaskRunInfo(ImmutableSet.of(new Task(p + "B", null, R, info("nB2", "@hourly")),
                new Task(p + "C", null, R, info("nC", null)), new Task(p + "A", R)));
        assertEquals("nB2", dc.getTaskRunInfo(p + "B", R).getPreferredNodeName());
        assertEquals("@hourly", dc.getTaskRunInfo(p + "B", R).getScheduleExpression());
        assertEquals("nC", dc.getTaskRunInfo(p + "C", R).getPreferredNodeName());
        assertEquals("nA", dc.getTaskRunInfo(p + "A", R).getPreferredNodeName());

        assertThrows(IllegalArgumentException.class, () -> dc.replaceAllTaskRunInfo(
                ImmutableList.<Triple<String, ITaskType, TaskRunInfo>>of(Triple.of(p + "A", R, null))));
    }

    @Test
    void dependencyTrees() {
        String p = "triTree.";
        saveTasks(p, "A", "B", "C", "D");
        Task b = new Task(p + "B", R);
        // Edges A to B and C, and B to D, give one tree rooted at A of depth three.
        dc.saveTaskRunInfo(p + "A", R, info(null, null, b, new Task(p + "C", R)));
        dc.saveTaskRunInfo(p + "B", R, info(null, null, new Task(p + "D", R)));

        TaskNode a = node(dc.getDependencyTrees(), p + "A");
        // B is a dependency of A, so it is not a root.
        assertNull(node(dc.getDependencyTrees(), p + "B"));
        // List equality makes the order of the children part of the check: B before C.
        assertEquals(ImmutableList.of(new TaskNode(p + "B", R), new TaskNode(p + "C", R)), a.getChildren());
        assertEquals(ImmutableList.of(new TaskNode(p + "D", R)), node(a.getChildren(), p + "B").getChildren());

        // Deleting a task drops its edges.
        dc.deleteTask(b);
        a = node(dc.getDependencyTrees(), p + "A");
        assertEquals(ImmutableList.of(new TaskNode(p + "C", R)), a.getChildren());

        // A cycle below a root is refused when the trees are built.
        saveTasks(p, "B");
        dc.saveTaskRunInfo(p + "C", R, info(null, null, b));
        dc.saveTaskRunInfo(p + "B", R, info(null, null, new Task(p + "C", R)));
        try {
            assertThrows(CyclicDependencyException.class, () -> dc.getDependencyTrees());
        } finally {
            dc.deleteTaskRunInfo(p + "B", R);
        }
        assertFalse(node(dc.getDependencyTrees(), p + "A").getChildren().isEmpty());
    }

    @Test
    void tasklets() {
        String p = "triTasklet.";
        // T and N are saved with the same arguments except that T also gets the pair mainTaskName,
        // m, and only T is expected to be a tasklet.
        dc.saveTask(task(p + "T", R, "tType", "x", "tStartDate", "2020-01-01", "tEndDate", "2020-02-01", "mainTaskName", "m"));
        dc.saveTask(task(p + "N", R, "tType", "x", "tStartDate", "2020-01-01", "tEndDate", "2020-02-01"));
        assertTrue(dc.isTasklet(p + "T", R));
        assertFalse(dc.isTasklet(p + "N", R));
        // The same name under another task type is not a tasklet, so the lookup goes by name and
        // type together.
        assertFalse(dc.isTasklet(p + "T", TaskType.RISK_ANALYSIS));
        // An unrecognised or null token gives false, while a task that does not exist throws
        // instead.
        assertFalse(dc.isTaskletLicenseTokenValid(p + "T", R, "not-a-token"));
        assertFalse(dc.isTaskletLicenseTokenValid(p + "T", R, null));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.isTaskletLicenseTokenValid(p + "none", R, "x"));
        assertThrows(NullPointerException.class, () -> dc.isTasklet(null, R));
    }
}
