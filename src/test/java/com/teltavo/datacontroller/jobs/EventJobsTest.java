/*
 * Checks storage and lookup of events attached to task runs. The helpers save a task and its run,
 * place events a given number of minutes after START, and reduce results to message lists so that
 * order is compared. One test reads events back by lifecycle id or by start time, with numeric,
 * priority and type filters, then deletes a run's events and checks argument errors. The other
 * deletes events before a date for one task type, then all events.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.event.Event;
import com.teltavo.event.EventPriority;
import com.teltavo.event.EventType;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskType;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class EventJobsTest {
    private static final DateTime START = new DateTime(2022, 5, 2, 9, 0);

    private final IDataController dc = TestDatabase.admin();

    /**
     * Saves the task and then the run, with lifecycle id name + ".run", and returns the run for
     * use in events.
     */
    private TaskInstance instance(String name, TaskType type, DateTime start) {
        dc.saveTask(new Task(name, "events of " + name, type));
        TaskInstance instance = new TaskInstance(name, type, start, name + ".run");
        dc.saveTaskInstance(instance);
        return instance;
    }

    /**
     * minute serves as both the offset from START and the current iteration out of a total of 3.
     * For example, minute 2 gives START plus two minutes and iteration 2 of 3.
     */
    private static Event<?> event(TaskInstance instance, EventType type, EventPriority priority, int minute, String message) {
        return new Event<>(START.plusMinutes(minute), type, priority, null, "cmd", instance, message, minute, 3, 0L);
    }

    private static List<String> messages(List<Event<?>> events) {
        return events.stream().map(Event::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveGetAndDeleteEvents() {
        TaskInstance ti = instance("evSave", TaskType.REPORT, START);
        dc.saveEvents(ImmutableList.of(event(ti, EventType.STARTED, EventPriority.LOW, 0, "start"),
                event(ti, EventType.PROGRESS, EventPriority.MEDIUM, 1, "half"),
                event(ti, EventType.ERROR, EventPriority.HIGH, 2, "failed")));
        dc.saveEvent(event(ti, EventType.FINISHED, EventPriority.LOW, 3, "done"));

        // The six-argument form finds the run by lifecycle id; with every filter null, all four
        // events come back in time order.
        List<Event<?>> all = dc.getTaskInstanceEvents("evSave", ti.getLifecycleId(), null, null, null, null);
        assertEquals(ImmutableList.of("start", "half", "failed", "done"), messages(all));
        Event<?> first = all.get(0);
        // Joda's DateTime.equals also compares the zone, so the stored time is moved into START's
        // zone before comparing.
        assertEquals(START, first.getDateTime().withZone(START.getZone()));
        assertEquals("cmd", first.getCommandName());
        assertEquals(Integer.valueOf(0), first.getCurrentIteration());
        assertEquals(Integer.valueOf(3), first.getTotalIterations());
        assertEquals("evSave", first.getTaskName());
        // The seven-argument form finds the run by start time and task type; the HIGH filter keeps
        // only the error event.
        assertEquals(ImmutableList.of("failed"), messages(dc.getTaskInstanceEvents("evSave", START, null, null,
                ImmutableList.of(EventPriority.HIGH), null, TaskType.REPORT)));
        assertEquals(ImmutableList.of("half", "done"), messages(dc.getTaskInstanceEvents("evSave", ti.getLifecycleId(), null, null, null,
                ImmutableList.of(EventType.PROGRESS, EventType.FINISHED))));
        // With 2 and 2 the call returns the third and fourth events, failed and done; with 2 and 0
        // it throws, as checked below.
        assertEquals(ImmutableList.of("failed", "done"), messages(dc.getTaskInstanceEvents("evSave", ti.getLifecycleId(), 2, 2, null, null)));

        dc.deleteEventsForTaskInstance(ti);
        assertTrue(dc.getTaskInstanceEvents("evSave", ti.getLifecycleId(), null, null, null, null).isEmpty());
        // An event goes to the run it names by start time, not to a later run of the same lifecycle.
        dc.saveTaskInstance(new TaskInstance("evSave", TaskType.REPORT, START.plusHours(1), ti.getLifecycleId()));
        dc.saveEvent(event(ti, EventType.STARTED, EventPriority.LOW, 0, "run1"));
        assertEquals(ImmutableList.of("run1"), messages(dc.getTaskInstanceEvents("evSave", START, null, null, null, null, TaskType.REPORT)));

        assertThrows(IllegalArgumentException.class, () -> dc.getTaskInstanceEvents("evSave", ti.getLifecycleId(), 2, 0, null, null));
        assertThrows(IllegalArgumentException.class, () -> dc.getTaskInstanceEvents("", ti.getLifecycleId(), null, null, null, null));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.getTaskInstanceEvents("evSave", "none", null, null, null, null));
        TaskInstance unknown = new TaskInstance("evSave", TaskType.REPORT, START, "none");
        // A run that was never saved cannot receive events.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.saveEvent(event(unknown, EventType.STARTED, EventPriority.LOW, 0, "x")));
    }

    @Test
    void deletePriorAndAllEvents() {
        DateTime old = new DateTime(2001, 3, 1, 12, 0);
        TaskInstance report = instance("evPrior.report", TaskType.REPORT, old);
        TaskInstance risk = instance("evPrior.risk", TaskType.RISK_ANALYSIS, old);
        for (TaskInstance ti : ImmutableList.of(report, risk)) {
            // Both runs get the same three events, one day apart: day1 at old, day2 a day later
            // and day3 two days later.
            dc.saveEvents(ImmutableList.of(new Event<>(old, EventType.STARTED, EventPriority.LOW, null, "c", ti, "day1", 1, 3, 0L),
                    new Event<>(old.plusDays(1), EventType.PROGRESS, EventPriority.LOW, null, "c", ti, "day2", 2, 3, 0L),
                    new Event<>(old.plusDays(2), EventType.FINISHED, EventPriority.LOW, null, "c", ti, "day3", 3, 3, 0L)));
        }
        // Only REPORT events before the date go. The cut-off is day2's date and day2 itself stays,
        // while the RISK_ANALYSIS run keeps all three.
        dc.deletePriorEventsForTaskTypeAndDate(TaskType.REPORT.getName(), old.plusDays(1).toLocalDate());
        assertEquals(ImmutableList.of("day2", "day3"), messages(dc.getTaskInstanceEvents(report.getName(), report.getLifecycleId(), null, null, null, null)));
        assertEquals(ImmutableList.of("day1", "day2", "day3"), messages(dc.getTaskInstanceEvents(risk.getName(), risk.getLifecycleId(), null, null, null, null)));
        // This variant takes the TaskType itself; with day3's date as the cut-off, only day3 is
        // left.
        dc.deletePriorEventsForTaskTypeAndDateByOwner(TaskType.RISK_ANALYSIS, old.plusDays(2).toLocalDate());
        assertEquals(ImmutableList.of("day3"), messages(dc.getTaskInstanceEvents(risk.getName(), risk.getLifecycleId(), null, null, null, null)));
        // A null date is refused.
        assertThrows(IllegalArgumentException.class, () -> dc.deletePriorEventsForTaskTypeAndDateByOwner(TaskType.REPORT, null));
        dc.deleteAllEvents();
        assertTrue(dc.getTaskInstanceEvents(report.getName(), report.getLifecycleId(), null, null, null, null).isEmpty());
        assertTrue(dc.getTaskInstanceEvents(risk.getName(), risk.getLifecycleId(), null, null, null, null).isEmpty());
    }
}
