package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.DataColumnOccurrenceDTO;
import com.teltavo.dataaccess.key.DataColumnOccurrenceKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.db.commons.type.DataTableType;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * The dates on which data columns have data. Each (date, column) occurrence has its own generation,
 * raised from a sequence whenever the column's data on that date changes. Date ranges are inclusive
 * and a null bound leaves that side open.
 */
public class DataColumnOccurrenceDAO extends AbstractJdbcDAO implements GenerationDAO<Pair<LocalDate, Integer>, Integer> {

    private static final String NEXT_GENERATION = "nextval('data_column_occurrence_generation_seq')";
    private static final String IN_RANGE = "(CAST(? AS date) IS NULL OR o.dt >= ?) AND (CAST(? AS date) IS NULL OR o.dt <= ?)";
    private static final String FROM = "FROM data_column_occurrence o JOIN data_column_directory c ON c.data_column_id = o.data_column_id ";

    /**
     * Records the occurrence, or raises its generation when it is already there.
     */
    public void saveOrUpdate(DataColumnOccurrenceDTO dto) throws SQLException {
        update("INSERT INTO data_column_occurrence (data_column_id, dt, generation, last_modified_by_user) VALUES (?, ?, " + NEXT_GENERATION
                + ", ?) ON CONFLICT (data_column_id, dt) DO UPDATE SET generation = EXCLUDED.generation, "
                + "last_modified_by_user = EXCLUDED.last_modified_by_user, last_modified_date = now()", dto.getDataColumnId(), dto.getDate(),
                dto.getLastModifiedByUser());
    }

    public int delete(DataColumnOccurrenceKey key) throws SQLException {
        return update("DELETE FROM data_column_occurrence WHERE data_column_id = ? AND dt = ?", key.getDataColumnId(), key.getDate());
    }

    public int deleteAll(Integer dataColumnId) throws SQLException {
        return update("DELETE FROM data_column_occurrence WHERE data_column_id = ?", dataColumnId);
    }

    public int deleteColumn(String columnDisplayName) throws SQLException {
        return update("DELETE FROM data_column_occurrence o USING data_column_directory c WHERE c.data_column_id = o.data_column_id "
                + "AND c.column_display_name = ?", columnDisplayName);
    }

    /**
     * Deletes the occurrences of the columns of the table on the date, or on every date when it is
     * null.
     */
    public int deleteByTableDisplayNameAndDateDynamic(String tableDisplayName, LocalDate date) throws SQLException {
        return update("DELETE FROM data_column_occurrence o USING data_column_directory c, data_table_directory d "
                + "WHERE c.data_column_id = o.data_column_id AND d.data_table_id = c.data_table_id AND d.table_display_name = ? "
                + "AND (CAST(? AS date) IS NULL OR o.dt = ?)", tableDisplayName, date, date);
    }

    /**
     * Deletes the occurrences of the columns of the table from the date on, or on every date when
     * it is null.
     */
    public int deleteByTableDisplayNameAndStartDateDynamic(String tableDisplayName, LocalDate startDate) throws SQLException {
        return update("DELETE FROM data_column_occurrence o USING data_column_directory c, data_table_directory d "
                + "WHERE c.data_column_id = o.data_column_id AND d.data_table_id = c.data_table_id AND d.table_display_name = ? "
                + "AND (CAST(? AS date) IS NULL OR o.dt >= ?)", tableDisplayName, startDate, startDate);
    }

    public boolean isDatePresentByColumnId(Integer dataColumnId, LocalDate date) throws SQLException {
        return queryForValue("SELECT EXISTS (SELECT 1 FROM data_column_occurrence WHERE data_column_id = ? AND dt = ?)", Boolean.class,
                dataColumnId, date);
    }

    /**
     * The ids among the given ones of the columns with an occurrence on the date.
     */
    public List<Integer> getOccurrencesByColumnIdsAndDate(Collection<Integer> dataColumnIds, LocalDate date) throws SQLException {
        return queryForColumn("SELECT data_column_id FROM data_column_occurrence WHERE data_column_id = ANY(?) AND dt = ? ORDER BY data_column_id",
                Integer.class, array("int4", dataColumnIds), date);
    }

    public List<LocalDate> findDatesPresentByColumnId(Integer dataColumnId, LocalDate minDate, LocalDate maxDate) throws SQLException {
        return queryForColumn("SELECT o.dt FROM data_column_occurrence o WHERE o.data_column_id = ? AND " + IN_RANGE + " ORDER BY o.dt",
                LocalDate.class, dataColumnId, minDate, minDate, maxDate, maxDate);
    }

    public List<LocalDate> findDatesPresentByColumnDisplayNames(Collection<String> columnDisplayNames, LocalDate minDate, LocalDate maxDate)
            throws SQLException {
        return queryForColumn("SELECT DISTINCT o.dt " + FROM + "WHERE c.column_display_name = ANY(?) AND " + IN_RANGE + " ORDER BY o.dt",
                LocalDate.class, array("varchar", columnDisplayNames), minDate, minDate, maxDate, maxDate);
    }

    public List<LocalDate> findDatesPresentByTableType(DataTableType type, LocalDate minDate, LocalDate maxDate) throws SQLException {
        return findDatesPresentByTableTypeList(Collections.singletonList(type), minDate, maxDate);
    }

    public List<LocalDate> findDatesPresentByTableTypeList(List<DataTableType> types, LocalDate minDate, LocalDate maxDate)
            throws SQLException {
        return queryForColumn("SELECT DISTINCT o.dt " + FROM + "JOIN data_table_directory d ON d.data_table_id = c.data_table_id "
                + "WHERE d.data_table_type_name = ANY(?) AND " + IN_RANGE + " ORDER BY o.dt", LocalDate.class, array("varchar", types),
                minDate, minDate, maxDate, maxDate);
    }

    public List<String> findAllColumnDisplayNamesByDate(LocalDate date) throws SQLException {
        return queryForColumn("SELECT c.column_display_name " + FROM + "WHERE o.dt = ? ORDER BY c.column_display_name", String.class, date);
    }

    /**
     * The first and last occurrence dates of the column within the range, under "mindate" and
     * "maxdate"; empty when there is none.
     */
    public Map<String, LocalDate> getDateRange(String columnDisplayName, LocalDate minDate, LocalDate maxDate) throws SQLException {
        return dateRange("c.column_display_name = ?", columnDisplayName, minDate, maxDate);
    }

    /**
     * As getDateRange, over the occurrences of all the columns.
     */
    public Map<String, LocalDate> getDateRangeBetweenNames(List<String> columnDisplayNames, LocalDate minDate, LocalDate maxDate)
            throws SQLException {
        return dateRange("c.column_display_name = ANY(?)", array("varchar", columnDisplayNames), minDate, maxDate);
    }

    private Map<String, LocalDate> dateRange(String condition, Object names, LocalDate minDate, LocalDate maxDate) throws SQLException {
        return queryForObject("SELECT min(o.dt), max(o.dt) " + FROM + "WHERE " + condition + " AND " + IN_RANGE, DateRanges::read, names,
                minDate, minDate, maxDate, maxDate);
    }

    /**
     * The generation of the occurrence of (date, column id), or null when there is none.
     */
    @Override
    public IGeneration findGeneration(Pair<LocalDate, Integer> key) throws SQLException {
        Long generation = queryForValue("SELECT generation FROM data_column_occurrence WHERE dt = ? AND data_column_id = ?", Long.class,
                key.getLeft(), key.getRight());
        return generation == null ? null : IGeneration.of(generation);
    }

    /**
     * Raises the generation of an existing occurrence; the user is a user id.
     */
    @Override
    public void increaseGeneration(Pair<LocalDate, Integer> key, Integer userId) throws SQLException {
        update("UPDATE data_column_occurrence SET generation = " + NEXT_GENERATION + ", last_modified_by_user = ?, last_modified_date = now() "
                + "WHERE dt = ? AND data_column_id = ?", userId, key.getLeft(), key.getRight());
    }

    /**
     * The generations of the occurrences on the date of the named columns (of every column when
     * names is null), keyed by (date, display name).
     */
    public Map<Pair<LocalDate, String>, IGeneration> findGenerations(Set<String> columnDisplayNames, LocalDate date) throws SQLException {
        Map<Pair<LocalDate, String>, IGeneration> generations = Maps.newHashMap();
        String sql = "SELECT c.column_display_name, o.generation " + FROM + "WHERE o.dt = ?";
        AbstractJdbcDAO.RowMapper<Object> mapper = rs -> generations.put(Pair.of(date, rs.getString(1)), IGeneration.of(rs.getLong(2)));
        if (columnDisplayNames == null) {
            queryForList(sql, mapper, date);
        } else {
            queryForList(sql + " AND c.column_display_name = ANY(?)", mapper, date, array("varchar", columnDisplayNames));
        }
        return generations;
    }

    /**
     * Raises the generations of the occurrences on the date of the named columns.
     */
    public void increaseGenerations(Set<String> columnDisplayNames, LocalDate date, String username) throws SQLException {
        update("UPDATE data_column_occurrence o SET generation = " + NEXT_GENERATION + ", "
                + "last_modified_by_user = (SELECT user_id FROM users WHERE username = ?), last_modified_date = now() "
                + "FROM data_column_directory c WHERE c.data_column_id = o.data_column_id AND o.dt = ? AND c.column_display_name = ANY(?)",
                username, date, array("varchar", columnDisplayNames));
    }
}
