/*
 * Manages classification schemes and, for each occurrence (a scheme id plus a scheme date), its
 * levels, nodes and weighted parent-child links. Scheme reads join entity_authorization_view to
 * fill owner, group and permission, and saveOrUpdate passes these to save_entity_authorization
 * inside its insert. Per-occurrence tables are addressed through OF_OCCURRENCE. saveNode returns
 * the database-assigned node ids that hierarchy rows reference, so nodes are saved before their
 * links. saveNode and saveHierarchy only insert, so replacing an occurrence's content means
 * deleting and then saving, table by table. Generations come from classification_generation_seq,
 * the same sequence the classification tables draw from.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.ClassificationHierarchyDTO;
import com.teltavo.dataaccess.dto.ClassificationNodeDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeLevelDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeOccurrenceDTO;
import com.teltavo.dataaccess.dto.ClassificationSchemeWithOccurrenceDTO;
import com.teltavo.dataaccess.dto.MergedClassificationSchemeDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Classification schemes with their access models, and the levels, nodes and weighted hierarchy of
 * each of their occurrences (a scheme on a date). A null bound leaves that side of a date range
 * open.
 */
public class ClassificationSchemeDAO extends AbstractJdbcDAO implements AuthorizationDAO<String>, GenerationDAO<String, String> {

    /**
     * COLUMNS and FROM are kept apart so findAllDynamicWithOccurrence can add the occurrence date
     * column and a further join while returning the same scheme fields.
     */
    private static final String COLUMNS = "s.classification_scheme_id, s.name, s.description, a.owner_username, a.group_name, "
            + "a.permission_type_name, s.last_modified_by_user ";
    private static final String FROM = "FROM classification_scheme s "
            + "JOIN entity_authorization_view a ON a.authorization_id = s.authorization_id ";
    private static final String SELECT = "SELECT " + COLUMNS + FROM;
    /**
     * A null start becomes PostgreSQL's '-infinity' and a null end becomes 'infinity', so (null,
     * end) takes every occurrence up to and including end. Each CAST gives its parameter a type
     * even when it is bound as null.
     */
    private static final String OCCURRENCE_IN_RANGE = "o.classification_scheme_date BETWEEN COALESCE(CAST(? AS date), '-infinity') "
            + "AND COALESCE(CAST(? AS date), 'infinity') ";
    /**
     * Binds the scheme id and then the scheme date. It has no table alias, so it fits only the
     * single-table level, node and hierarchy statements.
     */
    private static final String OF_OCCURRENCE = "WHERE classification_scheme_id = ? AND classification_scheme_date = ?";

    public List<ClassificationSchemeDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY s.name", ClassificationSchemeDTO.class);
    }

    public ClassificationSchemeDTO findByName(String name) throws SQLException {
        return queryForBean(SELECT + "WHERE s.name = ?", ClassificationSchemeDTO.class, name);
    }

    @Override
    public ClassificationSchemeDTO findByKey(String name) throws SQLException {
        return findByName(name);
    }

    /**
     * Passing the names as one varchar array matched with ANY lets a single statement serve a set
     * of any size.
     */
    public List<ClassificationSchemeDTO> findByNames(Set<String> names) throws SQLException {
        return queryForBeans(SELECT + "WHERE s.name = ANY(?) ORDER BY s.name", ClassificationSchemeDTO.class, array("varchar", names));
    }

    public Integer findIdByName(String name) throws SQLException {
        return queryForValue("SELECT classification_scheme_id FROM classification_scheme WHERE name = ?", Integer.class, name);
    }

    public boolean classificationSchemeExists(String name) throws SQLException {
        return findIdByName(name) != null;
    }

    public List<ClassificationSchemeDTO> findAllByOwner(String ownerUsername) throws SQLException {
        return queryForBeans(SELECT + "WHERE a.owner_username = ? ORDER BY s.name", ClassificationSchemeDTO.class, ownerUsername);
    }

    /**
     * The schemes with the tag (any when null) and the owner (any when null).
     */
    public Set<ClassificationSchemeDTO> findAllByTagAndOwnerDynamic(String tagName, String ownerUsername) throws SQLException {
        // Each filter binds its value twice: the first copy tests for null to switch the filter
        // off, and the second does the match. So (null, null) returns every scheme, and the
        // LinkedHashSet keeps the query's name order.
        return Sets.newLinkedHashSet(queryForBeans(SELECT + "WHERE (CAST(? AS varchar) IS NULL OR EXISTS (SELECT 1 FROM "
                + "classification_scheme_tag t WHERE t.classification_scheme_name = s.name AND t.tag_name = ?)) "
                + "AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?) ORDER BY s.name", ClassificationSchemeDTO.class, tagName,
                tagName, ownerUsername, ownerUsername));
    }

    /**
     * The schemes that the named classification uses on its dates in the range or, when the name
     * is null, the schemes that have an occurrence in the range.
     */
    public List<ClassificationSchemeDTO> findAllDynamic(String classificationName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        // Without a classification name, the range applies to the scheme's own occurrence dates.
        // With a name, it applies to the classification's dates, which can differ from the scheme
        // dates they point at.
        if (classificationName == null) {
            return queryForBeans(SELECT + "WHERE EXISTS (SELECT 1 FROM classification_scheme_occurrence o "
                    + "WHERE o.classification_scheme_id = s.classification_scheme_id AND " + OCCURRENCE_IN_RANGE + ") ORDER BY s.name",
                    ClassificationSchemeDTO.class, startDate, endDate);
        }
        // EXISTS returns each matching scheme once, even when the classification uses it on many
        // dates.
        return queryForBeans(SELECT + "WHERE EXISTS (SELECT 1 FROM classification_occurrence co JOIN classification c "
                + "ON c.classification_id = co.classification_id WHERE c.name = ? "
                + "AND co.classification_scheme_id = s.classification_scheme_id "
                + "AND co.classification_date BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity')) "
                + "ORDER BY s.name", ClassificationSchemeDTO.class, classificationName, startDate, endDate);
    }

    /**
     * One DTO per occurrence in the range of the named scheme (of every scheme when the name is
     * null), by name and date.
     */
    public List<ClassificationSchemeWithOccurrenceDTO> findAllDynamicWithOccurrence(String name, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        // Returns one row per scheme occurrence, so a scheme with three dates in range appears
        // three times, sorted by name and then by date.
        return queryForBeans("SELECT " + COLUMNS + ", o.classification_scheme_date AS date " + FROM
                + "JOIN classification_scheme_occurrence o ON o.classification_scheme_id = s.classification_scheme_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR s.name = ?) AND " + OCCURRENCE_IN_RANGE + "ORDER BY s.name, o.classification_scheme_date",
                ClassificationSchemeWithOccurrenceDTO.class, name, name, startDate, endDate);
    }

    /**
     * Whether a classification uses the scheme on the date, or on any date when it is null.
     */
    public boolean schemeIsBeingUsed(String name, LocalDate date) throws SQLException {
        // Matches on the scheme date the classification points at, not on the classification's own
        // date. LIMIT 1 stops at the first use found, and a missing value means the scheme is
        // unused.
        return queryForValue("SELECT 1 FROM classification_occurrence co JOIN classification_scheme s "
                + "ON s.classification_scheme_id = co.classification_scheme_id WHERE s.name = ? "
                + "AND (CAST(? AS date) IS NULL OR co.classification_scheme_date = ?) LIMIT 1", Integer.class, name, date, date) != null;
    }

    /**
     * Inserts the scheme, or updates the one with the same name with its access model, and sets
     * the DTO's id.
     */
    public void saveOrUpdate(ClassificationSchemeDTO dto) throws SQLException {
        // The name is bound twice: once for the row, and once for the subquery that looks up the
        // current authorization_id. That id is null for a new scheme and is passed with owner,
        // group and permission to save_entity_authorization. On a name clash, the row keeps its
        // id, takes the new description and authorization, and draws a fresh generation. RETURNING
        // yields the id in both cases.
        dto.setClassificationSchemeId(queryForValue("INSERT INTO classification_scheme (name, description, authorization_id, "
                + "last_modified_by_user) VALUES (?, ?, save_entity_authorization((SELECT authorization_id FROM classification_scheme "
                + "WHERE name = ?), ?, ?, ?), ?) ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description, "
                + "authorization_id = EXCLUDED.authorization_id, last_modified_by_user = EXCLUDED.last_modified_by_user, "
                + "last_modified_date = now(), generation = nextval('classification_generation_seq') RETURNING classification_scheme_id",
                Integer.class, dto.getName(), dto.getDescription(), dto.getName(), dto.getOwnerUsername(), dto.getGroupName(),
                dto.getPermissionTypeName(), dto.getLastModifiedByUser()));
    }

    /**
     * Deletes the scheme row and its access model; its occurrences must be gone.
     */
    public int delete(Integer classificationSchemeId) throws SQLException {
        // The CTE deletes the scheme and hands its authorization_id to the outer delete, so both
        // removals run in one statement. The returned count comes from the outer delete on
        // entity_authorization.
        return update("WITH d AS (DELETE FROM classification_scheme WHERE classification_scheme_id = ? RETURNING authorization_id) "
                + "DELETE FROM entity_authorization WHERE authorization_id IN (SELECT authorization_id FROM d)", classificationSchemeId);
    }

    /**
     * The level names of the occurrence, from the root level down.
     */
    public List<String> findLevels(ClassificationSchemeWithOccurrenceDTO dto) throws SQLException {
        // ORDER BY level makes the list index follow the stored level numbers.
        return queryForColumn("SELECT level_name FROM classification_scheme_level " + OF_OCCURRENCE + " ORDER BY level", String.class,
                dto.getClassificationSchemeId(), dto.getDate());
    }

    /**
     * All levels go in one batch. A level number already stored for the occurrence gets its name
     * replaced, while stored levels that are absent from the list stay until deleteLevels removes
     * them.
     */
    public void saveLevels(List<ClassificationSchemeLevelDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (ClassificationSchemeLevelDTO dto : dtos) {
            rows.add(new Object[] { dto.getClassificationSchemeId(), dto.getClassificationSchemeDate(), dto.getLevel(), dto.getLevelName() });
        }
        batchUpdate("INSERT INTO classification_scheme_level (classification_scheme_id, classification_scheme_date, level, level_name) "
                + "VALUES (?, ?, ?, ?) ON CONFLICT (classification_scheme_id, classification_scheme_date, level) "
                + "DO UPDATE SET level_name = EXCLUDED.level_name", rows);
    }

    /**
     * Removes every level of the occurrence and returns how many rows it deleted.
     */
    public int deleteLevels(ClassificationSchemeOccurrenceDTO dto) throws SQLException {
        return update("DELETE FROM classification_scheme_level " + OF_OCCURRENCE, dto.getClassificationSchemeId(),
                dto.getClassificationSchemeDate());
    }

    /**
     * The nodes of the occurrence in saving order.
     */
    public List<ClassificationNodeDTO> findNodes(ClassificationSchemeWithOccurrenceDTO dto) throws SQLException {
        // The aliases rename the key columns to scheme_id and date for the node DTO.
        return queryForBeans("SELECT node_id, classification_scheme_id AS scheme_id, classification_scheme_date AS date, name, "
                + "description, code, is_leaf FROM classification_node " + OF_OCCURRENCE + " ORDER BY node_id", ClassificationNodeDTO.class,
                dto.getClassificationSchemeId(), dto.getDate());
    }

    /**
     * Inserts the node and sets the DTO's new node id.
     */
    public void saveNode(ClassificationNodeDTO dto) throws SQLException {
        // Nodes are inserted one at a time so each DTO gets its generated node_id.
        // findParentChildMap shows that hierarchy rows refer to nodes by this id through parent_id
        // and child_id. Saving the same DTO twice adds a second node.
        dto.setNodeId(queryForValue("INSERT INTO classification_node (classification_scheme_id, classification_scheme_date, name, "
                + "description, code, is_leaf) VALUES (?, ?, ?, ?, ?, ?) RETURNING node_id", Integer.class, dto.getSchemeId(),
                dto.getDate(), dto.getName(), dto.getDescription(), dto.getCode(), dto.getIsLeaf()));
    }

    /**
     * Hierarchy rows refer to these nodes by id, so clearing the occurrence's hierarchy before its
     * nodes leaves no links pointing at removed ids.
     */
    public int deleteNodes(ClassificationSchemeOccurrenceDTO dto) throws SQLException {
        return update("DELETE FROM classification_node " + OF_OCCURRENCE, dto.getClassificationSchemeId(),
                dto.getClassificationSchemeDate());
    }

    /**
     * The names of the leaf nodes of the named scheme's occurrences in the range.
     */
    public List<String> findAllLeafNodes(String name, LocalDate startDate, LocalDate endDate) throws SQLException {
        // Leaves are marked with is_leaf 'Y'. DISTINCT merges a leaf name that recurs across
        // occurrences, and the range applies to the scheme dates.
        return queryForColumn("SELECT DISTINCT n.name FROM classification_node n JOIN classification_scheme s "
                + "ON s.classification_scheme_id = n.classification_scheme_id WHERE s.name = ? AND n.is_leaf = 'Y' "
                + "AND n.classification_scheme_date BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') "
                + "ORDER BY n.name", String.class, name,
                startDate, endDate);
    }

    public List<ClassificationHierarchyDTO> findHierarchy(ClassificationSchemeWithOccurrenceDTO dto) throws SQLException {
        // Returns the links grouped by parent id, with children in id order within each group.
        return queryForBeans("SELECT classification_scheme_id AS scheme_id, classification_scheme_date AS date, parent_id, child_id, weight "
                + "FROM classification_hierarchy " + OF_OCCURRENCE + " ORDER BY parent_id, child_id", ClassificationHierarchyDTO.class,
                dto.getClassificationSchemeId(), dto.getDate());
    }

    /**
     * The parent and child names of every link of the named scheme's occurrences in the range, with
     * the parent's description and the link's weight; the latest occurrences come first.
     */
    public List<MergedClassificationSchemeDTO> findParentChildMap(String name, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        // Joins each link to its parent and child node rows to get their names, and also selects
        // the parent's code. Sorting by newest scheme date first means a child that appears in
        // several occurrences shows its latest link first.
        return queryForBeans("SELECT p.name AS parent, c.name AS child, p.description, p.code, h.weight FROM classification_hierarchy h "
                + "JOIN classification_node p ON p.node_id = h.parent_id JOIN classification_node c ON c.node_id = h.child_id "
                + "JOIN classification_scheme s ON s.classification_scheme_id = h.classification_scheme_id WHERE s.name = ? "
                + "AND h.classification_scheme_date BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') "
                + "ORDER BY h.classification_scheme_date DESC, c.node_id", MergedClassificationSchemeDTO.class, name, startDate, endDate);
    }

    /**
     * Inserts every link in one batch with no conflict clause. Parent and child ids are the
     * node_id values that saveNode returns.
     */
    public void saveHierarchy(List<ClassificationHierarchyDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (ClassificationHierarchyDTO dto : dtos) {
            rows.add(new Object[] { dto.getSchemeId(), dto.getDate(), dto.getParentId(), dto.getChildId(), dto.getWeight() });
        }
        batchUpdate("INSERT INTO classification_hierarchy (classification_scheme_id, classification_scheme_date, parent_id, child_id, "
                + "weight) VALUES (?, ?, ?, ?, ?)", rows);
    }

    /**
     * Removes all links of the occurrence and returns how many rows it deleted.
     */
    public int deleteHierarchy(ClassificationSchemeOccurrenceDTO dto) throws SQLException {
        return update("DELETE FROM classification_hierarchy " + OF_OCCURRENCE, dto.getClassificationSchemeId(),
                dto.getClassificationSchemeDate());
    }

    @Override
    public IGeneration findGeneration(String name) throws SQLException {
        // A missing scheme yields null, unlike CacheGenerationsDAO, which turns a missing row into
        // generation 0.
        Long generation = queryForValue("SELECT generation FROM classification_scheme WHERE name = ?", Long.class, name);
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(String name, String username) throws SQLException {
        // Draws a fresh value from classification_generation_seq, the counter shared with
        // classifications and their occurrences. An unknown name updates no row and raises no
        // error.
        update("UPDATE classification_scheme SET generation = nextval('classification_generation_seq'), last_modified_by_user = ?, "
                + "last_modified_date = now() WHERE name = ?", username, name);
    }
}
