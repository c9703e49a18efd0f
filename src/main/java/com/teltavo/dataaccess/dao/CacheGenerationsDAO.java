/*
 * Keeps one counter per cache name in cache_generation. A read treats a missing row as generation
 * 0. Each raise either creates the row at 1 or adds 1 to it, so the first raise takes a cache from
 * 0 to 1 in both cases.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;

/**
 * The generation counters of the collection caches, by cache name.
 */
public class CacheGenerationsDAO extends AbstractJdbcDAO {

    /**
     * The cache's current generation; 0 when it was never raised.
     */
    public IGeneration findGenerationsByName(String name) throws SQLException {
        Long generation = queryForValue("SELECT generation FROM cache_generation WHERE name = ?", Long.class, name);
        return IGeneration.of(generation == null ? 0L : generation);
    }

    /**
     * The insert and the increment happen in one statement, not as a read followed by a write, and
     * each raise records the user and the time.
     */
    public void increaseGenerationByName(String name, String username) throws SQLException {
        update("INSERT INTO cache_generation (name, generation, last_modified_by, last_modified) VALUES (?, 1, ?, now()) "
                + "ON CONFLICT (name) DO UPDATE SET generation = cache_generation.generation + 1, "
                + "last_modified_by = EXCLUDED.last_modified_by, last_modified = now()", name, username);
    }
}
