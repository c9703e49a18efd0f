/*
 * Plain unchecked exception offering message-only, cause-only and message-plus-cause constructors;
 * it adds no fields or behaviour of its own.
 */
package com.teltavo.datacontroller.exception;

public final class CyclicDependencyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CyclicDependencyException(String message) {
        super(message);
    }

    public CyclicDependencyException(Throwable cause) {
        super(cause);
    }

    public CyclicDependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
