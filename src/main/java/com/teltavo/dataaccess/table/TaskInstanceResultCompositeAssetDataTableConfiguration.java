package com.teltavo.dataaccess.table;

import com.teltavo.db.commons.type.DataTableType;

/**
 * The composite asset result tables of one task type, keyed by task instance, asset, date and up to ten levels.
 */
public class TaskInstanceResultCompositeAssetDataTableConfiguration extends DataTableConfiguration {

    public TaskInstanceResultCompositeAssetDataTableConfiguration(String taskTypeShortName) {
        super(DataTableType.TASK_INSTANCE_RESULT_COMPOSITE_ASSET, taskTypeShortName);
    }
}
