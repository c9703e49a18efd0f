package com.teltavo.db.commons.sql.exception;

import java.sql.SQLException;

/**
 * The database refused the statement because of a deadlock or a serialization failure.
 */
public class DeadlockException extends SQLException {
    private static final long serialVersionUID = 1L;

    public DeadlockException(SQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
