package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.EventDAO;
import com.teltavo.dataaccess.dao.TaskDAO;
import com.teltavo.dataaccess.dao.TaskInstanceDAO;
import com.teltavo.dataaccess.dto.EventDTO;
import com.teltavo.dataaccess.dto.TaskDTO;
import com.teltavo.dataaccess.dto.TaskInstanceDTO;
import com.teltavo.dataaccess.key.TaskInstancePseudoKey;
import com.teltavo.dataaccess.key.TaskKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.event.Event;
import com.teltavo.event.EventPriority;
import com.teltavo.event.EventType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskType;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Class that performs all the calls to the database for retrieving task events
 *
 */
public class EventManager {
    private static final Logger LOG = Logger.getLogger(EventManager.class);

    private final EventDAO eventDAO;

    private final TaskInstanceDAO taskInstanceDAO;

    private final TaskDAO taskDAO;

    private final TaskManager taskManager;

    /**
     * All dependencies are injected through the constructor and never reassigned.
     */
    @Inject
    public EventManager(EventDAO eventDAO, TaskDAO taskDAO, TaskInstanceDAO taskInstanceDAO, TaskManager taskManager) {
        this.eventDAO = eventDAO;
        this.taskInstanceDAO = taskInstanceDAO;
        this.taskDAO = taskDAO;
        this.taskManager = taskManager;
    }

    /**
     * Finds a list of TaskInstance events for the given task instance name.
     * @param taskInstanceName The name of task Instance.
     * @param lifecycleId The TaskInstance LifecycleId.
     * @param startDateTime The TaskInstance start date time.
     * @param pageSize The number of events to get
     * @param pageNumber The page number
     * @param priorities The priorities of the events to fetch
     * @param types The types of the events to fetch
     * @return The list of events.
     */
    public List<Event<?>> getTaskInstanceEvents(String taskInstanceName, String lifecycleId, DateTime startDateTime,
            Integer pageSize, Integer pageNumber, List<EventPriority> priorities, List<EventType> types, TaskType taskType,
            IUserCredentials credentials) {
        try {
            // Resolving the instance first enforces read permission on its task and throws
            // ModelObjectNotFoundException when it is missing. Events are therefore only read for
            // an existing, readable instance.
            TaskInstanceDTO taskInstanceDTO = getTaskInstanceDTO(taskInstanceName, lifecycleId, startDateTime,
                    taskType, credentials);

            // Null priorities or types are passed on as null, not as empty lists.
            List<String> priorityTypes = getPriorityNames(priorities);
            List<String> eventTypes = getTypeNames(types);
            // The DAO takes pageNumber before pageSize, the reverse of this method's parameter
            // order.
            List<EventDTO> eventDTOs = eventDAO.findEventsForTaskInstanceId(taskInstanceDTO.getTaskInstanceId(),
                    priorityTypes, eventTypes, pageNumber, pageSize);
            return convertToEvents(eventDTOs, taskInstanceName, taskInstanceDTO.getTypeName(),
                    taskInstanceDTO.getStartDateTime(), taskInstanceDTO.getLifecycleId());

        } catch (SQLException e) {
            String msg = "Error occur while trying to get events for task instance named:" + taskInstanceName;
            LOG.error(msg, e);
            // SQL failures are logged and rethrown unchecked as DataException, keeping the
            // original cause.
            throw new DataException(msg, e);
        }
    }

    /**
     * Saves the list of events into the DB.
     * @param events The events to save.
     */
    public void save(List<Event<?>> events) {

        // All DTOs are built before saving. One event whose task instance cannot be found aborts
        // the whole batch, and nothing is saved.
        List<EventDTO> eventDTOs = createDTOs(events);
        try {
            eventDAO.saveOrUpdateBatch(eventDTOs);
        } catch (SQLException e) {
            throw new DataException("Error saving Events", e);
        }
    }

    /**
     * Deletes the prior events, for a specific TaskType and prior a specific LocalDate
     * @param taskType The taskType
     * @param localDate The date
     */
    public void deletePriorEventsForTaskTypeAndDate(String taskType, LocalDate localDate) {

        try {
            eventDAO.deleteOldEventsByTaskTypeAndDate(taskType, localDate);
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Deletes all events for the given the task instance
     * @param taskInstance
     * @param credentials
     */
    public void delete(TaskInstance taskInstance, IUserCredentials credentials) {
        try {
            eventDAO.deleteByTaskInstanceId(getTaskInstanceDTO(taskInstance, credentials).getTaskInstanceId());
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Deletes all events
     */
    public void deleteAll() {
        try {
            eventDAO.deleteAll();
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Maps the event types to their names, or returns null if no types are given.
     */
    private List<String> getTypeNames(Collection<EventType> eventTypes) {
        // A null collection yields null; otherwise it yields a new list of enum constant names in
        // iteration order.
        return eventTypes == null ? null
                : Lists.newArrayList(Iterables.transform(eventTypes, new Function<EventType, String>() {
                    @Override
                    public String apply(EventType input) {
                        return input.name();
                    }
                }));
    }

    /**
     * Maps the event priorities to their names, or returns null if no priorities are given.
     */
    private List<String> getPriorityNames(Collection<EventPriority> priorities) {
        return priorities == null ? null
                : Lists.newArrayList(Iterables.transform(priorities, new Function<EventPriority, String>() {
                    @Override
                    public String apply(EventPriority input) {
                        return input.name();
                    }
                }));
    }

    /**
     * Generates an event for the given TaskInstanceName out of the EventDTO provided.
     * @param eventDTOs
     * @param taskInstanceStartDateTime
     * @param taskInstanceLifeCycleId
     */
    private List<Event<?>> convertToEvents(List<EventDTO> eventDTOs, String taskInstanceName, String type,
            DateTime taskInstanceStartDateTime, String taskInstanceLifeCycleId) {
        List<Event<?>> events = Lists.newArrayList();
        // One TaskInstance is shared by every returned event. TaskType.valueOf throws
        // IllegalArgumentException if the stored type name is not a constant.
        TaskInstance taskInstance = new TaskInstance(taskInstanceName, TaskType.valueOf(type),
                taskInstanceStartDateTime, taskInstanceLifeCycleId);
        for (EventDTO eventDTO : eventDTOs) {
            // Stored type and priority names must match enum constants exactly, or valueOf throws
            // IllegalArgumentException.
            Event<?> event = new Event<>(eventDTO.getEventDateTime(), EventType.valueOf(eventDTO.getEventType()),
                    EventPriority.valueOf(eventDTO.getPriorityType()), null, eventDTO.getCommandName(), taskInstance,
                    eventDTO.getMessage(), eventDTO.getCurrentIteration(), eventDTO.getTotalIterations(), 0L);
            events.add(event);
        }
        return events;
    }

    /**
     * Generates a list of EventDTOs out of the events provided
     * @param events The events to convert
     */
    private List<EventDTO> createDTOs(List<Event<?>> events) {
        List<EventDTO> eventDTOs = Lists.newArrayList();
        for (Event<?> event : events) {
            EventDTO dto = new EventDTO();
            // This runs one task-instance lookup per event, with no reuse between events of the
            // same instance.
            TaskInstanceDTO taskInstanceDTO = findTaskInstanceDTO(event);

            dto.setTaskInstanceId(taskInstanceDTO.getTaskInstanceId());
            dto.setEventDateTime(event.getDateTime());
            dto.setPriorityType(event.getPriority().name());
            dto.setEventType(event.getType().name());
            dto.setCommandName(event.getCommandName());
            dto.setMessage(event.getMessage());
            dto.setCurrentIteration(event.getCurrentIteration());
            dto.setTotalIterations(event.getTotalIterations());
            eventDTOs.add(dto);
        }
        return eventDTOs;
    }

    /**
     * Loads a full task instance DTO from a pseudo key taken from the event's task name, task type, start time and
     * lifecycle id.
     * @param event
     */
    private TaskInstanceDTO findTaskInstanceDTO(Event<?> event) {
        try {
            // This pseudo key uses name, type name, start time and lifecycle id.
            TaskInstanceDTO taskInstanceDTO = taskInstanceDAO.findByTaskInstancePseudoKey(new TaskInstancePseudoKey(
                    event.getTaskName(), event.getTaskTypeName(), event.getTaskInstanceStartDateTime(),
                    event.getTaskInstanceLifecycleId()));
            if (taskInstanceDTO == null) {
                throw new ModelObjectNotFoundException("Error retrieving taskInstance " + event.getTaskName()
                        + " and date time: " + event.getTaskInstanceStartDateTime());
            } else {
                return taskInstanceDTO;
            }
        } catch (SQLException e) {
            throw new DataException("Error retrieving taskInstance " + event.getTaskName(), e);
        }
    }

    private TaskInstanceDTO getTaskInstanceDTO(TaskInstance taskInstance, IUserCredentials credentials)
            throws SQLException {
        return getTaskInstanceDTO(taskInstance.getName(), taskInstance.getLifecycleId(),
                taskInstance.getStartDateTime(), taskInstance.getType(), credentials);
    }

    private TaskInstanceDTO getTaskInstanceDTO(String taskName, String lifecycleId, DateTime startTime,
            ITaskType taskType, IUserCredentials credentials) throws SQLException {
        // At least one of lifecycleId and startTime must be given to identify the instance.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(taskName), "taskName cannot be null or empty");
        Preconditions.checkArgument(lifecycleId != null || startTime != null,
                "lifecycleId and startTime cannot be null at the same time");

        TaskDTO taskDto = getTaskDto(taskName, taskType, credentials);

        // The pseudo key uses the task's stored name and type name, which carry the type even when
        // the caller gave none.
        TaskInstanceDTO taskInstanceDTO = taskInstanceDAO.findByTaskInstancePseudoKey(
                new TaskInstancePseudoKey(taskDto.getName(), taskDto.getTypeName(), startTime, lifecycleId));

        if (taskInstanceDTO == null) {
            String message = buildNotFoundMessage(taskName, lifecycleId, startTime, taskType);
            LOG.error(message);
            throw new ModelObjectNotFoundException(message);
        }

        return taskInstanceDTO;
    }

    private String buildNotFoundMessage(String taskName, String lifecycleId, DateTime startTime, ITaskType taskType) {
        // The message names the lifecycleId when one was given, otherwise the start time.
        if (lifecycleId != null) {
            return String.format("Cannot find task instance for task [name='%s' and type='%s'] and lifecycleId='%s'",
                    taskName, taskType, lifecycleId);
        }
        return String.format("Cannot find task instance for task [name='%s' and type='%s'] and startTime='%s'",
                taskName, taskType, startTime);
    }

    private TaskDTO getTaskDto(String name, ITaskType taskType, IUserCredentials credentials) throws SQLException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "taskName cannot be null nor empty");

        TaskDTO taskDTO;
        // Without a type, the name must match exactly one task across all types.
        if (taskType == null) {
            taskDTO = findTaskDTO(name);
        } else {
            taskDTO = taskDAO.findById(new TaskKey(name, taskType.getName()));
        }

        if (taskDTO == null) {
            String message = String.format("Did not find a task arguments name='%s' and taskType='%s'", name, taskType);
            LOG.error(message);

            throw new ModelObjectNotFoundException(message);
        }

        // Permission is checked only after the task is found, so a missing task reports not-found
        // rather than a permission error.
        validateUserCanReadTask(credentials, name, taskDTO.getTypeName());

        return taskDTO;
    }

    private TaskDTO findTaskDTO(String name) throws SQLException {
        List<TaskDTO> tasksFromPartialKey = taskDAO.findByPartialId(new TaskKey(name, null));

        // More than one match means the name is ambiguous without a type, so the call fails
        // instead of picking one.
        if (tasksFromPartialKey.size() > 1) {
            throw new IllegalArgumentException(
                    String.format("More than one Task for name '%s' was found. You must provide task type then", name));
        }

        if (tasksFromPartialKey.isEmpty()) {
            // No match returns null, which getTaskDto reports as ModelObjectNotFoundException.
            return null;
        }
        return tasksFromPartialKey.get(0);
    }

    private void validateUserCanReadTask(IUserCredentials creds, String taskName, String tasktype) {
        if (!taskManager.canRead(new TaskKey(taskName, tasktype), creds)) {
            LOG.error("Do not have permissions to read events from task instance: " + taskName);
            throw PermissionViolationException.unableToPerformAction(creds.getUsername(),
                    PermissionViolationException.Action.READ, taskName);
        }
    }

    /**
     * This method will delete all events older from a prior date, for a specific taskTYpe. If task Type is null will
     * delete all of them older than localdate
     *
     * @param taskType
     * @param localDate
     * @param userCredentials The credentials of the events' owner
     */
    public void deletePriorEventsForTaskTypeAndDateByOwner(ITaskType taskType, LocalDate localDate,
            IUserCredentials userCredentials) {
        try {
            // A null type is passed as a null name, which this method's contract treats as all
            // task types.
            String taskTypeName = taskType != null ? taskType.getName() : null;
            eventDAO.deleteOldEventsByTaskTypeAndDateAndOwner(taskTypeName, localDate, userCredentials.getUsername());
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }
}
