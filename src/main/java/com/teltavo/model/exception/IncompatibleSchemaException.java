/*
 * Signals a schema mismatch as a ValidationException, either with the caller's own message or with
 * one built from the expected and found versions.
 */
package com.teltavo.model.exception;

import com.teltavo.model.ApiSchemaVersion;
import com.teltavo.utils.exception.ValidationException;

/**
 * The database schema is missing or has another version than the API expects.
 */
public class IncompatibleSchemaException extends ValidationException {
    private static final long serialVersionUID = 1L;

    public IncompatibleSchemaException(String message) {
        super(message);
    }

    public IncompatibleSchemaException(ApiSchemaVersion apiSchemaVersion, ApiSchemaVersion databaseSchemaVersion) {
        // Both versions are joined by string concatenation, so a null version prints as "null".
        super("Incompatible database schema: the API expects version " + apiSchemaVersion
                + " but the database has version " + databaseSchemaVersion);
    }
}
