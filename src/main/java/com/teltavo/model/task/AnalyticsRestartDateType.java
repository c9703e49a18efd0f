package com.teltavo.model.task;

/**
 * Values of an analysis task's restartDateType parameter.
 */
public enum AnalyticsRestartDateType {
    /** Restart from the date held in the restartDateData parameter. */
    FROM("from"),
    /** Always restart from the task's start date. */
    FROM_START_DATE("fromStartDate");

    private final String name;

    AnalyticsRestartDateType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
