/*
 * Stores, deletes and pages through task events inside a transaction, handing each call to the
 * injected event manager. Saving, deleteAllEvents and date-based deletion by task type name send
 * no user credentials. Owner-scoped deletion, deletion for a task instance and event queries do
 * send them. Events can be queried by lifecycle id or by start time; the manager receives both in
 * one call, with the unused one set to null. The shorter query overloads pass a null task type.
 */
package com.teltavo.datacontroller.internal.entity;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.teltavo.datacontroller.internal.manager.EventManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.event.Event;
import com.teltavo.event.EventPriority;
import com.teltavo.event.EventType;
import com.teltavo.idatacontroller.entity.IDataControllerEvent;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskType;
import com.google.common.base.Strings;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Transactional
public class DataControllerEvent extends AbstractDataController implements IDataControllerEvent {

	@Inject
	private EventManager eventManager;

	@Override
	public void saveEvents(List<Event<?>> events) {
		checkNotNull(events);
		eventManager.save(events);
	}

	@Override
	public void saveEvent(Event<?> event) {
		checkNotNull(event);
		// Wraps the single event in a one-element list so it goes through the same manager save as
		// a batch.
		List<Event<?>> events = new LinkedList<>();
		events.add(event);
		eventManager.save(events);
	}

	@Override
	public void deleteEventsForTaskInstance(TaskInstance taskInstance) {
		eventManager.delete(taskInstance, getContext().getUserCredentials());
	}

	@Override
	public void deletePriorEventsForTaskTypeAndDate(String taskType, LocalDate localDate) {
		eventManager.deletePriorEventsForTaskTypeAndDate(taskType, localDate);
	}

	@Override
	public void deletePriorEventsForTaskTypeAndDateByOwner(ITaskType taskType, LocalDate localDate) {
	    // Only the date is checked; a null task type is passed on to the manager as it is.
	    checkArgument(localDate != null, "You must provide date when delete events on and before from a date");
		eventManager.deletePriorEventsForTaskTypeAndDateByOwner(taskType, localDate, getContext().getUserCredentials());
	}

	@Override
	public void deleteAllEvents() {
		eventManager.deleteAll();
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
			List<EventType> types) {
		return getTaskInstanceEvents(taskName, lifecycleId, pageSize, pageNumber, priorities, types, null);
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
			List<EventType> types) {
		return getTaskInstanceEvents(taskName, startTime, pageSize, pageNumber, priorities, types, null);
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, String lifecycleId, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
			List<EventType> types, TaskType taskType) {
		// The task name must be non-null and non-empty, while the lifecycle id only has to be
		// non-null, so an empty id is accepted.
		checkArgument(!Strings.isNullOrEmpty(taskName), "taskName cannot be null nor empty");
		checkNotNull(lifecycleId);
		checkPageParameters(pageSize, pageNumber);
		
		// The start time position is passed as null, so only the lifecycle id identifies the run.
		return eventManager.getTaskInstanceEvents(taskName, lifecycleId, null, pageSize, pageNumber, priorities, types, taskType, getContext().getUserCredentials());
	}

	@Override
	public List<Event<?>> getTaskInstanceEvents(String taskName, DateTime startTime, Integer pageSize, Integer pageNumber, List<EventPriority> priorities,
			List<EventType> types, TaskType taskType) {
		// The task name rule matches the lifecycle-id overload; here the start time must be
		// non-null instead.
		checkArgument(!Strings.isNullOrEmpty(taskName), "taskName cannot be null nor empty");
		checkNotNull(startTime);
		checkPageParameters(pageSize, pageNumber);
		
		return eventManager.getTaskInstanceEvents(taskName, null, startTime, pageSize, pageNumber, priorities, types, taskType, getContext().getUserCredentials());
	}

	/**
	 * Paging is all or nothing: if both values are null the check passes with no paging, and if
	 * either is given then both must be present and at least 1. Each null test runs before its > 0
	 * test, because unboxing a null Integer would throw NullPointerException. For example,
	 * pageSize 20 with a null pageNumber fails the first check, and pageSize 20 with pageNumber 0
	 * fails the second.
	 */
	private void checkPageParameters(Integer pageSize, Integer pageNumber) {
		if (pageNumber != null || pageSize != null) {
			checkArgument(pageNumber != null, "pageNumber cannot be null if pageSize is present.");
			checkArgument(pageNumber > 0, "pageNumber should be greater than 0.");
			
			checkArgument(pageSize != null, "pageSize cannot be null if pageNumber is present.");
			checkArgument(pageSize > 0, "pageSize should be greater than 0.");
		}
	}
}
