/*
 * Wraps a SQLException in UniqueException, ForeignKeyException or DeadlockException when its
 * SQLState, or that of any exception chained after it, matches a listed code; anything else comes
 * back unchanged.
 */
package com.teltavo.db.commons.sql.exception.converter;

import com.teltavo.db.commons.sql.exception.DeadlockException;
import com.teltavo.db.commons.sql.exception.ForeignKeyException;
import com.teltavo.db.commons.sql.exception.UniqueException;

import java.sql.SQLException;

/**
 * Turns the database's SQLState into the typed exceptions callers catch; others stay as they are.
 */
public class SQLExceptionConverter {

    public SQLException convert(SQLException e) {
        if (e instanceof UniqueException || e instanceof ForeignKeyException || e instanceof DeadlockException) {
            return e;
        }
        // Walks e and then each getNextException link; the first link with a listed state wins,
        // yet the result always wraps e itself rather than the matching link.
        for (SQLException cause = e; cause != null; cause = cause.getNextException()) {
            String state = cause.getSQLState();
            if ("23505".equals(state)) {
                return new UniqueException(e);
            } else if ("23503".equals(state)) {
                return new ForeignKeyException(e);
            } else if ("40P01".equals(state) || "40001".equals(state)) {
                return new DeadlockException(e);
            }
        }
        return e;
    }
}
