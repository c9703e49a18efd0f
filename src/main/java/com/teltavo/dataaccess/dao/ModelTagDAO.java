package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ModelTagDTO;
import com.teltavo.dataaccess.key.ModelTagKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * The links between factor risk models and tags, read with the tag's description and the model's
 * description and type. Adding or removing a link raises the model's generation, since tags are
 * part of the cached model entity.
 */
public class ModelTagDAO extends AbstractJdbcDAO implements IEntityWithTagsSearchablesByNameDAO<ModelTagDTO, ModelTagKey> {

    private static final String SELECT = "SELECT mt.model_name, mt.tag_name, t.description AS tag_description, "
            + "m.description AS model_description, m.model_type FROM model_tag mt JOIN tag t ON t.name = mt.tag_name "
            + "JOIN model_directory m ON m.name = mt.model_name ";
    private static final String ACTIVE = "EXISTS (SELECT 1 FROM model_occurrence o WHERE o.model_id = m.model_id "
            + "AND o.dt BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity')) ";
    private static final String RAISE_GENERATION =
            "UPDATE model_directory SET generation = nextval('model_generation_seq') WHERE name = ?";

    @Override
    public List<ModelTagDTO> findAllTagsPresent(String modelName) throws SQLException {
        return queryForBeans(SELECT + "WHERE mt.model_name = ? ORDER BY mt.tag_name", ModelTagDTO.class, modelName);
    }

    @Override
    public List<ModelTagDTO> findAllTagsPresentByNameList(Set<String> modelNames) throws SQLException {
        return queryForBeans(SELECT + "WHERE mt.model_name = ANY(?) ORDER BY mt.model_name, mt.tag_name", ModelTagDTO.class,
                array("varchar", modelNames));
    }

    @Override
    public SortedSet<String> findAllNamesByTag(String tagName) throws SQLException {
        return Sets.newTreeSet(queryForColumn("SELECT model_name FROM model_tag WHERE tag_name = ?", String.class, tagName));
    }

    @Override
    public SortedSet<String> findNamesByTagAndOwner(String tagName, String ownerUsername) throws SQLException {
        return Sets.newTreeSet(queryForColumn("SELECT DISTINCT m.name FROM model_directory m "
                + "JOIN model_tag mt ON mt.model_name = m.name "
                + "JOIN entity_authorization_view a ON a.authorization_id = m.authorization_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR mt.tag_name = ?) AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?)",
                String.class, tagName, tagName, ownerUsername, ownerUsername));
    }

    /**
     * The names of the models with the tag that have an occurrence in the range (open on a null
     * side).
     */
    public SortedSet<String> findAllNamesActiveByTag(String tagName, LocalDate startDate, LocalDate endDate) throws SQLException {
        return Sets.newTreeSet(queryForColumn("SELECT mt.model_name FROM model_tag mt JOIN model_directory m ON m.name = mt.model_name "
                + "WHERE mt.tag_name = ? AND " + ACTIVE, String.class, tagName, startDate, endDate));
    }

    /**
     * One link per model with the tag that has an occurrence in the range.
     */
    public List<ModelTagDTO> findAllActiveByTag(String tagName, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForBeans(SELECT + "WHERE mt.tag_name = ? AND " + ACTIVE + "ORDER BY mt.model_name", ModelTagDTO.class, tagName,
                startDate, endDate);
    }

    public void saveOrUpdate(ModelTagDTO dto) throws SQLException {
        if (update("INSERT INTO model_tag (model_name, tag_name) VALUES (?, ?) ON CONFLICT DO NOTHING", dto.getModelName(),
                dto.getTagName()) > 0) {
            update(RAISE_GENERATION, dto.getModelName());
        }
    }

    /**
     * Deletes the link, or every link of the model when the key's tag name is null.
     */
    public int delete(ModelTagKey key) throws SQLException {
        int rows = update("DELETE FROM model_tag WHERE model_name = ? AND (CAST(? AS varchar) IS NULL OR tag_name = ?)",
                key.getModelName(), key.getTagName(), key.getTagName());
        if (rows > 0) {
            update(RAISE_GENERATION, key.getModelName());
        }
        return rows;
    }
}
