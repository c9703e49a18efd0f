/*
 * Reads and writes rows of data_column_tag, with each statement going through
 * data_column_directory so that callers can name columns by display name rather than by id. The
 * name queries share the SELECT and NAMES prefixes, which end in a space so that a JOIN or WHERE
 * clause can follow directly. Name results are gathered into a TreeSet, which makes them sorted
 * and free of duplicates. The single-link writes change the link first and raise the generation
 * second, and only when the change touched a row.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.DataColumnTagDTO;
import com.teltavo.dataaccess.key.DataColumnTagKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.teltavo.db.commons.type.DataTableType;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * The links between data columns and tags. Adding or removing a link raises the column's
 * generation, since tags are part of the cached attribute entity.
 */
public class DataColumnTagDAO extends AbstractJdbcDAO implements ITagBaseDAO<DataColumnTagDTO, DataColumnTagKey> {

    /**
     * The inner join to tag adds the tag's description as tag_description, and drops any link
     * whose tag has no row in tag.
     */
    private static final String SELECT = "SELECT ct.data_column_id, c.column_display_name, ct.tag_name, t.description AS tag_description "
            + "FROM data_column_tag ct JOIN data_column_directory c ON c.data_column_id = ct.data_column_id "
            + "JOIN tag t ON t.name = ct.tag_name ";
    /**
     * DISTINCT is needed because a column with several matching links would otherwise be listed
     * once per link.
     */
    private static final String NAMES = "SELECT DISTINCT c.column_display_name FROM data_column_tag ct "
            + "JOIN data_column_directory c ON c.data_column_id = ct.data_column_id ";
    /**
     * The new generation comes from data_column_generation_seq rather than from adding one, so
     * each raise gives a value that differs from the earlier ones.
     */
    private static final String RAISE_GENERATION = "UPDATE data_column_directory SET generation = nextval('data_column_generation_seq') "
            + "WHERE column_display_name = ?";

    @Override
    public List<DataColumnTagDTO> findAllTagsPresent(String columnDisplayName) throws SQLException {
        // Ordering by t.name is the same as ordering by ct.tag_name, because the join matches the
        // two.
        return queryForBeans(SELECT + "WHERE c.column_display_name = ? ORDER BY t.name", DataColumnTagDTO.class, columnDisplayName);
    }

    /**
     * The links of the columns with the ids.
     */
    public List<DataColumnTagDTO> findAllTagsPresent(Set<Integer> dataColumnIds) throws SQLException {
        // When the set is empty, = ANY over an empty array matches nothing, so the result is an
        // empty list.
        return queryForBeans(SELECT + "WHERE ct.data_column_id = ANY(?) ORDER BY c.column_display_name, t.name", DataColumnTagDTO.class,
                array("int4", dataColumnIds));
    }

    @Override
    public SortedSet<String> findAllNamesByTag(String tagName) throws SQLException {
        // There is no ORDER BY, so the TreeSet sets the order: Java string order, not database
        // collation.
        return Sets.newTreeSet(queryForColumn(NAMES + "WHERE ct.tag_name = ?", String.class, tagName));
    }

    @Override
    public SortedSet<String> findNamesByTagAndOwner(String tagName, String ownerUsername) throws SQLException {
        // Each filter is bound twice, so a null tag or owner turns that filter off. The CAST lets
        // the database type a null parameter. The LEFT JOIN keeps columns that have no
        // authorization row, but those fail any non-null owner test, because v.owner_username is
        // then null.
        return Sets.newTreeSet(queryForColumn(NAMES + "LEFT JOIN entity_authorization_view v ON v.authorization_id = c.authorization_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR ct.tag_name = ?) AND (CAST(? AS varchar) IS NULL OR v.owner_username = ?)", String.class,
                tagName, tagName, ownerUsername, ownerUsername));
    }

    /**
     * The names of the columns of the table types that carry the tag.
     */
    public SortedSet<String> findAllNamesByTagAndTableType(String tagName, List<DataTableType> types) throws SQLException {
        return Sets.newTreeSet(queryForColumn(NAMES + "JOIN data_table_directory d ON d.data_table_id = c.data_table_id "
                + "WHERE ct.tag_name = ? AND d.data_table_type_name = ANY(?)", String.class, tagName, array("varchar", types)));
    }

    /**
     * As findAllNamesByTagAndTableType, for the columns with an occurrence between the dates (open
     * on a null side).
     */
    public SortedSet<String> findAllNamesActiveByTagAndTableType(String tagName, List<DataTableType> types, LocalDate startDate,
            LocalDate endDate) throws SQLException {
        // EXISTS asks only whether at least one occurrence falls in range, so a column is not
        // repeated once per date. For example, a start date with a null end keeps the columns that
        // have any occurrence on or after that start.
        return Sets.newTreeSet(queryForColumn(NAMES + "JOIN data_table_directory d ON d.data_table_id = c.data_table_id "
                + "WHERE ct.tag_name = ? AND d.data_table_type_name = ANY(?) AND EXISTS (SELECT 1 FROM data_column_occurrence o "
                + "WHERE o.data_column_id = c.data_column_id AND (CAST(? AS date) IS NULL OR o.dt >= ?) "
                + "AND (CAST(? AS date) IS NULL OR o.dt <= ?))", String.class, tagName, array("varchar", types), startDate, startDate,
                endDate, endDate));
    }

    /**
     * Whether the column carries any of the tags.
     */
    public boolean containsAny(String columnDisplayName, Set<String> tagNames) throws SQLException {
        // Inside EXISTS the DISTINCT of NAMES has no effect. An empty tag set gives false.
        return queryForValue("SELECT EXISTS (" + NAMES + "WHERE c.column_display_name = ? AND ct.tag_name = ANY(?))", Boolean.class,
                columnDisplayName, array("varchar", tagNames));
    }

    public void saveOrUpdate(DataColumnTagDTO dto) throws SQLException {
        // The INSERT … SELECT adds nothing when no column has the display name. ON CONFLICT DO
        // NOTHING skips a link that is already there. In both cases the count is 0, so the
        // generation is not raised.
        if (update("INSERT INTO data_column_tag (data_column_id, tag_name) SELECT data_column_id, ? FROM data_column_directory "
                + "WHERE column_display_name = ? ON CONFLICT DO NOTHING", dto.getTagName(),
                dto.getColumnDisplayName()) > 0) {
            update(RAISE_GENERATION, dto.getColumnDisplayName());
        }
    }

    public void delete(DataColumnTagKey key) throws SQLException {
        // The generation is raised only when a link was actually removed.
        if (update("DELETE FROM data_column_tag ct USING data_column_directory c WHERE c.data_column_id = ct.data_column_id "
                + "AND c.column_display_name = ? AND ct.tag_name = ?", key.getColumnDisplayName(), key.getTagName()) > 0) {
            update(RAISE_GENERATION, key.getColumnDisplayName());
        }
    }

    /**
     * Deletes the tag links of all the columns of the table.
     */
    public int deleteByTableDisplayName(String tableDisplayName) throws SQLException {
        // Unlike delete, this raises no column generation.
        return update("DELETE FROM data_column_tag ct USING data_column_directory c, data_table_directory d "
                + "WHERE c.data_column_id = ct.data_column_id AND d.data_table_id = c.data_table_id AND d.table_display_name = ?",
                tableDisplayName);
    }
}
