package com.teltavo.model.task;

import java.io.Serializable;
import java.util.Objects;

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
    public boolean equals(Object obj) {
        return obj instanceof TaskInstanceResult && Objects.equals(result, ((TaskInstanceResult) obj).result);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(result);
    }

    @Override
    public String toString() {
        return result;
    }
}
