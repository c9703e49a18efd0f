/*
 * Reads and writes the factor table, whose rows each belong to a model found by name in
 * model_directory. The shared SELECT joins that table so every DTO carries its model name, and the
 * shared INSERT looks up the model id by name in a subquery and stores the name upper-cased in
 * name_key as well. The batch insert and the single upsert both build on that INSERT.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.FactorDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

/**
 * The factors of the factor risk models. A factor is named after its covariance column
 * ("US1.Value.cov") and refers to the attribute that holds its exposures.
 */
public class FactorDAO extends AbstractJdbcDAO {

    private static final String SELECT = "SELECT f.factor_id, m.name AS model_name, f.name, f.description, f.column_display_name "
            + "FROM factor f JOIN model_directory m ON m.model_id = f.model_id ";
    /**
     * The factor name is bound twice, as is and for UPPER; an unknown model name makes the
     * subquery give a null model_id.
     */
    private static final String INSERT = "INSERT INTO factor (model_id, name, name_key, description, column_display_name) "
            + "VALUES ((SELECT model_id FROM model_directory WHERE name = ?), ?, UPPER(?), ?, ?)";

    public List<FactorDTO> findAllByModelName(String modelName) throws SQLException {
        return queryForBeans(SELECT + "WHERE m.name = ? ORDER BY f.factor_id", FactorDTO.class, modelName);
    }

    public FactorDTO findByModelNameAndName(String modelName, String name) throws SQLException {
        return queryForBean(SELECT + "WHERE m.name = ? AND f.name = ?", FactorDTO.class, modelName, name);
    }

    /**
     * The factors, of any model, whose exposures are in the named attribute.
     */
    public List<FactorDTO> findByColumnDisplayName(String columnDisplayName) throws SQLException {
        return queryForBeans(SELECT + "WHERE f.column_display_name = ? ORDER BY m.name, f.name", FactorDTO.class, columnDisplayName);
    }

    public List<String> findAllNames() throws SQLException {
        // DISTINCT over all models, so a name used by several models appears once.
        return queryForColumn("SELECT DISTINCT name FROM factor ORDER BY name", String.class);
    }

    /**
     * No conflict clause here; since the upsert targets (model_id, name), that pair is unique, and
     * a factor already stored makes the batch raise an error.
     */
    public void insertBatch(List<FactorDTO> dtos) throws SQLException {
        List<Object[]> rows = Lists.newArrayList();
        for (FactorDTO dto : dtos) {
            rows.add(new Object[] { dto.getModelName(), dto.getName(), dto.getName(), dto.getDescription(), dto.getColumnDisplayName() });
        }
        batchUpdate(INSERT, rows);
    }

    /**
     * Inserts the factor, or updates the model's factor of the same name.
     */
    public void saveOrUpdate(FactorDTO dto) throws SQLException {
        // On a clash only description and column_display_name change; name_key stays, and it still
        // matches because the name is the same.
        update(INSERT + " ON CONFLICT (model_id, name) DO UPDATE SET description = EXCLUDED.description, "
                + "column_display_name = EXCLUDED.column_display_name", dto.getModelName(), dto.getName(), dto.getName(),
                dto.getDescription(), dto.getColumnDisplayName());
    }

    public int deleteByModelName(String modelName) throws SQLException {
        // An unknown model name makes the subquery null, so no row matches and 0 is returned.
        return update("DELETE FROM factor WHERE model_id = (SELECT model_id FROM model_directory WHERE name = ?)", modelName);
    }
}
