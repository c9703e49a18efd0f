/*
 * Maintains the links between classifications and tags. Reads join tag and classification so each
 * row carries both descriptions. The ACTIVE fragment narrows tag lookups to classifications that
 * have at least one occurrence in a date window. containsAny tests membership without loading
 * rows. As with schemes, a link insert or delete that changes a row is followed by an update
 * giving the classification a new value from classification_generation_seq. Calls that change
 * nothing leave the generation alone.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ClassificationTagDTO;
import com.teltavo.dataaccess.key.ClassificationTagKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * The links between classifications and tags, read with the tag's and the classification's
 * descriptions. Adding or removing a link raises the classification's generation, since tags are
 * part of the cached classification entity.
 */
public class ClassificationTagDAO extends AbstractJdbcDAO
        implements IEntityWithTagsSearchablesByNameDAO<ClassificationTagDTO, ClassificationTagKey> {

    /**
     * Both inner joins drop links whose tag or classification row is missing. The trailing space
     * lets callers append WHERE.
     */
    private static final String SELECT = "SELECT ct.classification_name, c.description AS classification_description, ct.tag_name, "
            + "t.description AS tag_description FROM classification_tag ct JOIN tag t ON t.name = ct.tag_name "
            + "JOIN classification c ON c.name = ct.classification_name ";
    /**
     * A correlated subquery on c.classification_id, so any query using it must alias
     * classification as c. It binds the start date and then the end date. A null side is open and
     * both ends are inclusive. For example, a start of 2021-03-01 with a null end keeps
     * classifications with any occurrence on or after that day.
     */
    private static final String ACTIVE = "EXISTS (SELECT 1 FROM classification_occurrence o WHERE o.classification_id = c.classification_id "
            + "AND o.classification_date BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity')) ";
    /**
     * Binds the classification name and draws from the same sequence as the scheme tables.
     */
    private static final String RAISE_GENERATION =
            "UPDATE classification SET generation = nextval('classification_generation_seq') WHERE name = ?";

    @Override
    public List<ClassificationTagDTO> findAllTagsPresent(String classificationName) throws SQLException {
        return queryForBeans(SELECT + "WHERE ct.classification_name = ? ORDER BY ct.tag_name", ClassificationTagDTO.class,
                classificationName);
    }

    @Override
    public List<ClassificationTagDTO> findAllTagsPresentByNameList(Set<String> classificationNames) throws SQLException {
        // The names are bound as one varchar array for ANY, so an empty set returns an empty list.
        // The rows of each classification come out adjacent.
        return queryForBeans(SELECT + "WHERE ct.classification_name = ANY(?) ORDER BY ct.classification_name, ct.tag_name",
                ClassificationTagDTO.class, array("varchar", classificationNames));
    }

    public List<ClassificationTagDTO> findAllByTag(String tagName) throws SQLException {
        return queryForBeans(SELECT + "WHERE ct.tag_name = ? ORDER BY ct.classification_name", ClassificationTagDTO.class, tagName);
    }

    /**
     * The links to the tag of the classifications that have an occurrence in the range (open on a
     * null side).
     */
    public List<ClassificationTagDTO> findAllActiveByTag(String tagName, LocalDate startDate, LocalDate endDate) throws SQLException {
        // Parameters bind as tag, start, end, matching the placeholder order once ACTIVE is
        // appended after the tag condition.
        return queryForBeans(SELECT + "WHERE ct.tag_name = ? AND " + ACTIVE + "ORDER BY ct.classification_name",
                ClassificationTagDTO.class, tagName, startDate, endDate);
    }

    public SortedSet<String> findAllNamesActiveByTag(String tagName, LocalDate startDate, LocalDate endDate) throws SQLException {
        // Joins classification as c only because ACTIVE refers to c.classification_id. The TreeSet
        // sorts the names and removes repeats.
        return Sets.newTreeSet(queryForColumn("SELECT ct.classification_name FROM classification_tag ct "
                + "JOIN classification c ON c.name = ct.classification_name WHERE ct.tag_name = ? AND " + ACTIVE, String.class, tagName,
                startDate, endDate));
    }

    @Override
    public SortedSet<String> findAllNamesByTag(String tagName) throws SQLException {
        // Reads only the link table, with no join. The TreeSet gives sorted, distinct names.
        return Sets.newTreeSet(queryForColumn("SELECT classification_name FROM classification_tag WHERE tag_name = ?", String.class,
                tagName));
    }

    @Override
    public SortedSet<String> findNamesByTagAndOwner(String tagName, String ownerUsername) throws SQLException {
        // A null tag or null owner disables that filter. Each value is bound twice and CAST types
        // a null. DISTINCT removes repeats from classifications with several tags.
        return Sets.newTreeSet(queryForColumn("SELECT DISTINCT c.name FROM classification c "
                + "JOIN classification_tag ct ON ct.classification_name = c.name "
                + "JOIN entity_authorization_view a ON a.authorization_id = c.authorization_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR ct.tag_name = ?) AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?)",
                String.class, tagName, tagName, ownerUsername, ownerUsername));
    }

    /**
     * Whether the classification has any of the named tags.
     */
    public boolean containsAny(String classificationName, Set<String> tagNames) throws SQLException {
        // SELECT 1 with LIMIT 1 stops at the first match. The value is 1 or null, so an empty tag
        // set or no match gives false.
        return queryForValue("SELECT 1 FROM classification_tag WHERE classification_name = ? AND tag_name = ANY(?) LIMIT 1", Integer.class,
                classificationName, array("varchar", tagNames)) != null;
    }

    public void saveOrUpdate(ClassificationTagDTO dto) throws SQLException {
        // An existing link inserts 0 rows, so no generation is raised.
        if (update("INSERT INTO classification_tag (classification_name, tag_name) VALUES (?, ?) ON CONFLICT DO NOTHING",
                dto.getClassificationName(), dto.getTagName()) > 0) {
            update(RAISE_GENERATION, dto.getClassificationName());
        }
    }

    public int delete(ClassificationTagKey key) throws SQLException {
        int rows = update("DELETE FROM classification_tag WHERE classification_name = ? AND tag_name = ?", key.getClassificationName(),
                key.getTagName());
        // The generation rises only when a link was actually removed.
        if (rows > 0) {
            update(RAISE_GENERATION, key.getClassificationName());
        }
        return rows;
    }
}
