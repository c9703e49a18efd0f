/*
 * Per-date generation manager for classification schemes: names are resolved to ids through
 * ClassificationSchemeDAO, and generations live in the occurrence DAO given to the parent.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.dao.ClassificationSchemeDAO;
import com.teltavo.dataaccess.dao.ClassificationSchemeOccurrenceDAO;
import com.teltavo.idatacontroller.exception.DataException;

import java.sql.SQLException;

import javax.inject.Inject;

public class ClassificationSchemeGenerationalManager extends AbstractInstanceGenerationalManager {

	/**
	 * Set by field injection after construction, so getIdByName works only once injection is done;
	 * it is separate from the constructor's occurrence DAO.
	 */
	@Inject
	ClassificationSchemeDAO dao;

	@Inject
	public ClassificationSchemeGenerationalManager(final ClassificationSchemeOccurrenceDAO dao) {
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
