/*
 * Each method runs one statement on bucket_details, where a bucket is keyed by its classification
 * name and position. Reads return a classification's buckets in position order, saving a bucket
 * inserts or replaces it, and deletes remove one bucket or all of a classification.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.BucketDetailsDTO;
import com.teltavo.dataaccess.key.BucketDetailsKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * The buckets of bucketized classifications, by position.
 */
public class BucketDetailsDAO extends AbstractJdbcDAO {

    public List<BucketDetailsDTO> findByClassificationName(String classificationName) throws SQLException {
        // Ordering by position gives the buckets in the order they are placed, with each cut-off
        // value next to its name.
        return queryForBeans("SELECT classification_name, bucket_position_id, bucket_name, cut_off_value FROM bucket_details "
                + "WHERE classification_name = ? ORDER BY bucket_position_id", BucketDetailsDTO.class, classificationName);
    }

    public void saveOrUpdate(BucketDetailsDTO dto) throws SQLException {
        // Saving a position that already exists, say position 2 of a classification, replaces that
        // bucket's name and cut-off value instead of failing.
        update("INSERT INTO bucket_details (classification_name, bucket_position_id, bucket_name, cut_off_value) VALUES (?, ?, ?, ?) "
                + "ON CONFLICT (classification_name, bucket_position_id) DO UPDATE SET bucket_name = EXCLUDED.bucket_name, "
                + "cut_off_value = EXCLUDED.cut_off_value", dto.getClassificationName(), dto.getBucketPositionId(), dto.getBucketName(),
                dto.getCutOffValue());
    }

    public int delete(BucketDetailsKey key) throws SQLException {
        // Returns 0 when the classification has no bucket at that position.
        return update("DELETE FROM bucket_details WHERE classification_name = ? AND bucket_position_id = ?", key.getClassificationName(),
                key.getBucketPositionId());
    }

    public int deleteByClassificationName(String classificationName) throws SQLException {
        // Returns how many buckets were removed, 0 when the classification had none.
        return update("DELETE FROM bucket_details WHERE classification_name = ?", classificationName);
    }
}
