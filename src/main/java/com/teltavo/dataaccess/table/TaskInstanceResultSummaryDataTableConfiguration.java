package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The summary result tables of one task type, keyed by task instance and date.
 */
public class TaskInstanceResultSummaryDataTableConfiguration extends DataTableConfiguration {

    public TaskInstanceResultSummaryDataTableConfiguration(String taskTypeShortName) {
        super(DataTableType.TASK_INSTANCE_RESULT_SUMMARY, taskTypeShortName);
    }
}
