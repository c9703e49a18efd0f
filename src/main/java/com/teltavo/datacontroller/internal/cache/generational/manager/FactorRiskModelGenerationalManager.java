/*
 * Per-date generation manager for models: names are resolved to ids through ModelDirectoryDAO, and
 * generations live in the ModelOccurrenceDAO passed to the parent.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.dao.ModelDirectoryDAO;
import com.teltavo.dataaccess.dao.ModelOccurrenceDAO;
import com.teltavo.idatacontroller.exception.DataException;

import java.sql.SQLException;

import javax.inject.Inject;

public class FactorRiskModelGenerationalManager extends AbstractInstanceGenerationalManager {

	/**
	 * Field-injected after construction, so name lookups need injection to be complete.
	 */
	@Inject
	private ModelDirectoryDAO dao;

	@Inject
	public FactorRiskModelGenerationalManager(final ModelOccurrenceDAO dao) {
		super(dao);
	}

	@Override
	protected Integer getIdByName(final String name) {
		try {
			return dao.findIdByName(name);
		} catch (final SQLException e) {
			throw new DataException("Error finding classification " + name, e);
		}
	}

}
