/*
 * Entity-level generation manager keyed by portfolio name through PortfolioDAO.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.dao.PortfolioDAO;

import javax.inject.Inject;

public class PortfolioEntityGenerationalManager extends EntityGenerationalManager {

	@Inject
	public PortfolioEntityGenerationalManager(final PortfolioDAO dao) {
		super(dao);
	}

}
