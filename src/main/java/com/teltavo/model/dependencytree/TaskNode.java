/*
 * Holds one task of a dependency tree by name and type, with a mutable list of child nodes
 * appended through addChild. Identity rests on the task name and the type's name, not on the type
 * object or the children, so a node stays findable in hash sets while its children grow.
 */
package com.teltavo.model.dependencytree;

import com.teltavo.model.task.ITaskType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A task in a dependency tree; its children run after it. Nodes are equal when they name the same
 * task, whatever their children.
 */
public class TaskNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String taskName;
    private final ITaskType taskType;
    private final List<TaskNode> children = Lists.newArrayList();

    public TaskNode(String taskName, ITaskType taskType) {
        this.taskName = taskName;
        this.taskType = taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public ITaskType getTaskType() {
        return taskType;
    }

    public void addChild(TaskNode child) {
        children.add(child);
    }

    public List<TaskNode> getChildren() {
        // Returns a snapshot copy: later addChild calls do not show in a list already handed out,
        // and callers cannot change the children through it.
        return ImmutableList.copyOf(children);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TaskNode)) {
            return false;
        }
        TaskNode other = (TaskNode) obj;
        return Objects.equals(taskName, other.taskName) && Objects.equals(typeName(), other.typeName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskName, typeName());
    }

    /**
     * A null task type gives a null name, so two nodes with the same task name and no type are
     * equal.
     */
    private String typeName() {
        return taskType == null ? null : taskType.getName();
    }

    @Override
    public String toString() {
        return taskName + " (" + typeName() + ")" + (children.isEmpty() ? "" : " -> " + children);
    }
}
