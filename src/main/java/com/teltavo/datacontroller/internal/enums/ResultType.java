package com.teltavo.datacontroller.internal.enums;

/**
 * How much of an object a read builds: only its header (name, date and the like) or all of it.
 */
public enum ResultType {
    HEADER,
    FULL
}
