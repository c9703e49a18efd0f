package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataTableDirectoryCache;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.db.commons.type.DataTableType;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The directory of data tables. Registering a table also creates it in the database with the key
 * columns of its type, and records its index as the current one of its type and suffix
 * (data_table_indexes); its value columns are added when data columns are registered.
 */
public class DataTableDirectoryDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT d.data_table_id, d.table_display_name, d.table_name, d.data_table_type_name, "
            + "d.data_table_indexes_suffix, d.table_index, d.current_number_of_columns, "
            + "t.max_number_of_columns AS data_table_type_max_number_of_columns, d.last_modified_by_user "
            + "FROM data_table_directory d JOIN data_table_type t ON t.data_table_type_name = d.data_table_type_name ";
    /** A null suffix is stored as '' in data_table_indexes and as null in the directory. */
    private static final String SAME_SUFFIX = "COALESCE(d.data_table_indexes_suffix, '') = COALESCE(CAST(? AS varchar), '')";

    @Inject
    private DataTableDirectoryCache tableCache;

    public DataTableDirectoryDTO findById(Integer dataTableId) throws SQLException {
        return queryForBean(SELECT + "WHERE d.data_table_id = ?", DataTableDirectoryDTO.class, dataTableId);
    }

    public DataTableDirectoryDTO findByTableDisplayName(String tableDisplayName) throws SQLException {
        return queryForBean(SELECT + "WHERE d.table_display_name = ?", DataTableDirectoryDTO.class, tableDisplayName);
    }

    public List<DataTableDirectoryDTO> findAllByTableType(DataTableType type) throws SQLException {
        return queryForBeans(SELECT + "WHERE d.data_table_type_name = ? ORDER BY d.data_table_id", DataTableDirectoryDTO.class, type);
    }

    /**
     * The tables of the type with the suffix; a null suffix means the tables without one.
     */
    public List<DataTableDirectoryDTO> findAllByTableTypeAndSuffix(DataTableType type, String suffix) throws SQLException {
        return queryForBeans(SELECT + "WHERE d.data_table_type_name = ? AND " + SAME_SUFFIX + " ORDER BY d.table_index",
                DataTableDirectoryDTO.class, type, suffix);
    }

    public List<String> findAllTableNamesByTableType(DataTableType type) throws SQLException {
        return queryForColumn("SELECT table_name FROM data_table_directory WHERE data_table_type_name = ? ORDER BY data_table_id", String.class,
                type);
    }

    public String findTableNameByTableDisplayName(String tableDisplayName) throws SQLException {
        return queryForValue("SELECT table_name FROM data_table_directory WHERE table_display_name = ?", String.class, tableDisplayName);
    }

    /**
     * Deletes the rows of the data table (by display name) dated on the date, or on and after it
     * with laterDates; none for an unknown table.
     */
    public int deleteRowsByDate(String tableDisplayName, LocalDate date, boolean laterDates) throws SQLException {
        String tableName = findTableNameByTableDisplayName(tableDisplayName);
        if (tableName == null) {
            return 0;
        }
        return update("DELETE FROM " + DataTableSchema.checkIdentifier(tableName) + (laterDates ? " WHERE dt >= ?" : " WHERE dt = ?"), date);
    }

    /**
     * The index of the table new columns of the type and suffix go to, or null when none was made.
     */
    public Integer findCurrentTableIndex(DataTableType type, String suffix) throws SQLException {
        return queryForValue("SELECT table_index FROM data_table_indexes WHERE data_table_type_name = ? AND suffix = COALESCE(CAST(? AS varchar), '')",
                Integer.class, type, suffix);
    }

    public Integer getCurrentNumberOfColumns(String tableDisplayName) throws SQLException {
        return queryForValue("SELECT current_number_of_columns FROM data_table_directory WHERE table_display_name = ?", Integer.class,
                tableDisplayName);
    }

    public Integer getMaxNumberOfColumns(DataTableType type) throws SQLException {
        return queryForValue("SELECT max_number_of_columns FROM data_table_type WHERE data_table_type_name = ?", Integer.class, type);
    }

    /**
     * Registers and creates a new table, whose index follows the current one of its type and
     * suffix, and returns it as stored. A table already registered under the display name is only
     * marked as modified by the user.
     */
    public DataTableDirectoryDTO saveOrUpdate(DataTableDirectoryDTO dto) throws SQLException {
        DataTableDirectoryDTO existing = dto.getDataTableId() != null ? findById(dto.getDataTableId())
                : findByTableDisplayName(dto.getTableDisplayName());
        if (existing != null) {
            update("UPDATE data_table_directory SET last_modified_by_user = ?, last_modified_date = now() WHERE data_table_id = ?",
                    dto.getLastModifiedByUser(), existing.getDataTableId());
            tableCache.evict(existing.getTableDisplayName());
            return findById(existing.getDataTableId());
        }
        DataTableType type = DataTableType.valueOf(dto.getDataTableTypeName());
        String suffix = dto.getDataTableIndexesSuffix();
        Integer index = queryForValue("INSERT INTO data_table_indexes (data_table_type_name, suffix, table_index) "
                + "VALUES (?, COALESCE(CAST(? AS varchar), ''), 1) ON CONFLICT (data_table_type_name, suffix) "
                + "DO UPDATE SET table_index = data_table_indexes.table_index + 1 RETURNING table_index", Integer.class, type, suffix);
        int id = queryForValue("SELECT nextval(pg_get_serial_sequence('data_table_directory', 'data_table_id'))", Integer.class);
        String tableName = DataTableSchema.tableName(type, id);
        update("INSERT INTO data_table_directory (data_table_id, table_display_name, table_name, data_table_type_name, "
                + "data_table_indexes_suffix, table_index, last_modified_by_user) VALUES (?, ?, ?, ?, ?, ?, ?)", id, dto.getTableDisplayName(),
                tableName, type, suffix, index, dto.getLastModifiedByUser());
        execute(createTableSql(type, tableName));
        tableCache.evict(dto.getTableDisplayName());
        return findById(id);
    }

    private static String createTableSql(DataTableType type, String tableName) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        sql.append(String.join(", ", DataTableConfiguration.getKeyColumnDefinitions(type)));
        List<String> primaryKey = DataTableConfiguration.getPrimaryKeyColumns(type);
        if (!primaryKey.isEmpty()) {
            sql.append(", PRIMARY KEY (").append(String.join(", ", primaryKey)).append(')');
        }
        return sql.append(')').toString();
    }

    /**
     * Forgets the current index of the type and suffix, so that their next table starts again at 1.
     */
    public int deleteDataTableIndex(DataTableType type, String suffix) throws SQLException {
        return update("DELETE FROM data_table_indexes WHERE data_table_type_name = ? AND suffix = COALESCE(CAST(? AS varchar), '')", type,
                suffix);
    }

    /**
     * Drops the table from the database; its directory entry stays.
     */
    public void dropDataTable(DataTableDirectoryDTO table) throws SQLException {
        execute("DROP TABLE IF EXISTS " + DataTableSchema.checkIdentifier(table.getTableName()));
        tableCache.evict(table.getTableDisplayName());
    }

    /**
     * Removes the directory entry only, once its columns are gone and its table dropped.
     */
    public int deleteDataTableDirectory(Integer dataTableId) throws SQLException {
        DataTableDirectoryDTO table = findById(dataTableId);
        return table == null ? 0 : deleteEntry(table);
    }

    private int deleteEntry(DataTableDirectoryDTO table) throws SQLException {
        tableCache.evict(table.getTableDisplayName());
        return update("DELETE FROM data_table_directory WHERE data_table_id = ?", table.getDataTableId());
    }

    /**
     * Removes the directory entry, once its columns are gone, and drops the table.
     */
    public int superDelete(Integer dataTableId) throws SQLException {
        DataTableDirectoryDTO table = findById(dataTableId);
        if (table == null) {
            return 0;
        }
        int rows = deleteEntry(table);
        dropDataTable(table);
        return rows;
    }
}
