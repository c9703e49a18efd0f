package com.teltavo.model.task;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * One run of a task, identified by the task's name and type plus its start time. Runs of the same
 * task that continue each other share a lifecycle id.
 */
public class TaskInstance extends Task {
    private static final long serialVersionUID = 1L;

    private static final String PARAM_LATEST_DAY_WITH_SAVED_PERIOD_RESULTS = "latestDayWithSavedPeriodResults";

    public static final Set<TaskType> ASSET_DATA_AVAILABLE_TYPES = ImmutableSet.of(TaskType.RISK_ANALYSIS,
            TaskType.PERFORMANCE_ATTRIBUTION_FACTOR, TaskType.PERFORMANCE_ATTRIBUTION_RETURNS, TaskType.CONTENT_BUILDER,
            TaskType.RISK_MODEL_MACHINE, TaskType.IMPORT_ATTRIBUTE_DATA, TaskType.IMPORT_CLASSIFICATION_DATA,
            TaskType.IMPORT_COMPOSITE_DATA, TaskType.IMPORT_PORTFOLIO_DATA, TaskType.IMPORT_TELTAVO_DATA);

    public static final Set<TaskType> ENTITY_DATA_AVAILABLE_TYPES = ImmutableSet.copyOf(TaskType.values());

    public static final Set<TaskType> SUMMARY_DATA_AVAILABLE_TYPES = ImmutableSet.copyOf(TaskType.values());

    private final DateTime startDateTime;
    private DateTime finishDateTime;
    private String lifecycleId;
    private TaskInstanceStatus status = TaskInstanceStatus.RUNNING;

    public TaskInstance(String name, ITaskType type, DateTime startDateTime, String lifecycleId) {
        super(name, type);
        this.startDateTime = startDateTime;
        this.lifecycleId = lifecycleId;
    }

    /**
     * Copies every field and parameter of the source but the start time: the copy is a new run,
     * started now.
     */
    public TaskInstance(TaskInstance source) {
        super(source);
        this.startDateTime = new DateTime();
        this.finishDateTime = source.finishDateTime;
        this.lifecycleId = source.lifecycleId;
        this.status = source.status;
    }

    public DateTime getStartDateTime() {
        return startDateTime;
    }

    public DateTime getFinishDateTime() {
        return finishDateTime;
    }

    public void setFinishDateTime(DateTime finishDateTime) {
        this.finishDateTime = finishDateTime;
    }

    public String getLifecycleId() {
        return lifecycleId;
    }

    public void setLifecycleId(String lifecycleId) {
        this.lifecycleId = lifecycleId;
    }

    public TaskInstanceStatus getStatus() {
        return status;
    }

    public void setStatus(TaskInstanceStatus status) {
        this.status = status;
    }

    public String getTaskParamLatestDayWithSavedPeriodResults() {
        return get(PARAM_LATEST_DAY_WITH_SAVED_PERIOD_RESULTS);
    }

    /**
     * Start times are compared as instants, so equal times in different zones match.
     */
    private Long startMillis() {
        return startDateTime == null ? null : startDateTime.getMillis();
    }

    /**
     * Instances of the same task are ordered by start time, earliest first.
     */
    @Override
    public int compareTo(Task o) {
        int result = super.compareTo(o);
        if (result != 0 || !(o instanceof TaskInstance)) {
            return result;
        }
        return ComparisonChain.start()
                .compare(startMillis(), ((TaskInstance) o).startMillis(), Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(startMillis(), ((TaskInstance) obj).startMillis());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(startMillis());
    }

    @Override
    public String toString() {
        return "TaskInstance [name=" + getName() + ", type=" + typeName(this) + ", start=" + startDateTime
                + ", finish=" + finishDateTime + ", status=" + status + ", lifecycleId=" + lifecycleId + "]";
    }
}
