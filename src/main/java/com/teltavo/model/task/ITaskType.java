package com.teltavo.model.task;

/**
 * A kind of task. The name is what the database stores; the short name prefixes the result
 * columns of the type's task instances.
 */
public interface ITaskType {

    String getName();

    String getShortName();
}
