/*
 * Reads and increases per-date generations of data-column attributes. A single key is resolved to
 * a column through the injected DataColumnDirectoryCache, and the DAO is called with the key's
 * date and the column id. The batch methods skip the cache and query the DataColumnOccurrenceDAO
 * by name and date in one call. The DAO answers with a map keyed by date and name pairs, and each
 * key is looked up in it. Both fields are set by field injection after construction, so no method
 * may run before injection is done.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dao.DataColumnOccurrenceDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.datacontroller.cache.CacheKey;
import com.teltavo.datacontroller.internal.cache.generational.IGenerationalManager;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

public class AttributeGenerationalManager implements IGenerationalManager {

	@Inject
	protected DataColumnOccurrenceDAO dao;
	@Inject
	protected DataColumnDirectoryCache entityCache;

	@Override
	public IGeneration getGeneration(final CacheKey key) {
		try {
			// An unknown name gives a null column: reads return null and increases do nothing.
			final DataColumnDirectoryDTO column = entityCache.getColumn(key.getName());
			if (column == null) {
				return null;
			}
			// The pair is date first, then column id, the same order the instance DAO is queried
			// with elsewhere.
			return dao.findGeneration(Pair.of(key.getDate(), column.getDataColumnId()));
		} catch (final SQLException e) {
			throw new DataException("Get generation value failed for key: " + key, e);
		}
	}

	@Override
	public void increaseGeneration(final CacheKey key, final IUserCredentials credentials) {
		try {
			final DataColumnDirectoryDTO column = entityCache.getColumn(key.getName());
			if (column == null) {
				return;
			}
			dao.increaseGeneration(Pair.of(key.getDate(), column.getDataColumnId()), credentials.getId());
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be increased for key: " + key, e);
		}
	}

	/**
	 * Every key must carry the same date. The DAO is queried once for all names and that date, and
	 * each key then takes its generation from the result, or null if it is absent.
	 */
	public Map<CacheKey, IGeneration> getGenerations(final Set<CacheKey> keys) {
		final Set<String> names = Sets.newHashSet();
		// Fills names as a side effect and returns the shared date; for an empty key set, names
		// stays empty and the date is null.
		final LocalDate date = getNamesAndDate(keys, names);
		final Map<Pair<LocalDate, String>, IGeneration> instanceGenerations = findInstanceGenerations(names, date);
		final Map<CacheKey, IGeneration> generations = Maps.newHashMap();
		for (final CacheKey key : keys) {
			final IGeneration instanceGeneration = findInstanceGeneration(key, instanceGenerations);
			generations.put(key, instanceGeneration);
		}
		return generations;
	}

	private IGeneration findInstanceGeneration(final CacheKey key,
			final Map<Pair<LocalDate, String>, IGeneration> instanceGenerations) {
		// The lookup pair must be built as date then name, matching the keys the DAO returns; a
		// key missing from the result yields null.
		return instanceGenerations.get(Pair.of(key.getDate(), key.getName()));
	}

	private Map<Pair<LocalDate, String>, IGeneration> findInstanceGenerations(final Set<String> names,
			final LocalDate date) {
		try {
			final Map<Pair<LocalDate, String>, IGeneration> instanceGenerations = dao.findGenerations(names, date);
			return instanceGenerations;
		} catch (final SQLException e) {
			throw new DataException(
					"Get generation value failed for names: " + names + " and date: " + date, e);
		}
	}

	private Map<Pair<LocalDate, String>, IGeneration> findAllInstanceGenerations(final LocalDate date) {
		// Passes a null name set to the DAO; getAllGenerations builds keys from whatever pairs
		// come back for the date.
		return findInstanceGenerations(null, date);
	}

	/**
	 * For keys ("A", d1) and ("B", d1), names becomes {A, B} and d1 is returned. Adding ("C", d2)
	 * throws IllegalArgumentException, so a batch never spans two dates.
	 */
	private LocalDate getNamesAndDate(final Set<CacheKey> keys, final Set<String> names) {
		LocalDate date = null;
		for (final CacheKey key : keys) {
			names.add(key.getName());
			// A key with a null date leaves date unset, so the next key's date is taken. A later
			// null date after one is set fails the equals check and throws.
			if (date == null) {
				date = key.getDate();
			} else if (!date.equals(key.getDate())) {
				throw new IllegalArgumentException(
						"Date should be the same for getGenerations method. Two dates found: " + date + " and "
								+ key.getDate());
			}
		}
		return date;
	}

	public Map<CacheKey, IGeneration> getAllGenerations(final LocalDate date) {
		final Map<Pair<LocalDate, String>, IGeneration> instanceGenerations = findAllInstanceGenerations(date);
		final Map<CacheKey, IGeneration> generations = Maps.newHashMap();
		for (final Pair<LocalDate, String> pair : instanceGenerations.keySet()) {
			// The key is rebuilt from the returned pair's name (right) and date (left).
			final CacheKey key = CacheKey.createFromSomeAssets(pair.getRight(), pair.getLeft());
			final IGeneration instanceGeneration = instanceGenerations.get(pair);
			generations.put(key, instanceGeneration);
		}
		return generations;
	}

	/**
	 * Increases all given names for one date in a single DAO call, recorded under the username
	 * rather than the numeric id used by the single-key increase.
	 */
	public void increaseGeneration(final Set<String> names, final LocalDate date, final String username) {
		try {
			dao.increaseGenerations(names, date, username);
		} catch (final SQLException e) {
			throw new DataException("Generation value could not be increased for names: " + names, e);
		}
	}

}
