package com.teltavo.db.commons.sql.exception;

import java.sql.SQLException;

/**
 * The database refused the statement because of a foreign key constraint.
 */
public class ForeignKeyException extends SQLException {
    private static final long serialVersionUID = 1L;

    public ForeignKeyException(SQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
