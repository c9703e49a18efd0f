package com.teltavo.event;

/**
 * How much attention an event asks for; stored by name.
 */
public enum EventPriority {
    LOW,
    MEDIUM,
    HIGH
}
