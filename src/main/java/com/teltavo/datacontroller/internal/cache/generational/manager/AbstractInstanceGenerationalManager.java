/*
 * Reads and increases per-date generation values for a named item. A subclass turns the key's name
 * into a numeric id through getIdByName, and the pair of the key's date and that id is the key
 * passed to the GenerationDAO given to the constructor. An unknown name makes reads return null
 * and increases do nothing, and an SQLException from the DAO is rethrown inside a DataException.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dao.GenerationDAO;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;

import java.sql.SQLException;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

public abstract class AbstractInstanceGenerationalManager implements IGenerationalManager {

	private final GenerationDAO<Pair<LocalDate, Integer>, Integer> dao;

	public AbstractInstanceGenerationalManager(final GenerationDAO<Pair<LocalDate, Integer>, Integer> dao) {
		this.dao = dao;
	}

	/**
	 * Returns null for a name with no id; both public methods check for that and skip the DAO
	 * call.
	 */
	protected abstract Integer getIdByName(final String name);

	@Override
	public IGeneration getGeneration(final CacheKey key) {
		try {
			final Integer id = getIdByName(key.getName());
			if (id == null) {
				return null;
			}
			final Pair<LocalDate, Integer> pair = Pair.of(key.getDate(), id);
			return dao.findGeneration(pair);
		} catch (final SQLException e) {
			throw new DataException("Get generation value failed for key: " + key, e);
		}
	}

	@Override
	public void increaseGeneration(final CacheKey key, final IUserCredentials credentials) {
		try {
			final Integer id = getIdByName(key.getName());
			if (id == null) {
				return;
			}
			final Pair<LocalDate, Integer> pair = Pair.of(key.getDate(), id);
			// Unlike the entity-level managers, which record a username, the increase is recorded
			// under the caller's numeric id.
			dao.increaseGeneration(pair, credentials.getId());
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be increased for key: " + key, e);
		}
	}

}
