/*
 * Reads and writes rows of the bucketized_classification table, one per classification name,
 * through the JDBC helpers of the parent DAO. All three finders share one column list, so they
 * return DTOs with the same fields filled, and both list queries sort by classification name.
 * saveOrUpdate is an upsert, so callers need no existence check first, and delete reports how many
 * rows it removed.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.BucketizedClassificationDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * The definitions of bucketized classifications: the source attribute, the rule, and the exchange
 * rate and base currency of currency-valued sources.
 */
public class BucketizedClassificationDAO extends AbstractJdbcDAO {

    /**
     * The trailing space lets each finder append its WHERE or ORDER BY clause straight onto the
     * shared column list.
     */
    private static final String SELECT = "SELECT classification_name, source_column_display_name, bucketizer_rule_name, base_currency, "
            + "exchange_rate_column_display_name, name_prefix FROM bucketized_classification ";

    public List<BucketizedClassificationDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY classification_name", BucketizedClassificationDTO.class);
    }

    public BucketizedClassificationDTO findById(String classificationName) throws SQLException {
        return queryForBean(SELECT + "WHERE classification_name = ?", BucketizedClassificationDTO.class, classificationName);
    }

    public List<BucketizedClassificationDTO> findBySourceAttributeName(String sourceColumnDisplayName) throws SQLException {
        return queryForBeans(SELECT + "WHERE source_column_display_name = ? ORDER BY classification_name", BucketizedClassificationDTO.class,
                sourceColumnDisplayName);
    }

    /**
     * A PostgreSQL upsert: a new name inserts a row, while an existing name has its other five
     * columns overwritten with the given values, nulls included, so a partly filled DTO clears
     * stored fields.
     */
    public void saveOrUpdate(BucketizedClassificationDTO dto) throws SQLException {
        update("INSERT INTO bucketized_classification (classification_name, source_column_display_name, bucketizer_rule_name, base_currency, "
                + "exchange_rate_column_display_name, name_prefix) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (classification_name) DO UPDATE SET "
                + "source_column_display_name = EXCLUDED.source_column_display_name, bucketizer_rule_name = EXCLUDED.bucketizer_rule_name, "
                + "base_currency = EXCLUDED.base_currency, exchange_rate_column_display_name = EXCLUDED.exchange_rate_column_display_name, "
                + "name_prefix = EXCLUDED.name_prefix", dto.getClassificationName(), dto.getSourceColumnDisplayName(),
                dto.getBucketizerRuleName(), dto.getBaseCurrency(), dto.getExchangeRateColumnDisplayName(), dto.getNamePrefix());
    }

    /**
     * Returns the number of deleted rows: 1 when the name existed and 0 otherwise, since the
     * upsert's conflict target requires classification_name to be unique.
     */
    public int delete(String classificationName) throws SQLException {
        return update("DELETE FROM bucketized_classification WHERE classification_name = ?", classificationName);
    }
}
