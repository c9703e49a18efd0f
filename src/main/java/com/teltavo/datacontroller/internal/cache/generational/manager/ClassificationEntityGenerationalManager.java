/*
 * Entity-level generation manager that reads and increases generations by classification name
 * through ClassificationDAO.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.dao.ClassificationDAO;

import javax.inject.Inject;

public class ClassificationEntityGenerationalManager extends EntityGenerationalManager {

	@Inject
	public ClassificationEntityGenerationalManager(final ClassificationDAO classifDAO) {
		super(classifDAO);
	}

}
