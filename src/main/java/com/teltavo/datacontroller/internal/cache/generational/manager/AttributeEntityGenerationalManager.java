/*
 * Adds batch reads and increases to the name-keyed entity generation of data columns. All of them
 * go through one DataColumnDirectoryDAO, which is also the parent's DAO, so single-key and batch
 * calls see the same generations. Batch reads gather the key names, fetch a name-to-generation map
 * in one DAO call, and map each key back to its entry.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.idatacontroller.exception.DataException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class AttributeEntityGenerationalManager extends EntityGenerationalManager {

	/**
	 * Keeps a second reference to the constructor's DAO, typed as DataColumnDirectoryDAO, because
	 * the batch methods are not on the parent's GenerationDAO type.
	 */
	private final DataColumnDirectoryDAO dao;

	@Inject
	public AttributeEntityGenerationalManager(final DataColumnDirectoryDAO dao) {
		super(dao);
		this.dao = dao;
	}

	public Map<CacheKey, IGeneration> getGenerations(final Set<CacheKey> keys) {
		// Keys that differ only in date share a name, so the set holds each name once and the DAO
		// is asked once per name.
		final Set<String> names = getNames(keys);
		final Map<String, IGeneration> generations = findGenerations(names);
		final Map<CacheKey, IGeneration> retVal = Maps.newHashMap();
		for (final CacheKey key : keys) {
			// A key whose name is absent from the DAO result is still put in the map, with a null
			// generation, so the result always has an entry for each input key.
			retVal.put(key, generations.get(key.getName()));
		}
		return retVal;
	}

	public Map<CacheKey, IGeneration> getAllGenerations() {
		final Map<String, IGeneration> generations = findGenerations();
		final Map<CacheKey, IGeneration> retVal = Maps.newHashMap();
		for (final String name : generations.keySet()) {
			// Keys are rebuilt from the name alone, because the returned map carries no dates.
			retVal.put(CacheKey.create(name), generations.get(name));
		}
		return retVal;
	}

	private Map<String, IGeneration> findGenerations(final Set<String> names) {
		try {
			final Map<String, IGeneration> generations = dao.findGenerations(names);
			return generations;
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be found for names: " + names, e);
		}
	}

	private Map<String, IGeneration> findGenerations() {
		// Passes a null name set to the DAO; getAllGenerations turns whatever names the DAO
		// returns into keys.
		return findGenerations(null);
	}

	private Set<String> getNames(final Set<CacheKey> keys) {
		final Set<String> names = Sets.newHashSet();
		for (final CacheKey key : keys) {
			names.add(key.getName());
		}
		return names;
	}

	/**
	 * Increases the generations of all given names in one DAO call and records the username.
	 */
	public void increaseGeneration(final Set<String> names, final String username) {
		try {
			dao.increaseGenerations(names, username);
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be increased for names: " + names, e);
		}
	}

}
