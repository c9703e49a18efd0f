/*
 * Reads and writes the primary symbol's name and description through PrimarySymbolDAO, wrapping
 * each SQLException in a DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.PrimarySymbolDAO;
import com.teltavo.dataaccess.dto.BaseNameDescDTO;
import com.teltavo.idatacontroller.exception.DataException;

import java.sql.SQLException;

import javax.inject.Inject;

public class PrimarySymbolManager {

	@Inject
	private PrimarySymbolDAO primarySymbolDAO_;

	public String getPrimarySymbolName() {
		
		try {
			// Each getter runs its own find, so reading both name and description queries twice; a
			// missing record gives null.
			BaseNameDescDTO dto = primarySymbolDAO_.find();
			return dto == null ? null : dto.getName();
		} catch (SQLException ex) {
			throw new DataException("Error getting primary symbol name", ex);
		}
	}

	public String getPrimarySymbolDesc() {

		try {
			BaseNameDescDTO dto = primarySymbolDAO_.find();
			return dto == null ? null : dto.getDescription();
		} catch (SQLException ex) {
			throw new DataException("Error getting primary symbol description", ex);
		}
	}

	public void savePrimarySymbolInfo(String name, String desc) {

		try {
			// A fresh DTO is built on every call and passed to saveOrUpdate; null name or
			// description are not checked here.
			BaseNameDescDTO dto = new BaseNameDescDTO();
			dto.setName(name);
			dto.setDescription(desc);
			primarySymbolDAO_.saveOrUpdate(dto);
		} catch (SQLException ex) {
			throw new DataException("Error saving primary symbol information", ex);
		}
	}
}
