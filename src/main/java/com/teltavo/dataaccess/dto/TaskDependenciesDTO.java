/*
 * Immutable value for one edge of the task dependency graph, naming both ends by TaskKey so edges
 * can be held in sets and compared by value.
 */
package com.teltavo.dataaccess.dto;

import com.teltavo.dataaccess.key.TaskKey;

import java.util.Objects;

/**
 * A dependency edge: the child task runs after the parent task.
 */
public class TaskDependenciesDTO {
    private final TaskKey parentKey;
    private final TaskKey childKey;

    public TaskDependenciesDTO(TaskKey parentKey, TaskKey childKey) {
        this.parentKey = parentKey;
        this.childKey = childKey;
    }

    public TaskKey getParentKey() {
        return parentKey;
    }

    public TaskKey getChildKey() {
        return childKey;
    }

    /**
     * Shortcuts to the child key's fields; they throw NullPointerException when the edge was built
     * with a null child key.
     */
    public String getChildName() {
        return childKey.getName();
    }

    public String getChildTypeName() {
        return childKey.getTypeName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so a subclass instance with the same two keys compares equal.
        if (!(obj instanceof TaskDependenciesDTO)) {
            return false;
        }
        TaskDependenciesDTO other = (TaskDependenciesDTO) obj;
        return Objects.equals(parentKey, other.parentKey) && Objects.equals(childKey, other.childKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentKey, childKey);
    }

    @Override
    public String toString() {
        return parentKey + " -> " + childKey;
    }
}
