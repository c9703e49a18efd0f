package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The entity result tables of one task type, keyed by task instance, entity and date.
 */
public class TaskInstanceResultEntityDataTableConfiguration extends DataTableConfiguration {

    public TaskInstanceResultEntityDataTableConfiguration(String taskTypeShortName) {
        super(DataTableType.TASK_INSTANCE_RESULT_ENTITY, taskTypeShortName);
    }

    /**
     * The tables of one type of data (temporal, non-temporal...) of the task type.
     */
    public TaskInstanceResultEntityDataTableConfiguration(String taskTypeShortName, String typeOfData) {
        super(DataTableType.TASK_INSTANCE_RESULT_ENTITY, taskTypeShortName + '_' + typeOfData);
    }
}
