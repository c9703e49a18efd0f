package com.teltavo.db.commons.sql.exception;

import java.sql.SQLException;

/**
 * The database refused the statement because of a unique constraint.
 */
public class UniqueException extends SQLException {
    private static final long serialVersionUID = 1L;

    public UniqueException(SQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
