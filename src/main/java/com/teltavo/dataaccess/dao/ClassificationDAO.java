package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.teltavo.dataaccess.dto.ClassificationConstituentsDTO;
import com.teltavo.dataaccess.dto.ClassificationDTO;
import com.teltavo.dataaccess.dto.ClassificationWithOccurrenceDTO;
import com.teltavo.dataaccess.dto.TinyClassificationDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Classifications with their access models, and the constituents (the attribute of each leaf node)
 * of simple classifications by date. A classification is active in a date range when it has an
 * occurrence in it; a null bound leaves that side of the range open.
 */
public class ClassificationDAO extends AbstractJdbcDAO implements AuthorizationDAO<String>, GenerationDAO<String, String> {

    private static final String SELECT = "SELECT c.classification_id, c.name, c.description, c.classification_type_name, "
            + "a.owner_username, a.group_name, a.permission_type_name, c.last_modified_by_user FROM classification c "
            + "JOIN entity_authorization_view a ON a.authorization_id = c.authorization_id ";
    private static final String IN_RANGE = "BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') ";
    private static final String NAMED = "(CAST(? AS varchar) IS NULL OR c.name = ?) ";

    public List<ClassificationDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY c.name", ClassificationDTO.class);
    }

    @Override
    public ClassificationDTO findByKey(String name) throws SQLException {
        return queryForBean(SELECT + "WHERE c.name = ?", ClassificationDTO.class, name);
    }

    public List<ClassificationDTO> findAllByNameList(List<String> names) throws SQLException {
        return queryForBeans(SELECT + "WHERE c.name = ANY(?) ORDER BY c.name", ClassificationDTO.class, array("varchar", names));
    }

    public boolean nameExists(String name) throws SQLException {
        return queryForValue("SELECT 1 FROM classification WHERE name = ?", Integer.class, name) != null;
    }

    public TinyClassificationDTO findClassificationInfoByName(String name) throws SQLException {
        return queryForBean("SELECT classification_id, classification_type_name FROM classification WHERE name = ?",
                TinyClassificationDTO.class, name);
    }

    /**
     * The classifications with the tag (any when null) and the owner (any when null).
     */
    public Set<BaseAuthorizationDTO> findAllByTagAndOwnerDynamic(String tagName, String ownerUsername) throws SQLException {
        return Sets.<BaseAuthorizationDTO> newLinkedHashSet(queryForBeans(SELECT + "WHERE (CAST(? AS varchar) IS NULL OR EXISTS "
                + "(SELECT 1 FROM classification_tag t WHERE t.classification_name = c.name AND t.tag_name = ?)) "
                + "AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?) ORDER BY c.name", ClassificationDTO.class, tagName, tagName,
                ownerUsername, ownerUsername));
    }

    /**
     * The named classification (every classification when the name is null) if it is active in
     * the range.
     */
    public List<ClassificationDTO> findAllDynamic(String name, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForBeans(SELECT + "WHERE " + NAMED + "AND EXISTS (SELECT 1 FROM classification_occurrence o "
                + "WHERE o.classification_id = c.classification_id AND o.classification_date " + IN_RANGE + ") ORDER BY c.name",
                ClassificationDTO.class, name, name, startDate, endDate);
    }

    /**
     * One DTO per occurrence in the range of the named classification (of every one when the name
     * is null), with the scheme it uses then.
     */
    public List<ClassificationWithOccurrenceDTO> findAllDynamicWithOccurrence(String name, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        return queryForBeans("SELECT c.classification_id, c.name, c.description, o.classification_date AS date, s.name AS scheme_name, "
                + "o.classification_scheme_date AS scheme_date FROM classification c "
                + "JOIN classification_occurrence o ON o.classification_id = c.classification_id "
                + "JOIN classification_scheme s ON s.classification_scheme_id = o.classification_scheme_id "
                + "WHERE " + NAMED + "AND o.classification_date " + IN_RANGE + "ORDER BY c.name, o.classification_date",
                ClassificationWithOccurrenceDTO.class, name, name, startDate, endDate);
    }

    /**
     * The names of the schemes the classification uses on its dates in the range.
     */
    public Set<String> findAllClassificationSchemeNamesDynamic(String classificationName, LocalDate startDate, LocalDate endDate)
            throws SQLException {
        return Sets.newTreeSet(queryForColumn("SELECT s.name FROM classification_occurrence o "
                + "JOIN classification c ON c.classification_id = o.classification_id "
                + "JOIN classification_scheme s ON s.classification_scheme_id = o.classification_scheme_id "
                + "WHERE c.name = ? AND o.classification_date " + IN_RANGE, String.class, classificationName, startDate, endDate));
    }

    /**
     * Inserts the classification, or updates the one with the same name with its access model, and
     * sets the DTO's id.
     */
    public void saveOrUpdate(ClassificationDTO dto) throws SQLException {
        dto.setClassificationId(queryForValue("INSERT INTO classification (name, description, classification_type_name, authorization_id, "
                + "last_modified_by_user) VALUES (?, ?, ?, save_entity_authorization((SELECT authorization_id FROM classification "
                + "WHERE name = ?), ?, ?, ?), ?) ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description, "
                + "classification_type_name = EXCLUDED.classification_type_name, authorization_id = EXCLUDED.authorization_id, "
                + "last_modified_by_user = EXCLUDED.last_modified_by_user, last_modified_date = now(), "
                + "generation = nextval('classification_generation_seq') RETURNING classification_id", Integer.class, dto.getName(),
                dto.getDescription(), dto.getClassificationTypeName(), dto.getName(), dto.getOwnerUsername(), dto.getGroupName(),
                dto.getPermissionTypeName(), dto.getLastModifiedByUser()));
    }

    /**
     * Deletes the classification row and its access model; its occurrences, constituents, tags
     * and definition rows must be gone.
     */
    public int delete(Integer classificationId) throws SQLException {
        return update("WITH d AS (DELETE FROM classification WHERE classification_id = ? RETURNING authorization_id) "
                + "DELETE FROM entity_authorization WHERE authorization_id IN (SELECT authorization_id FROM d)", classificationId);
    }

    /**
     * The constituents of the occurrence's classification on the occurrence's date.
     */
    public List<ClassificationConstituentsDTO> findConstituents(ClassificationWithOccurrenceDTO dto) throws SQLException {
        return queryForBeans("SELECT k.classification_id, k.dt AS date, k.node_name, k.attribute_name FROM classification_constituents k "
                + "JOIN classification c ON c.classification_id = k.classification_id WHERE c.name = ? AND k.dt = ? "
                + "ORDER BY k.node_name, k.attribute_name", ClassificationConstituentsDTO.class, dto.getName(), dto.getDate());
    }

    /**
     * The attributes of the classification's constituents on its dates in the range.
     */
    public List<String> findConstituentNames(String classificationName, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForColumn("SELECT DISTINCT k.attribute_name FROM classification_constituents k "
                + "JOIN classification c ON c.classification_id = k.classification_id WHERE c.name = ? AND k.dt " + IN_RANGE
                + "ORDER BY k.attribute_name", String.class, classificationName, startDate, endDate);
    }

    /**
     * Saves the constituents, replacing those already stored for each classification and date
     * among them.
     */
    public void saveConstituents(List<ClassificationConstituentsDTO> dtos) throws SQLException {
        List<Object[]> replaced = Lists.newArrayList();
        List<Object[]> rows = Lists.newArrayList();
        Set<List<Object>> seen = Sets.newHashSet();
        for (ClassificationConstituentsDTO dto : dtos) {
            if (seen.add(Lists.newArrayList(dto.getClassificationId(), dto.getDate()))) {
                replaced.add(new Object[] { dto.getClassificationId(), dto.getDate() });
            }
            rows.add(new Object[] { dto.getClassificationId(), dto.getDate(), dto.getNodeName(), dto.getAttributeName() });
        }
        batchUpdate("DELETE FROM classification_constituents WHERE classification_id = ? AND dt = ?", replaced);
        batchUpdate("INSERT INTO classification_constituents (classification_id, dt, node_name, attribute_name) VALUES (?, ?, ?, ?) "
                + "ON CONFLICT DO NOTHING", rows);
    }

    /**
     * Deletes the classification's constituents on the date, or on every date when it is null.
     */
    public int deleteConstituents(Integer classificationId, LocalDate date) throws SQLException {
        return update("DELETE FROM classification_constituents WHERE classification_id = ? AND (CAST(? AS date) IS NULL OR dt = ?)",
                classificationId, date, date);
    }

    @Override
    public IGeneration findGeneration(String name) throws SQLException {
        Long generation = queryForValue("SELECT generation FROM classification WHERE name = ?", Long.class, name);
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(String name, String username) throws SQLException {
        update("UPDATE classification SET generation = nextval('classification_generation_seq'), last_modified_by_user = ?, "
                + "last_modified_date = now() WHERE name = ?", username, name);
    }
}
