/*
 * Holds run settings for a Task, which hands them out through getTaskRunInfo. The dependency set
 * is copied when the object is built, so later changes to the caller's set are not seen.
 */
package com.teltavo.model.task;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Set;

/**
 * How a task is run: the tasks to run after it, the node it prefers and its schedule expression.
 */
public class TaskRunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<Task> dependencies;
    private final String preferredNodeName;
    private final String scheduleExpression;

    public TaskRunInfo(Set<Task> dependencies, String preferredNodeName) {
        // Leaves the schedule expression null.
        this(dependencies, preferredNodeName, null);
    }

    public TaskRunInfo(Set<Task> dependencies, String preferredNodeName, String scheduleExpression) {
        // A null set becomes empty, so getDependencies never returns null; ImmutableSet.copyOf
        // throws on null elements and keeps the first of any equal tasks, and tasks are equal by
        // name and type name.
        this.dependencies = dependencies == null ? ImmutableSet.<Task>of() : ImmutableSet.copyOf(dependencies);
        this.preferredNodeName = preferredNodeName;
        this.scheduleExpression = scheduleExpression;
    }

    public Set<Task> getDependencies() {
        return dependencies;
    }

    public String getPreferredNodeName() {
        return preferredNodeName;
    }

    public String getScheduleExpression() {
        return scheduleExpression;
    }

    @Override
    public String toString() {
        return "TaskRunInfo [dependencies=" + dependencies + ", preferredNodeName=" + preferredNodeName
                + ", scheduleExpression=" + scheduleExpression + "]";
    }
}
