package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.cache.DataTableDirectoryCache;
import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dao.DataColumnOccurrenceDAO;
import com.teltavo.dataaccess.dao.DataColumnTagDAO;
import com.teltavo.dataaccess.dao.DataTableDirectoryDAO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Class that handles all the operations from the DataTableDirectoryDAO that are not Rudimentary
 *
 *
 */
public class DataTableDirectoryManager {

	private static final Logger LOG = Logger.getLogger(DataTableDirectoryManager.class);

	//DAO to interact with the database.
	@Inject
	private DataTableDirectoryDAO dataTableDirDAO;

	@Inject
	private DataColumnOccurrenceDAO dataColumnOccurrenceDAO;

	@Inject
	private DataColumnDirectoryDAO dataColumnDirectoryDAO;

	@Inject
	private DataColumnTagDAO dataColumnTagDAO;

	@Inject
	private DataTableDirectoryCache tableCache;

	/**
	 * Indicates whether a data table exists
	 *
	 * @param tableDisplayName The name of the table
	 * @return True or false
	 * @throws SQLException
	 */
	boolean tableExists(String tableDisplayName) throws SQLException {

		// Existence is decided by the table cache, not by a direct DAO query.
		DataTableDirectoryDTO dataDirDTO = tableCache.getTable(tableDisplayName);
		return dataDirDTO != null;
	}

	/**
	 * Removes the table together with its column tags, occurrences and columns, if the table exists.
	 */
	void removeTable(String tableDisplayName) throws SQLException {

		DataTableDirectoryDTO dataTableDirDTO = tableCache.getTable(tableDisplayName);

		if (dataTableDirDTO != null) {
			// Rows are removed in dependency order: tags, then occurrences, then columns, then the
			// directory entry itself.
			dataColumnTagDAO.deleteByTableDisplayName(tableDisplayName);
			dataColumnOccurrenceDAO.deleteByTableDisplayNameAndDateDynamic(tableDisplayName, null);
			dataColumnDirectoryDAO.deleteByDataTableId(dataTableDirDTO.getDataTableId());
			dataTableDirDAO.superDelete(dataTableDirDTO.getDataTableId());
		}
	}

	/**
	 * Deletes the entry in the DataTableIndexes table so that further calls to save tables for the specified table type and suffix
	 * have to re-create them.
	 *
	 * @param dataTableConfiguration
	 * @return the number of rows deleted from the DataTableIndexes table.
	 * @throws SQLException
	 */
	int removeDataTableIndex(DataTableConfiguration dataTableConfiguration) throws SQLException {

		// Returns 0 when no index entry exists for the type and suffix.
		return dataTableDirDAO.deleteDataTableIndex(dataTableConfiguration.getTableType(), dataTableConfiguration.getSuffix());
	}

	/**
	 * Given the {@link DataTableType} with no suffix, it returns the actual table index
	 * for example, if the {@link DataTableType} is CSA and there are 4 EntityData tables
	 * then it return 4
	 * @param dataTableType
	 * @return table index
	 * @throws SQLException
	 */
	Integer getActualTableIndex(DataTableType dataTableType) throws SQLException {
		// This overload is only for types without a suffix; suffixed types must use the
		// two-argument form.
		if (dataTableType.needsSuffix()) {
			throw new IllegalArgumentException("The TableType " + dataTableType.name() + " needs suffix to get the actual table index");
		}
		return getActualTableIndex(dataTableType, null);
	}
	/**
	 * Given a {@link DataTableType} and a suffix return the actual table index
	 * for example, if the DataTableType is DU and the suffix is BARRA and there are 4
	 * EntityData tables with suffix BARRA then it return 4
	 * @param dataTableType
	 * @param suffix
	 * @return table index
	 * @throws SQLException
	 */
	Integer getActualTableIndex(DataTableType dataTableType, String suffix) throws SQLException {
		return dataTableDirDAO.findCurrentTableIndex(dataTableType, suffix);
	}

	/**
	 * Given a {@link DataTableType} and suffix, gets the actual number of columns which the current
	 * table (last table created) has saved on it.
	 * @param dataTableType
	 * @param suffix
	 * @return current number of columns
	 * @throws SQLException
	 */
	Integer getCurrentNumberOfColumns(DataTableType dataTableType, String suffix) throws SQLException {

		// The name is prefix + index, or prefix + suffix + '_' + index. For example, suffix BARRA
		// and index 4 give prefix + "BARRA_4".
		String tableDisplayName = dataTableType.getTableNameRequiredPrefix();

		if (suffix == null) {
			// Goes through the one-argument overload, which throws IllegalArgumentException for
			// types that need a suffix.
			tableDisplayName += getActualTableIndex(dataTableType);
		} else {
			tableDisplayName += suffix + '_' + getActualTableIndex(dataTableType, suffix);
		}

		Integer maxNumber = dataTableDirDAO.getCurrentNumberOfColumns(tableDisplayName);
		// A table with no recorded column count is reported as having 0 columns.
		return maxNumber == null ? 0 : maxNumber;
	}

	Integer getCurrentNumberOfColumns(DataTableType dataTableType) throws SQLException {

		return getCurrentNumberOfColumns(dataTableType, null);
	}

	/**
	 * Get the max number of columns allowed for the given data table type.
	 * @param dataTableType
	 * @return max number of columns allowed for that datatableType.
	 * @throws SQLException
	 */
	Integer getMaxNumberOfColumns(DataTableType dataTableType) throws SQLException {

		return dataTableDirDAO.getMaxNumberOfColumns(dataTableType);
	}

	/**
	 * Will save the data table in the DB based on the {@link DataTableConfiguration} passed as a parameter.<br/>
	 *
	 * The logic is the following:<br/>
	 * 1) Get the max table index (it could be non-existing)<br/>
	 *
	 * 2) If there is an actual table with the same {@link DataTableType} and same suffix<br/>
	 * 	then:<br/>
	 * 	 2.a) Get the existing table<br/>
	 * 	 2.b) If the max number of columns hasn't been reached then then greatest
	 * 		  table index is returned, otherwise table index increased by one is returned.<br/>
	 * 3) Return a valid existing table or a new one otherwise<br/>
	 *
	 * @param dataTableConfiguration
	 * @param credentials
	 * @return dto
	 * @throws SQLException
	 */
	DataTableDirectoryDTO saveTable(DataTableConfiguration dataTableConfiguration, IUserCredentials credentials) throws SQLException {

		// 1
		Integer index = getActualTableIndex(dataTableConfiguration.getTableType(), dataTableConfiguration.getSuffix());
		// A null index means no table exists yet, so the name is null and steps 2.a and 2.b are
		// skipped.
		String tableDisplayName = getTableDisplayNameForIndex(dataTableConfiguration, index);

		// 2
		if (tableDisplayName != null) {
			// 2.a
			DataTableDirectoryDTO table = tableCache.getTable(tableDisplayName);

			// 2.b
			if (table != null) {
				int columns = table.getCurrentNumberOfColumns();
				int maxColumns = table.getDataTableTypeMaxNumberOfColumns();

				// The comparison is strict, so a table is reused only while it has room. With a
				// max of 100, 99 columns reuses it and 100 creates a new table.
				if (columns < maxColumns)
					return table;
			}
		}

		// 3
		DataTableDirectoryDTO dataDirDTO = new DataTableDirectoryDTO();
		// The new table takes index + 1, or 1 when none exists. For example, current index 4 gives
		// table 5.
		String newTableDisplayName = getNewTableDisplayNameForIndex(dataTableConfiguration, index);
		dataDirDTO.setTableDisplayName(newTableDisplayName);
		dataDirDTO.setDataTableTypeName(dataTableConfiguration.getTableType().name());
		dataDirDTO.setDataTableIndexesSuffix(dataTableConfiguration.getSuffix());
		// The username is recorded here, whereas addOccurrence records the credentials' id.
		dataDirDTO.setLastModifiedByUser(credentials.getUsername());

		DataTableDirectoryDTO newTable = dataTableDirDAO.saveOrUpdate(dataDirDTO);
		LOG.info("Data table " + newTable.getTableDisplayName() + " created");

		return newTable;
	}


	/**
	 * Gets the table name for the greatest index. (because a single instrument can have columns living in different tables)
	 */
	String getTableDisplayName(DataTableConfiguration tableConfig) throws SQLException {

		// The greatest index is the current table, the one new columns are added to.
		Integer index = getActualTableIndex(tableConfig.getTableType(), tableConfig.getSuffix());
		return getTableDisplayNameForIndex(tableConfig, index);
	}

	/**
	 * Gets the table name for the index specified
	 *
	 * @param dataTableConfiguration
	 * @param index
	 * @return the table name
	 */
	private String getTableDisplayNameForIndex(DataTableConfiguration dataTableConfiguration, Integer index) {
		// A null index yields a null name rather than a call on the configuration.
		return index == null ? null : dataTableConfiguration.getTableNameForIndex(index);
	}

	/**
	 * Gets a new table name for the index specified, but sums 1 to the index. It's used to get  a
	 * new table for a {@link DataTableType}
	 *
	 * @param dataTableConfiguration
	 * @param index
	 * @return the table name
	 */
	private String getNewTableDisplayNameForIndex(DataTableConfiguration dataTableConfiguration, Integer index) {
		Integer newIndex = index == null ? 1 : index + 1;
		return dataTableConfiguration.getTableNameForIndex(newIndex);
	}

	List<DataTableDirectoryDTO> findAllByTableTypeAndSuffix(DataTableType dataTableTypeName, String suffix) throws SQLException {
		return this.dataTableDirDAO.findAllByTableTypeAndSuffix(dataTableTypeName, suffix);
	}

	public List<DataTableDirectoryDTO> findAllByDataTableConfiguration(DataTableConfiguration dataTableConfiguration) throws SQLException {
		return findAllByTableTypeAndSuffix(dataTableConfiguration.getTableType(), dataTableConfiguration.getSuffix());
	}

	/**
	 * deletes data table directory by dataTableId
	 * @param dataTableId
	 * @throws SQLException
	 */
	public int deleteDataTableDirectory(Integer dataTableId) throws SQLException {
		return  this.dataTableDirDAO.deleteDataTableDirectory(dataTableId);
	}

	public void dropDataTable(DataTableDirectoryDTO table) throws SQLException {
		this.dataTableDirDAO.dropDataTable(table);
	}

	public List<DataTableDirectoryDTO> findAllByTableType(DataTableType tableType) throws SQLException {
		return this.dataTableDirDAO.findAllByTableType(tableType);

	}

	public List<String> findAllTableNamesByTableType(DataTableType tableType) throws SQLException {
		return this.dataTableDirDAO.findAllTableNamesByTableType(tableType);
	}

	public String findTableNameByTableDisplayName(String tableDisplayName) throws SQLException {
		return this.dataTableDirDAO.findTableNameByTableDisplayName(tableDisplayName);
	}
}
