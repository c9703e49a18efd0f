/*
 * Holds one task-run event in final fields set once by the constructor: time, type, priority, a
 * payload of type T, command name, task instance, message, iteration counters and elapsed
 * milliseconds. The helpers after the plain getters read through to the task instance and give
 * null when it is null. toString joins the main fields into one log-style line.
 */
package com.teltavo.event;

import com.teltavo.model.task.TaskInstance;

import org.joda.time.DateTime;

/**
 * Something that happened while a task instance ran, with an optional payload of type T.
 */
public class Event<T> {
    private final DateTime dateTime;
    private final EventType type;
    private final EventPriority priority;
    private final T data;
    private final String commandName;
    private final TaskInstance taskInstance;
    private final String message;
    /**
     * Boxed, so the constructor accepts null for either counter and the getters hand it back
     * unchanged, unlike elapsedMillis, which is a primitive long.
     */
    private final Integer currentIteration;
    private final Integer totalIterations;
    private final long elapsedMillis;

    public Event(DateTime dateTime, EventType type, EventPriority priority, T data, String commandName, TaskInstance taskInstance,
            String message, Integer currentIteration, Integer totalIterations, long elapsedMillis) {
        this.dateTime = dateTime;
        this.type = type;
        this.priority = priority;
        this.data = data;
        this.commandName = commandName;
        this.taskInstance = taskInstance;
        this.message = message;
        this.currentIteration = currentIteration;
        this.totalIterations = totalIterations;
        this.elapsedMillis = elapsedMillis;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public EventType getType() {
        return type;
    }

    public EventPriority getPriority() {
        return priority;
    }

    public T getData() {
        return data;
    }

    public String getCommandName() {
        return commandName;
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public String getMessage() {
        return message;
    }

    public Integer getCurrentIteration() {
        return currentIteration;
    }

    public Integer getTotalIterations() {
        return totalIterations;
    }

    /**
     * Milliseconds the run had taken when the event happened.
     */
    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public String getTaskName() {
        return taskInstance == null ? null : taskInstance.getName();
    }

    public String getTaskTypeName() {
        // Checks both the instance and its type for null before reading the type's name, so an
        // instance with no type yields null rather than a NullPointerException.
        return taskInstance == null || taskInstance.getType() == null ? null : taskInstance.getType().getName();
    }

    public String getTaskInstanceLifecycleId() {
        return taskInstance == null ? null : taskInstance.getLifecycleId();
    }

    public DateTime getTaskInstanceStartDateTime() {
        return taskInstance == null ? null : taskInstance.getStartDateTime();
    }

    @Override
    public String toString() {
        // A null command name drops out together with its colon and space, while a null task
        // prints as "[null]" and a null message as "null", because string concatenation renders
        // null that way.
        return dateTime + " " + priority + " " + type + " [" + getTaskName() + "] " + (commandName == null ? "" : commandName + ": ")
                + message;
    }
}
