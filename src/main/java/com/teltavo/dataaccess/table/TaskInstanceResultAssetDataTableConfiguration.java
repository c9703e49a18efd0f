package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The asset result tables of one task type, keyed by task instance, asset and date.
 */
public class TaskInstanceResultAssetDataTableConfiguration extends DataTableConfiguration {

    public TaskInstanceResultAssetDataTableConfiguration(String taskTypeShortName) {
        super(DataTableType.TASK_INSTANCE_RESULT_ASSET, taskTypeShortName);
    }
}
