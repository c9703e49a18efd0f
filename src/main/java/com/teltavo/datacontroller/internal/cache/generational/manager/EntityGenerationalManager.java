/*
 * Keeps one generation per named entity, with no date. Reads and increases go straight to the
 * GenerationDAO given by the subclass, keyed by the key's name, and increases record the caller's
 * username. An SQLException is rethrown inside a DataException that names the key.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dao.GenerationDAO;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;

import java.sql.SQLException;

public class EntityGenerationalManager implements IGenerationalManager {

	private final GenerationDAO<String, String> dao;

	public EntityGenerationalManager(final GenerationDAO<String, String> dao) {
		this.dao = dao;
	}

	@Override
	public IGeneration getGeneration(final CacheKey key) {
		try {
			return dao.findGeneration(key.getName());
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be found for key: " + key, e);
		}
	}

	@Override
	public void increaseGeneration(final CacheKey key, final IUserCredentials credentials) {
		try {
			// The key's date is never used here, so all dates of one name share a single
			// generation.
			dao.increaseGeneration(key.getName(), credentials.getUsername());
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be increased for key: " + key, e);
		}
	}

}
