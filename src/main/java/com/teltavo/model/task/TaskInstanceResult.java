package com.teltavo.model.task;

import java.io.Serializable;

/**
 * The result document (XML text) that a task instance produced.
 */
public class TaskInstanceResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String result;

    public TaskInstanceResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return result;
    }
}
