package com.teltavo.model.task;

import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A named, typed task with ordered, multi-valued string parameters. Tasks are identified by name
 * and type.
 */
public class Task implements Comparable<Task>, Serializable {
    private static final long serialVersionUID = 1L;

    static final String PARAM_RESTART_DATE_TYPE = "restartDateType";
    static final String PARAM_RESTART_DATE_DATA = "restartDateData";
    static final String PARAM_START_DATE = "startDate";

    private final String name;
    private final ITaskType type;
    private String description;
    private boolean archiveFlag;
    private final TaskRunInfo taskRunInfo;
    private final ListMultimap<String, String> params = LinkedListMultimap.create();

    public Task(String name, ITaskType type) {
        this(name, null, type, null);
    }

    public Task(String name, String description, ITaskType type) {
        this(name, description, type, null);
    }

    public Task(String name, String description, ITaskType type, TaskRunInfo taskRunInfo) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.taskRunInfo = taskRunInfo;
    }

    /**
     * Copies name, description, type, run info, archive flag and parameters.
     */
    protected Task(Task source) {
        this(source.name, source.description, source.type, source.taskRunInfo);
        this.archiveFlag = source.archiveFlag;
        this.params.putAll(source.params);
    }

    public String getName() {
        return name;
    }

    public ITaskType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(boolean archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    /**
     * Null when the task has neither a schedule, a preferred node nor dependencies.
     */
    public TaskRunInfo getTaskRunInfo() {
        return taskRunInfo;
    }

    /**
     * The first value of the parameter, or null when it has none.
     */
    public String get(String paramName) {
        List<String> values = params.get(paramName);
        return values.isEmpty() ? null : values.get(0);
    }

    public List<String> getList(String paramName) {
        return Lists.newArrayList(params.get(paramName));
    }

    /**
     * Parameter names in the order they were first added.
     */
    public List<String> getKeyNames() {
        return Lists.newArrayList(params.keySet());
    }

    /**
     * A snapshot of all parameters, in insertion order.
     */
    public Multimap<String, String> getAll() {
        return Multimaps.unmodifiableListMultimap(LinkedListMultimap.create(params));
    }

    /**
     * Adds a value; earlier values of the same parameter are kept.
     */
    public void put(String paramName, String value) {
        Preconditions.checkNotNull(paramName, "Parameter name cannot be null");
        params.put(paramName, value);
    }

    public void putAll(Multimap<String, String> parameters) {
        for (Map.Entry<String, String> entry : parameters.entries()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Makes value the only value of the parameter.
     */
    public void replace(String paramName, String value) {
        Preconditions.checkNotNull(paramName, "Parameter name cannot be null");
        params.replaceValues(paramName, Lists.newArrayList(value));
    }

    /**
     * Risk analysis and performance attribution tasks, whose results depend on portfolio,
     * benchmark and risk model data.
     */
    public boolean isAnalysisTask() {
        return TaskType.RISK_ANALYSIS.equals(type) || TaskType.PERFORMANCE_ATTRIBUTION_FACTOR.equals(type)
                || TaskType.PERFORMANCE_ATTRIBUTION_RETURNS.equals(type);
    }

    public String getTaskParamRestartDateType() {
        return get(PARAM_RESTART_DATE_TYPE);
    }

    public String getTaskParamRestartDateData() {
        return get(PARAM_RESTART_DATE_DATA);
    }

    public String getTaskParamStartDate() {
        return get(PARAM_START_DATE);
    }

    public void updateTaskParamRestartDateType(String restartDateType) {
        replace(PARAM_RESTART_DATE_TYPE, restartDateType);
    }

    public void updateTaskParamRestartDateData(String restartDateData) {
        replace(PARAM_RESTART_DATE_DATA, restartDateData);
    }

    static String typeName(Task task) {
        return task.type == null ? null : task.type.getName();
    }

    /**
     * Orders by name, then type name; a plain task sorts before task instances of the same name
     * and type.
     */
    @Override
    public int compareTo(Task o) {
        return ComparisonChain.start()
                .compare(name, o.name, Ordering.natural().nullsFirst())
                .compare(typeName(this), typeName(o), Ordering.natural().nullsFirst())
                .compareFalseFirst(this instanceof TaskInstance, o instanceof TaskInstance)
                .result();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Task other = (Task) obj;
        return Objects.equals(name, other.name) && Objects.equals(typeName(this), typeName(other));
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, typeName(this));
    }

    @Override
    public String toString() {
        return "Task [name=" + name + ", type=" + typeName(this) + ", description=" + description + ", archived="
                + archiveFlag + ", params=" + params + "]";
    }
}
