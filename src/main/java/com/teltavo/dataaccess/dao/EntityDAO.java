/*
 * Looks up and upserts rows of the entity table by entity name, using the JDBC helpers of its base
 * class.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.EntityDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class EntityDAO extends AbstractJdbcDAO {

    /**
     * Those of the names that are stored.
     */
    public List<String> exist(Set<String> names) throws SQLException {
        // Binds the whole set as one varchar array to ANY, so one query checks every name; names
        // not stored are absent from the result, in no set order.
        return queryForColumn("SELECT entity_name FROM entity WHERE entity_name = ANY(?)", String.class, array("varchar", names));
    }

    public void saveOrUpdate(EntityDTO entity) throws SQLException {
        // On a name already stored, only the description is replaced by the incoming one.
        update("INSERT INTO entity (entity_name, description) VALUES (?, ?) "
                + "ON CONFLICT (entity_name) DO UPDATE SET description = EXCLUDED.description", entity.getEntityName(), entity.getDescription());
    }
}
