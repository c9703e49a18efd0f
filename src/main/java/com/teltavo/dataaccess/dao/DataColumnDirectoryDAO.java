/*
 * Keeps the registry of data columns. Lookups return directory rows joined with their data table
 * and access model; writes keep the registry, the physical data table and two caches in step.
 * Registering reserves the column id from its serial sequence first, because the real column name
 * is derived from it. It then inserts the directory row, adds the column (plus a currency id
 * column) to the table, counts it in the table's row and evicts both caches. Removal undoes the
 * registry row, the access model and the physical columns, and the generation methods read and
 * bump per-column generations drawn from one sequence.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.cache.DataTableDirectoryCache;
import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectorySummaryDTO;
import com.teltavo.dataaccess.table.DataTableSchema;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.UnitType;
import com.teltavo.model.encryption.EncryptionType;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.joda.time.LocalDate;

/**
 * The directory of data columns. Registering a column also adds it to its data table, as a real
 * column named after its id with the SQL type of its unit and encryption, plus a currency id
 * column for currency values. Every change raises the column's generation, taken from a sequence
 * so that a generation is never seen twice.
 */
public class DataColumnDirectoryDAO extends AbstractJdbcDAO implements AuthorizationDAO<String>, GenerationDAO<String, String> {

    /**
     * The authorization view is left-joined so that columns without an access model are still
     * listed, with null owner, group and permission. Queries that filter on v.owner_username
     * therefore drop those columns.
     */
    private static final String FROM = "FROM data_column_directory c JOIN data_table_directory d ON d.data_table_id = c.data_table_id "
            + "LEFT JOIN entity_authorization_view v ON v.authorization_id = c.authorization_id ";
    /**
     * The aliases map the joined table's fields onto the DTO's data_table_display_name and
     * data_table_name.
     */
    private static final String SELECT = "SELECT c.data_column_id, c.data_table_id, d.table_display_name AS data_table_display_name, "
            + "d.table_name AS data_table_name, d.data_table_type_name, c.column_name, c.column_display_name, c.column_description, "
            + "c.currency_column_name, c.currency_aware, c.unit_type_name, c.encryption_type_name, c.is_sparse, c.last_modified_by_user, "
            + "v.owner_username, v.group_name, v.permission_type_name " + FROM;
    private static final String SELECT_SUMMARY = "SELECT c.column_display_name, v.owner_username, v.group_name, v.permission_type_name "
            + FROM;
    /**
     * In an UPDATE over several rows, nextval is evaluated per row, so each updated column gets
     * its own generation.
     */
    private static final String NEXT_GENERATION = "nextval('data_column_generation_seq')";

    /**
     * Entries are keyed by display name and are evicted after each change made here.
     */
    @Inject
    private DataColumnDirectoryCache columnCache;
    @Inject
    private DataTableDirectoryCache tableCache;

    public DataColumnDirectoryDTO findById(Integer dataColumnId) throws SQLException {
        return queryForBean(SELECT + "WHERE c.data_column_id = ?", DataColumnDirectoryDTO.class, dataColumnId);
    }

    public DataColumnDirectoryDTO findByColumnDisplayName(String columnDisplayName) throws SQLException {
        return queryForBean(SELECT + "WHERE c.column_display_name = ?", DataColumnDirectoryDTO.class, columnDisplayName);
    }

    /**
     * The column stored in the real column of that name.
     */
    public DataColumnDirectoryDTO findByColumnName(String columnName) throws SQLException {
        // column_name is the physical column in the data table, derived from the id at
        // registration.
        return queryForBean(SELECT + "WHERE c.column_name = ?", DataColumnDirectoryDTO.class, columnName);
    }

    /**
     * The key of the shared DAO interfaces is the display name.
     */
    @Override
    public DataColumnDirectoryDTO findByKey(String columnDisplayName) throws SQLException {
        return findByColumnDisplayName(columnDisplayName);
    }

    public List<DataColumnDirectoryDTO> findAllByColumnDisplayNames(Collection<String> columnDisplayNames) throws SQLException {
        // A single ANY over a varchar array matches all the names in one statement; names that are
        // not registered are simply absent from the result.
        return queryForBeans(SELECT + "WHERE c.column_display_name = ANY(?)", DataColumnDirectoryDTO.class,
                array("varchar", columnDisplayNames));
    }

    public boolean columnDisplayNameExists(String columnDisplayName) throws SQLException {
        return queryForValue("SELECT EXISTS (SELECT 1 FROM data_column_directory WHERE column_display_name = ?)", Boolean.class,
                columnDisplayName);
    }

    public List<DataColumnDirectoryDTO> findAllByTableDisplayName(String tableDisplayName) throws SQLException {
        return queryForBeans(SELECT + "WHERE d.table_display_name = ? ORDER BY c.data_column_id", DataColumnDirectoryDTO.class,
                tableDisplayName);
    }

    public List<DataColumnDirectoryDTO> findAllByTableType(DataTableType type) throws SQLException {
        return queryForBeans(SELECT + "WHERE d.data_table_type_name = ? ORDER BY c.column_display_name", DataColumnDirectoryDTO.class, type);
    }

    public List<DataColumnDirectoryDTO> findAllByTableTypeList(List<DataTableType> types) throws SQLException {
        return queryForBeans(SELECT + "WHERE d.data_table_type_name = ANY(?) ORDER BY c.column_display_name", DataColumnDirectoryDTO.class,
                array("varchar", types));
    }

    public List<DataColumnDirectoryDTO> findAllByUnitType(String unitTypeName) throws SQLException {
        // Both sides are upper-cased, so the match ignores case: "Currency" and "CURRENCY" select
        // the same columns.
        return queryForBeans(SELECT + "WHERE upper(c.unit_type_name) = upper(?) ORDER BY c.column_display_name", DataColumnDirectoryDTO.class,
                unitTypeName);
    }

    /**
     * The columns of the types with an occurrence between the dates; a null bound leaves that side
     * open.
     */
    public List<DataColumnDirectoryDTO> findAllActiveByTableTypeList(List<DataTableType> types, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        // Uses the same null-bound pattern as elsewhere. For example, a null start and an end of
        // 2021-12-31 keep every column with an occurrence on or before that date. EXISTS lists a
        // column once however many occurrences it has.
        return queryForBeans(SELECT + "WHERE d.data_table_type_name = ANY(?) AND EXISTS (SELECT 1 FROM data_column_occurrence o "
                + "WHERE o.data_column_id = c.data_column_id AND (CAST(? AS date) IS NULL OR o.dt >= ?) "
                + "AND (CAST(? AS date) IS NULL OR o.dt <= ?)) ORDER BY c.column_display_name", DataColumnDirectoryDTO.class,
                array("varchar", types), startDate, startDate, endDate, endDate);
    }

    public List<DataColumnDirectorySummaryDTO> findAllNamesByTableTypeList(List<DataTableType> types) throws SQLException {
        return queryForBeans(SELECT_SUMMARY + "WHERE d.data_table_type_name = ANY(?) ORDER BY c.column_display_name",
                DataColumnDirectorySummaryDTO.class, array("varchar", types));
    }

    public List<DataColumnDirectorySummaryDTO> findAllNamesByNameList(Collection<String> columnDisplayNames) throws SQLException {
        return queryForBeans(SELECT_SUMMARY + "WHERE c.column_display_name = ANY(?) ORDER BY c.column_display_name",
                DataColumnDirectorySummaryDTO.class, array("varchar", columnDisplayNames));
    }

    public List<DataColumnDirectorySummaryDTO> findAllByOwnerAndTableTypeList(String ownerUsername, List<DataTableType> types)
            throws SQLException {
        // Columns without an access model never match, since their owner is null.
        return queryForBeans(SELECT_SUMMARY + "WHERE v.owner_username = ? AND d.data_table_type_name = ANY(?) ORDER BY c.column_display_name",
                DataColumnDirectorySummaryDTO.class, ownerUsername, array("varchar", types));
    }

    /**
     * The columns of the types with the tag (any when null) and the owner (any when null).
     */
    public Set<DataColumnDirectorySummaryDTO> findAllByOwnerAndTagDynamic(List<DataTableType> types, String ownerUsername, String tagName)
            throws SQLException {
        // Each filter is bound twice, and the cast types a null value. For example, a null owner
        // and tag "x" make the owner clause true, so only the tag filters. EXISTS keeps a column
        // to one row even when it carries several tags, and the linked set keeps the query's name
        // order.
        return Sets.newLinkedHashSet(queryForBeans(SELECT_SUMMARY + "WHERE d.data_table_type_name = ANY(?) "
                + "AND (CAST(? AS varchar) IS NULL OR v.owner_username = ?) AND (CAST(? AS varchar) IS NULL OR EXISTS (SELECT 1 "
                + "FROM data_column_tag ct WHERE ct.data_column_id = c.data_column_id AND ct.tag_name = ?)) "
                + "ORDER BY c.column_display_name", DataColumnDirectorySummaryDTO.class, array("varchar", types), ownerUsername, ownerUsername,
                tagName, tagName));
    }

    public List<String> findNamesByUnitTypeAndOwner(String unitTypeName, String ownerUsername) throws SQLException {
        // The unit is matched without case, and the owner exactly.
        return queryForColumn("SELECT c.column_display_name " + FROM + "WHERE upper(c.unit_type_name) = upper(?) AND v.owner_username = ? "
                + "ORDER BY c.column_display_name", String.class, unitTypeName, ownerUsername);
    }

    /**
     * Updates the description, access model and modifying user of a registered column (found by id,
     * or else by display name). A new column is registered in the data table named by its table
     * display name, added to that table, and counted in it. Returns the column as stored.
     */
    public DataColumnDirectoryDTO saveOrUpdate(DataColumnDirectoryDTO dto) throws SQLException {
        // An id takes precedence over the display name. If an id is given but no row has it, the
        // display name is not tried: the DTO is inserted under a freshly reserved id.
        DataColumnDirectoryDTO existing = dto.getDataColumnId() != null ? findById(dto.getDataColumnId())
                : findByColumnDisplayName(dto.getColumnDisplayName());
        int id;
        if (existing != null) {
            id = existing.getDataColumnId();
            // The stored authorization id is read directly because SELECT does not carry it in the
            // DTO.
            Integer authorizationId = saveAuthorization(dto, queryForValue(
                    "SELECT authorization_id FROM data_column_directory WHERE data_column_id = ?", Integer.class, id));
            // Only the description, modifying user, access model and generation change; the table,
            // unit, encryption and display name stay as first registered.
            update("UPDATE data_column_directory SET column_description = ?, last_modified_by_user = ?, authorization_id = ?, "
                    + "generation = " + NEXT_GENERATION + ", last_modified_date = now() WHERE data_column_id = ?", dto.getColumnDescription(),
                    dto.getLastModifiedByUser(), authorizationId, id);
            // Evicts under the stored display name, which this update never changes.
            columnCache.evict(existing.getColumnDisplayName());
        } else {
            id = insert(dto);
        }
        // Re-reads the row so that the caller gets the stored state, including the new generation
        // and the joined table and access fields.
        return findById(id);
    }

    private int insert(DataColumnDirectoryDTO dto) throws SQLException {
        // queryForObject returns null when no data table has the display name, which the next line
        // turns into a DataException.
        TableRow table = queryForObject("SELECT data_table_id, table_name FROM data_table_directory WHERE table_display_name = ?",
                rs -> new TableRow(rs.getInt(1), rs.getString(2)), dto.getDataTableDisplayName());
        if (table == null) {
            throw new DataException("Data table " + dto.getDataTableDisplayName() + " does not exist");
        }
        UnitType unit = UnitType.fromName(dto.getUnitTypeName());
        // A null encryption name means no encryption.
        EncryptionType encryption = dto.getEncryptionTypeName() == null ? EncryptionType.NONE
                : EncryptionType.fromName(dto.getEncryptionTypeName());
        // The physical SQL type depends on both the unit and the encryption.
        String valueType = DataTableSchema.valueColumnType(unit, encryption);
        // The id is reserved before the insert because the physical column name is derived from it
        // and stored in the same row.
        int id = queryForValue("SELECT nextval(pg_get_serial_sequence('data_column_directory', 'data_column_id'))", Integer.class);
        String columnName = DataTableSchema.columnName(id);
        // Only units in CURRENCY_VALUE_UNITS get a companion column holding the currency id.
        String currencyColumnName = UnitType.CURRENCY_VALUE_UNITS.contains(unit) ? DataTableSchema.currencyColumnName(id) : null;
        // The access model is saved while the arguments are built, so before this insert; with no
        // owner, null is stored.
        update("INSERT INTO data_column_directory (data_column_id, data_table_id, column_name, column_display_name, column_description, "
                + "currency_column_name, currency_aware, unit_type_name, encryption_type_name, is_sparse, last_modified_by_user, "
                + "authorization_id, generation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + NEXT_GENERATION + ")", id, table.id, columnName,
                dto.getColumnDisplayName(), dto.getColumnDescription(), currencyColumnName, dto.isCurrencyAware(), unit.getName(),
                encryption.getName(), dto.getIsSparse(), dto.getLastModifiedByUser(), saveAuthorization(dto, null));
        String tableName = DataTableSchema.checkIdentifier(table.name);
        // For a plain unit this builds "ALTER TABLE tbl ADD COLUMN col type". A currency unit
        // appends a second ADD COLUMN clause of type integer, so both columns are added in one
        // statement.
        StringBuilder ddl = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(columnName).append(' ')
                .append(valueType);
        if (currencyColumnName != null) {
            ddl.append(", ADD COLUMN ").append(currencyColumnName).append(" integer");
        }
        execute(ddl.toString());
        // Keeps the table's column count in step with the column just added.
        update("UPDATE data_table_directory SET current_number_of_columns = current_number_of_columns + 1, last_modified_date = now() "
                + "WHERE data_table_id = ?", table.id);
        // Both caches are evicted so that the next lookups reload the table and the new column.
        tableCache.evict(dto.getDataTableDisplayName());
        columnCache.evict(dto.getColumnDisplayName());
        return id;
    }

    /**
     * Saves the DTO's access model over the given one (a new one when null) and returns its id;
     * returns the given id unchanged when the DTO has no owner.
     */
    private Integer saveAuthorization(DataColumnDirectoryDTO dto, Integer authorizationId) throws SQLException {
        // With no owner, the given id comes back unchanged: on update the existing access model is
        // kept, and on insert null is stored.
        if (dto.getOwnerUsername() == null) {
            return authorizationId;
        }
        // The function receives the existing id, or null for a new model; the cast types that
        // null.
        return queryForValue("SELECT save_entity_authorization(CAST(? AS integer), ?, ?, ?)", Integer.class, authorizationId,
                dto.getOwnerUsername(), dto.getGroupName(), dto.getPermissionTypeName());
    }

    /**
     * Removes the column from the directory (with its occurrences, aliases, tags and metadata) and
     * from its data table.
     */
    public int superDelete(Integer dataColumnId) throws SQLException {
        // The row is read first, because the names needed for the DDL and the cache eviction are
        // gone once it is deleted.
        DataColumnDirectoryDTO column = findById(dataColumnId);
        if (column == null) {
            return 0;
        }
        // The authorization id is also read before the delete, for the same reason.
        Integer authorizationId = queryForValue("SELECT authorization_id FROM data_column_directory WHERE data_column_id = ?", Integer.class,
                dataColumnId);
        // The count returned is directory rows removed: 1 here, or 0 from the early return.
        int rows = update("DELETE FROM data_column_directory WHERE data_column_id = ?", dataColumnId);
        if (authorizationId != null) {
            update("DELETE FROM entity_authorization WHERE authorization_id = ?", authorizationId);
        }
        // IF EXISTS on both the table and the columns lets the DDL succeed when either is already
        // gone.
        StringBuilder ddl = new StringBuilder("ALTER TABLE IF EXISTS ").append(DataTableSchema.checkIdentifier(column.getDataTableName()))
                .append(" DROP COLUMN IF EXISTS ").append(DataTableSchema.checkIdentifier(column.getColumnName()));
        if (column.getCurrencyColumnName() != null) {
            ddl.append(", DROP COLUMN IF EXISTS ").append(DataTableSchema.checkIdentifier(column.getCurrencyColumnName()));
        }
        execute(ddl.toString());
        columnCache.evict(column.getColumnDisplayName());
        tableCache.evict(column.getDataTableDisplayName());
        return rows;
    }

    /**
     * Removes the directory entries of the columns of a table, which is dropped as a whole.
     */
    public int deleteByDataTableId(Integer dataTableId) throws SQLException {
        int rows = update("DELETE FROM data_column_directory WHERE data_table_id = ?", dataTableId);
        // The whole column cache is cleared, because the display names of the deleted columns are
        // not read here.
        columnCache.clearCache();
        return rows;
    }

    @Override
    public IGeneration findGeneration(String columnDisplayName) throws SQLException {
        // Null when no column has the display name.
        Long generation = queryForValue("SELECT generation FROM data_column_directory WHERE column_display_name = ?", Long.class,
                columnDisplayName);
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(String columnDisplayName, String username) throws SQLException {
        // Delegates to the set version, so that every bump takes the same path.
        increaseGenerations(Sets.newHashSet(columnDisplayName), username);
    }

    /**
     * The generations of the columns by display name; of every column when names is null.
     */
    public Map<String, IGeneration> findGenerations(Set<String> columnDisplayNames) throws SQLException {
        Map<String, IGeneration> generations = Maps.newHashMap();
        String sql = "SELECT column_display_name, generation FROM data_column_directory";
        // The mapper fills the map as a side effect; the list that queryForList returns is not
        // used.
        RowMapper<Object> mapper = rs -> generations.put(rs.getString(1), IGeneration.of(rs.getLong(2)));
        if (columnDisplayNames == null) {
            queryForList(sql, mapper);
        } else {
            queryForList(sql + " WHERE column_display_name = ANY(?)", mapper, array("varchar", columnDisplayNames));
        }
        return generations;
    }

    public void increaseGenerations(Set<String> columnDisplayNames, String username) throws SQLException {
        // Names that are not registered are ignored. Each matching row gets its own sequence value
        // and records the user and time.
        update("UPDATE data_column_directory SET generation = " + NEXT_GENERATION + ", last_modified_by_user = ?, last_modified_date = now() "
                + "WHERE column_display_name = ANY(?)", username, array("varchar", columnDisplayNames));
    }

    /**
     * Holds the id and physical name of the data table looked up in insert.
     */
    private static final class TableRow {
        private final int id;
        private final String name;

        private TableRow(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
