/*
 * States of a task run; a new TaskInstance starts RUNNING.
 */
package com.teltavo.model.task;

public enum TaskInstanceStatus {
    QUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED
}
