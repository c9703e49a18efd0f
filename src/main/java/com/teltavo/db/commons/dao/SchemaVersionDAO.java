package com.teltavo.db.commons.dao;

import com.teltavo.db.commons.dto.SchemaVersionDTO;

import java.sql.SQLException;

public class SchemaVersionDAO extends AbstractJdbcDAO {

    /**
     * The version row of schema_version (the highest, should there be more than one), or null
     * when the table is empty.
     */
    public SchemaVersionDTO getSchemaVersion() throws SQLException {
        return queryForBean("SELECT major, minor, revision FROM schema_version ORDER BY major DESC, minor DESC, revision DESC LIMIT 1",
                SchemaVersionDTO.class);
    }
}
