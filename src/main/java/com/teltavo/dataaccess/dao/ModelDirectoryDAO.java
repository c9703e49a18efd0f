/*
 * Reads and writes factor risk model definitions in model_directory, each joined to its access
 * model in entity_authorization_view. Each model carries a generation number drawn from
 * model_generation_seq, which advances when saveOrUpdate updates an existing model or when
 * increaseGeneration runs; findGeneration reads it back. Lookups build on the shared SELECT or the
 * narrower SELECT_AUTHORIZATION. The date-range queries append ACTIVE, which checks
 * model_occurrence for a date inside the range. findByKey and the generation methods serve
 * AuthorizationDAO and GenerationDAO, with the model name as the key.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;
import com.teltavo.dataaccess.dto.ModelDirectoryDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The factor risk models, with their access models. A model is active in a date range when it has
 * an occurrence in it; a null bound leaves that side of the range open.
 */
public class ModelDirectoryDAO extends AbstractJdbcDAO implements AuthorizationDAO<String>, GenerationDAO<String, String> {

    /**
     * Inner join: a model with no matching entity_authorization_view row is not returned by any
     * lookup built on this.
     */
    private static final String SELECT = "SELECT m.model_id, m.name, m.description, m.encryption_type_name, m.model_type, "
            + "m.column_display_name, a.owner_username, a.group_name, a.permission_type_name, m.last_modified_by_user "
            + "FROM model_directory m JOIN entity_authorization_view a ON a.authorization_id = m.authorization_id ";
    /**
     * Only the name and access fields, for listings that need no other model details.
     */
    private static final String SELECT_AUTHORIZATION = "SELECT m.name, a.owner_username, a.group_name, a.permission_type_name "
            + "FROM model_directory m JOIN entity_authorization_view a ON a.authorization_id = m.authorization_id ";
    /**
     * Binds start then end. COALESCE turns a null bound into -infinity or infinity, so a null
     * start with a set end matches every occurrence up to and including the end, because BETWEEN
     * includes both ends. The casts give a bound null parameter a type.
     */
    private static final String ACTIVE = "EXISTS (SELECT 1 FROM model_occurrence o WHERE o.model_id = m.model_id "
            + "AND o.dt BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity')) ";

    public List<ModelDirectoryDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY m.name", ModelDirectoryDTO.class);
    }

    public ModelDirectoryDTO findByName(String name) throws SQLException {
        return queryForBean(SELECT + "WHERE m.name = ?", ModelDirectoryDTO.class, name);
    }

    @Override
    public ModelDirectoryDTO findByKey(String name) throws SQLException {
        // The lookup by key is the lookup by name.
        return findByName(name);
    }

    public ModelDirectoryDTO findById(Integer modelId) throws SQLException {
        return queryForBean(SELECT + "WHERE m.model_id = ?", ModelDirectoryDTO.class, modelId);
    }

    public Integer findIdByName(String name) throws SQLException {
        return queryForValue("SELECT model_id FROM model_directory WHERE name = ?", Integer.class, name);
    }

    public boolean nameExists(String name) throws SQLException {
        // True when the query yields a value, which SELECT 1 does only for a row with that name.
        return queryForValue("SELECT 1 FROM model_directory WHERE name = ?", Integer.class, name) != null;
    }

    public List<ModelDirectoryDTO> findAllByModelNameList(List<String> names) throws SQLException {
        // ANY over a varchar array matches every listed name in one query. Names without a model
        // are simply absent from the result.
        return queryForBeans(SELECT + "WHERE m.name = ANY(?) ORDER BY m.name", ModelDirectoryDTO.class, array("varchar", names));
    }

    /**
     * The models whose specific risk attribute is the named one.
     */
    public List<ModelDirectoryDTO> findAllByColumnDisplayName(String columnDisplayName) throws SQLException {
        return queryForBeans(SELECT + "WHERE m.column_display_name = ? ORDER BY m.name", ModelDirectoryDTO.class, columnDisplayName);
    }

    /**
     * The named model (every model when the name is null) if it is active in the range.
     */
    public List<ModelDirectoryDTO> findAllDynamic(String name, LocalDate startDate, LocalDate endDate) throws SQLException {
        // The name is bound twice: the first copy lets a null name switch the filter off, and the
        // second is compared. The parameters follow the placeholders in order: name, name, then
        // start and end for ACTIVE.
        return queryForBeans(SELECT + "WHERE (CAST(? AS varchar) IS NULL OR m.name = ?) AND " + ACTIVE + "ORDER BY m.name",
                ModelDirectoryDTO.class, name, name, startDate, endDate);
    }

    public List<BaseAuthorizationDTO> findAllNamesDynamic(LocalDate startDate, LocalDate endDate) throws SQLException {
        // Only the two date placeholders of ACTIVE are bound.
        return queryForBeans(SELECT_AUTHORIZATION + "WHERE " + ACTIVE + "ORDER BY m.name", BaseAuthorizationDTO.class, startDate, endDate);
    }

    /**
     * The models with the tag (any when null) and the owner (any when null).
     */
    public List<BaseAuthorizationDTO> findAllBaseAuthorizationsByTagAndOwner(String tagName, String ownerUsername) throws SQLException {
        // Each filter binds its value twice, once for the null test and once for the match. The
        // tag test uses EXISTS, so a model with several tags still appears once.
        return queryForBeans(SELECT_AUTHORIZATION
                + "WHERE (CAST(? AS varchar) IS NULL OR EXISTS (SELECT 1 FROM model_tag t WHERE t.model_name = m.name AND t.tag_name = ?)) "
                + "AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?) ORDER BY m.name",
                BaseAuthorizationDTO.class, tagName, tagName, ownerUsername, ownerUsername);
    }

    /**
     * Inserts the model, or updates the one with the same name with its access model, and returns
     * the DTO with its id.
     */
    public ModelDirectoryDTO saveOrUpdate(ModelDirectoryDTO dto) throws SQLException {
        // The authorization subquery runs before the conflict is resolved, so an existing model
        // passes its current authorization_id to save_entity_authorization and a new model passes
        // null. Only the conflict branch stamps last_modified_date and draws a new generation.
        // RETURNING gives model_id on both the insert and the update path.
        Integer modelId = queryForValue("INSERT INTO model_directory (name, description, encryption_type_name, model_type, "
                + "column_display_name, authorization_id, last_modified_by_user) VALUES (?, ?, ?, ?, ?, "
                + "save_entity_authorization((SELECT authorization_id FROM model_directory WHERE name = ?), ?, ?, ?), ?) "
                + "ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description, encryption_type_name = EXCLUDED.encryption_type_name, "
                + "model_type = EXCLUDED.model_type, column_display_name = EXCLUDED.column_display_name, "
                + "authorization_id = EXCLUDED.authorization_id, last_modified_by_user = EXCLUDED.last_modified_by_user, "
                + "last_modified_date = now(), generation = nextval('model_generation_seq') RETURNING model_id",
                Integer.class, dto.getName(), dto.getDescription(), dto.getEncryptionTypeName(), dto.getModelType(),
                dto.getColumnDisplayName(), dto.getName(), dto.getOwnerUsername(), dto.getGroupName(), dto.getPermissionTypeName(),
                dto.getLastModifiedByUser());
        // The caller's DTO is changed in place and returned with its id.
        dto.setModelId(modelId);
        return dto;
    }

    /**
     * Deletes the model row and its access model.
     */
    public int deleteByModelName(String name) throws SQLException {
        // The CTE deletes the model row and passes its authorization_id to the outer DELETE, so
        // the access model is removed in the same statement.
        return update("WITH d AS (DELETE FROM model_directory WHERE name = ? RETURNING authorization_id) "
                + "DELETE FROM entity_authorization WHERE authorization_id IN (SELECT authorization_id FROM d)", name);
    }

    @Override
    public IGeneration findGeneration(String name) throws SQLException {
        Long generation = queryForValue("SELECT generation FROM model_directory WHERE name = ?", Long.class, name);
        // When the query yields no generation, the method returns null instead of wrapping a
        // value.
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(String name, String username) throws SQLException {
        // Draws a fresh sequence value instead of adding one. ModelOccurrenceDAO draws from the
        // same model_generation_seq, so each new generation is distinct from every earlier one.
        // The user and time of the change are recorded as well.
        update("UPDATE model_directory SET generation = nextval('model_generation_seq'), last_modified_by_user = ?, "
                + "last_modified_date = now() WHERE name = ?", username, name);
    }
}
