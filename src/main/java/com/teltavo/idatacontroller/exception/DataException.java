package com.teltavo.idatacontroller.exception;

import com.teltavo.db.commons.sql.exception.DeadlockException;

/**
 * Unchecked failure of a data operation; the cause, where there is one, is the underlying error.
 */
public class DataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    public DataException(Throwable cause) {
        super(cause);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * True when a DeadlockException stands anywhere in the cause chain.
     */
    public boolean isDeadlockException() {
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof DeadlockException) {
                return true;
            }
        }
        return false;
    }
}
