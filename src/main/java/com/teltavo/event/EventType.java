package com.teltavo.event;

/**
 * What happened in a task run; stored by name.
 */
public enum EventType {
    STARTED,
    PROGRESS,
    MESSAGE,
    WARNING,
    ERROR,
    FINISHED
}
