/*
 * Stores each classification's builder nodes in classification_builder, one row per level and node
 * name. saveOrUpdate only adds or overwrites single nodes and never removes nodes that are missing
 * from a new tree. Replacing a whole tree therefore takes deleteByClassificationName first, then
 * one save per node.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ClassificationBuilderDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * The node trees of classifications built with the classification builder, one row per node.
 */
public class ClassificationBuilderDAO extends AbstractJdbcDAO {

    /**
     * The nodes in saving order.
     */
    public List<ClassificationBuilderDTO> findByClassificationName(String classificationName) throws SQLException {
        return queryForBeans("SELECT classification_name, node_name, parent_node_name, level, column_display_name "
                + "FROM classification_builder WHERE classification_name = ? ORDER BY builder_id", ClassificationBuilderDTO.class,
                classificationName);
    }

    /**
     * The conflict key is classification, level and node name, so the same node name on another
     * level is a separate row; on a conflict only the parent and the column are replaced.
     */
    public void saveOrUpdate(ClassificationBuilderDTO dto) throws SQLException {
        update("INSERT INTO classification_builder (classification_name, level, node_name, parent_node_name, column_display_name) "
                + "VALUES (?, ?, ?, ?, ?) ON CONFLICT (classification_name, level, node_name) DO UPDATE SET "
                + "parent_node_name = EXCLUDED.parent_node_name, column_display_name = EXCLUDED.column_display_name",
                dto.getClassificationName(), dto.getLevel(), dto.getNodeName(), dto.getParentNodeName(), dto.getColumnDisplayName());
    }

    /**
     * Returns how many nodes were removed, which is 0 when the classification has none.
     */
    public int deleteByClassificationName(String classificationName) throws SQLException {
        return update("DELETE FROM classification_builder WHERE classification_name = ?", classificationName);
    }
}
