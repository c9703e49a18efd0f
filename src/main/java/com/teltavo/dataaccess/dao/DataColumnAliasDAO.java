package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.DataColumnAliasDTO;
import com.teltavo.dataaccess.key.DataColumnAliasKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Aliases: a data column on a date standing for another column on another date. An alias goes
 * away with either column.
 */
public class DataColumnAliasDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT c.column_display_name, a.dt AS date, ac.column_display_name AS alias_column_display_name, "
            + "a.alias_dt AS alias_date FROM data_column_alias a JOIN data_column_directory c ON c.data_column_id = a.data_column_id "
            + "JOIN data_column_directory ac ON ac.data_column_id = a.alias_data_column_id ";
    private static final String DELETE = "DELETE FROM data_column_alias a USING data_column_directory c "
            + "WHERE c.data_column_id = a.data_column_id ";

    public DataColumnAliasDTO findById(DataColumnAliasKey key) throws SQLException {
        return queryForBean(SELECT + "WHERE c.column_display_name = ? AND a.dt = ?", DataColumnAliasDTO.class, key.getColumnDisplayName(),
                key.getDate());
    }

    public void saveOrUpdate(DataColumnAliasDTO dto) throws SQLException {
        update("INSERT INTO data_column_alias (data_column_id, dt, alias_data_column_id, alias_dt) "
                + "SELECT c.data_column_id, ?, ac.data_column_id, ? FROM data_column_directory c, data_column_directory ac "
                + "WHERE c.column_display_name = ? AND ac.column_display_name = ? ON CONFLICT (data_column_id, dt) DO UPDATE SET "
                + "alias_data_column_id = EXCLUDED.alias_data_column_id, alias_dt = EXCLUDED.alias_dt", dto.getDate(), dto.getAliasDate(),
                dto.getColumnDisplayName(), dto.getAliasColumnDisplayName());
    }

    public int delete(DataColumnAliasKey key) throws SQLException {
        return update(DELETE + "AND c.column_display_name = ? AND a.dt = ?", key.getColumnDisplayName(), key.getDate());
    }

    /**
     * Deletes the aliases of the column on every date.
     */
    public int delete(String columnDisplayName) throws SQLException {
        return update(DELETE + "AND c.column_display_name = ?", columnDisplayName);
    }

    /**
     * Deletes the aliases of the columns whose display names start with the prefix.
     */
    public int deleteAliasesWithPrefix(String prefix) throws SQLException {
        return update(DELETE + "AND starts_with(c.column_display_name, ?)", prefix);
    }

    /**
     * As deleteAliasesWithPrefix, for the dates from the start date on.
     */
    public int deleteAliasesWithPrefix(String prefix, LocalDate startDate) throws SQLException {
        return update(DELETE + "AND starts_with(c.column_display_name, ?) AND a.dt >= ?", prefix, startDate);
    }

    /**
     * As deleteAliasesWithPrefix, for the date alone.
     */
    public int deleteAliasesWithPrefixOnDate(String prefix, LocalDate date) throws SQLException {
        return update(DELETE + "AND starts_with(c.column_display_name, ?) AND a.dt = ?", prefix, date);
    }

    /**
     * The aliases standing for the column, on any date.
     */
    public List<DataColumnAliasDTO> getReferencing(String aliasColumnDisplayName) throws SQLException {
        return queryForBeans(SELECT + "WHERE ac.column_display_name = ? ORDER BY c.column_display_name, a.dt", DataColumnAliasDTO.class,
                aliasColumnDisplayName);
    }

    /**
     * The aliases standing for the column on the date.
     */
    public List<DataColumnAliasDTO> getReferencing(String aliasColumnDisplayName, LocalDate aliasDate) throws SQLException {
        return queryForBeans(SELECT + "WHERE ac.column_display_name = ? AND a.alias_dt = ? ORDER BY c.column_display_name, a.dt",
                DataColumnAliasDTO.class, aliasColumnDisplayName, aliasDate);
    }

    /**
     * The display names of the columns with an alias standing for the column.
     */
    public List<String> getDistinctAliasesForAttribute(String aliasColumnDisplayName) throws SQLException {
        return queryForColumn("SELECT DISTINCT c.column_display_name FROM data_column_alias a "
                + "JOIN data_column_directory c ON c.data_column_id = a.data_column_id "
                + "JOIN data_column_directory ac ON ac.data_column_id = a.alias_data_column_id WHERE ac.column_display_name = ? "
                + "ORDER BY c.column_display_name", String.class, aliasColumnDisplayName);
    }

    /**
     * As getDistinctAliasesForAttribute, for the aliases of the dates from the start date on.
     */
    public List<String> getDistinctAliasesForAttribute(String aliasColumnDisplayName, LocalDate startDate) throws SQLException {
        return queryForColumn("SELECT DISTINCT c.column_display_name FROM data_column_alias a "
                + "JOIN data_column_directory c ON c.data_column_id = a.data_column_id "
                + "JOIN data_column_directory ac ON ac.data_column_id = a.alias_data_column_id WHERE ac.column_display_name = ? "
                + "AND a.dt >= ? ORDER BY c.column_display_name", String.class, aliasColumnDisplayName, startDate);
    }

    /**
     * Whether any of the columns has an alias on the date.
     */
    public boolean containAliases(Set<String> columnDisplayNames, LocalDate date) throws SQLException {
        return queryForValue("SELECT EXISTS (SELECT 1 FROM data_column_alias a JOIN data_column_directory c "
                + "ON c.data_column_id = a.data_column_id WHERE c.column_display_name = ANY(?) AND a.dt = ?)", Boolean.class,
                array("varchar", columnDisplayNames), date);
    }
}
