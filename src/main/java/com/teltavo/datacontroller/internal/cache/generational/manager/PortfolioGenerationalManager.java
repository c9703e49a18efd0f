/*
 * Per-date generation manager for portfolios: names are resolved to ids through PortfolioDAO, and
 * generations live in the PortfolioDataDAO passed to the parent.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.dao.PortfolioDAO;
import com.teltavo.dataaccess.dao.PortfolioDataDAO;
import com.teltavo.idatacontroller.exception.DataException;

import java.sql.SQLException;

import javax.inject.Inject;

public class PortfolioGenerationalManager extends AbstractInstanceGenerationalManager {

	/**
	 * Field-injected after construction, so name lookups need injection to be complete.
	 */
	@Inject
	private PortfolioDAO dao;

	@Inject
	public PortfolioGenerationalManager(final PortfolioDataDAO dao) {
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
