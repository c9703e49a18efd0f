/*
 * Pairs a column directory record with a date as one immutable value; both are fixed in the
 * constructor and only read back.
 */
package com.teltavo.datacontroller.internal.manager.column;

import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;

import org.joda.time.LocalDate;

public class DataColumnAlias {
	private final DataColumnDirectoryDTO dataColumnDTO;
	private final LocalDate date;

	/**
	 * Neither argument is checked, so a null column or date is stored as given.
	 */
	public DataColumnAlias(DataColumnDirectoryDTO dataColumnDTO, LocalDate date) {
		super();
		this.dataColumnDTO = dataColumnDTO;
		this.date = date;
	}

	public DataColumnDirectoryDTO getDataColumnDTO() {
		return dataColumnDTO;
	}

	public LocalDate getDate() {
		return date;
	}

}
