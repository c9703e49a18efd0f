package com.teltavo.model;

import com.teltavo.model.exception.IncompatibleSchemaException;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;

/**
 * Checks that a data source can be reached, holds a schema of the version the API expects and has
 * the database settings the library needs.
 */
public interface IDataSourceValidator {

    void validateDataSource(DataSourceProperties dsp) throws ValidationException;

    void validateSchemaCompatibility(ApiSchemaVersion apiSchemaVersion) throws IncompatibleSchemaException;

    void validateDefaultSettings() throws ValidationException;
}
