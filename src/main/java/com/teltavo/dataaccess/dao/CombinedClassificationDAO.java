/*
 * Defines each combined classification as numbered source positions. Each position names a source
 * classification and one of its levels, keyed by classification name and position id. Reads return
 * positions in ascending order. saveOrUpdate replaces the source at a position in place.
 * deleteByClassificationName drops every position of a classification, so a full redefinition is a
 * delete followed by fresh saves.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.CombinedClassificationDTO;
import com.teltavo.dataaccess.key.CombinedClassificationKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * The source classifications and levels of combined classifications, by position.
 */
public class CombinedClassificationDAO extends AbstractJdbcDAO {

    /**
     * The trailing space lets callers append WHERE or ORDER BY.
     */
    private static final String SELECT = "SELECT classification_name, position_id, source_classification_name, "
            + "source_classification_level_name FROM combined_classification ";

    /**
     * One row per source position of every combined classification.
     */
    public List<CombinedClassificationDTO> findAll() throws SQLException {
        // Ordering by name and then position keeps each combined classification's sources together
        // and in position order.
        return queryForBeans(SELECT + "ORDER BY classification_name, position_id", CombinedClassificationDTO.class);
    }

    public List<CombinedClassificationDTO> findByClassificationName(String classificationName) throws SQLException {
        // Empty when the classification has no source positions.
        return queryForBeans(SELECT + "WHERE classification_name = ? ORDER BY position_id", CombinedClassificationDTO.class,
                classificationName);
    }

    public void saveOrUpdate(CombinedClassificationDTO dto) throws SQLException {
        // Conflicts on (classification name, position id). An existing position keeps its key and
        // takes the new source classification and level.
        update("INSERT INTO combined_classification (classification_name, position_id, source_classification_name, "
                + "source_classification_level_name) VALUES (?, ?, ?, ?) ON CONFLICT (classification_name, position_id) DO UPDATE SET "
                + "source_classification_name = EXCLUDED.source_classification_name, "
                + "source_classification_level_name = EXCLUDED.source_classification_level_name", dto.getClassificationName(),
                dto.getPositionId(), dto.getSourceClassificationName(), dto.getSourceClassificationLevelName());
    }

    public int delete(CombinedClassificationKey key) throws SQLException {
        // Returns the number of rows removed, 0 or 1 for one position.
        return update("DELETE FROM combined_classification WHERE classification_name = ? AND position_id = ?", key.getClassificationName(),
                key.getPositionId());
    }

    public int deleteByClassificationName(String classificationName) throws SQLException {
        // Returns how many positions were removed, 0 when there were none.
        return update("DELETE FROM combined_classification WHERE classification_name = ?", classificationName);
    }
}
