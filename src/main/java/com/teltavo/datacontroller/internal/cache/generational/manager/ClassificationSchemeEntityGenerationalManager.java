/*
 * Entity-level generation manager that reads and increases generations by classification scheme
 * name through ClassificationSchemeDAO.
 */
package com.teltavo.datacontroller.internal.cache.generational.manager;

import com.teltavo.dataaccess.dao.ClassificationSchemeDAO;

import javax.inject.Inject;

public class ClassificationSchemeEntityGenerationalManager extends EntityGenerationalManager {

	@Inject
	public ClassificationSchemeEntityGenerationalManager(final ClassificationSchemeDAO classifSchemeDAO) {
		super(classifSchemeDAO);
	}

}
