package com.teltavo.datacontroller.internal.manager.column;

import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;

import org.joda.time.LocalDate;

/**
 * Contains the column actual directory DTO and the requested data column. <br>
 * This class is used to keep all the requested columns data and the actual column where the directory and data is.
 */
public class DataColumnToFetch {
	private final DataColumnDirectoryDTO actualColumn;
	private final LocalDate actualDate;
	private final DataColumnDirectoryDTO wantedColumn;
	private final LocalDate wantedDate;

	public DataColumnToFetch(DataColumnDirectoryDTO actualColumn, DataColumnDirectoryDTO wantedColumn, LocalDate wantedDate, LocalDate actualDate) {
		super();
		this.actualColumn = actualColumn;
		this.actualDate = actualDate;
		this.wantedColumn = wantedColumn;
		this.wantedDate = wantedDate;
	}

	/**
	 * Returns the column that has the directory and data.
	 */
	public DataColumnDirectoryDTO getActualColumn() {
		return actualColumn;
	}

	/**
	 * Returns the original column that the user wants.
	 */
	public DataColumnDirectoryDTO getWantedColumn() {
		return wantedColumn;
	}

	/**
	 * Returns the original wanted date for the wanted column.
	 */
	public LocalDate getWantedDate() {
		return wantedDate;
	}

	public LocalDate getActualDate() {
		return actualDate;
	}

}
