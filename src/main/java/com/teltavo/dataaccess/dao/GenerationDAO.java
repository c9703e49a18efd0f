package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;

import java.sql.SQLException;

/**
 * A DAO that keeps a generation counter per key (an entity name, or a date and id of an entity
 * instance), raised on every change so that caches can tell stale entries.
 *
 * @param <K> the key
 * @param <U> what identifies the user who made the change (a username or a user id)
 */
public interface GenerationDAO<K, U> {

    IGeneration findGeneration(K key) throws SQLException;

    void increaseGeneration(K key, U user) throws SQLException;
}
