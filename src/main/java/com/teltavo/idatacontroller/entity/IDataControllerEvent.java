/*
 * Declares saving of Event objects, deleting events tied to a TaskInstance, to a task type and
 * date, or all stored events, and paged lookup of events by task name.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.event.Event;
import com.teltavo.event.EventPriority;
import com.teltavo.event.EventType;
import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskType;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public interface IDataControllerEvent extends IDataControllerContextAware {

    void saveEvents(List<Event<?>> events);

    void saveEvent(Event<?> event);

    void deleteEventsForTaskInstance(TaskInstance taskInstance);

    /**
     * Takes the task type as a plain String, while the ByOwner variant that follows takes an
     * ITaskType.
     */
    void deletePriorEventsForTaskTypeAndDate(String taskType, LocalDate localDate);

    void deletePriorEventsForTaskTypeAndDateByOwner(ITaskType taskType, LocalDate localDate);

    void deleteAllEvents();

    /**
     * The four getTaskInstanceEvents overloads pick a run either by lifecycle id or by DateTime
     * start time, and two of them add a TaskType filter. The paging arguments are boxed Integer,
     * so null can be passed.
     */
    List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorities, List<EventType> types);

    List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorities, List<EventType> types);

    List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorities, List<EventType> types, TaskType taskType);

    List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorities, List<EventType> types, TaskType taskType);
}
