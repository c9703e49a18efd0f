/*
 * Entity-level generation manager that reads and increases generations by model name through
 * ModelDirectoryDAO.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.dao.ModelDirectoryDAO;

import javax.inject.Inject;

public class FactorRiskModelEntityGenerationalManager extends EntityGenerationalManager {

	@Inject
	public FactorRiskModelEntityGenerationalManager(final ModelDirectoryDAO modelDirectoryDAO) {
		super(modelDirectoryDAO);
	}

}
