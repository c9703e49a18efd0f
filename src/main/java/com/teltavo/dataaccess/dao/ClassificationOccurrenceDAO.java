package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.ClassificationOccurrenceDTO;
import com.teltavo.dataaccess.key.ClassificationOccurrenceKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * The dates of the simple classifications, each with the scheme occurrence it uses and its own
 * generation. A null bound leaves that side of a date range open.
 */
public class ClassificationOccurrenceDAO extends AbstractJdbcDAO implements GenerationDAO<Pair<LocalDate, Integer>, Integer> {

    private static final String FROM = "FROM classification_occurrence o JOIN classification c ON c.classification_id = o.classification_id "
            + "WHERE (CAST(? AS varchar) IS NULL OR c.name = ?) AND o.classification_date "
            + "BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') ";

    /**
     * The dates of the named classification, or of every classification when the name is null.
     */
    public List<LocalDate> findDatesPresent(String name, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForColumn("SELECT DISTINCT o.classification_date " + FROM + "ORDER BY 1", LocalDate.class, name, name, startDate,
                endDate);
    }

    /**
     * The first and last dates of the classification in the range, under the keys "mindate" and
     * "maxdate"; empty when it has none.
     */
    public Map<String, LocalDate> getDateRange(String name, LocalDate minDate, LocalDate maxDate) throws SQLException {
        return queryForObject("SELECT MIN(o.classification_date), MAX(o.classification_date) " + FROM, DateRanges::read, name, name,
                minDate, maxDate);
    }

    /**
     * Saves the occurrence with the scheme named in the DTO, replacing the one on the same date.
     */
    public void saveOrUpdate(ClassificationOccurrenceDTO dto) throws SQLException {
        update("INSERT INTO classification_occurrence (classification_id, classification_date, classification_scheme_id, "
                + "classification_scheme_date, last_modified_by_user) VALUES (?, ?, (SELECT classification_scheme_id FROM "
                + "classification_scheme WHERE name = ?), ?, ?) ON CONFLICT (classification_id, classification_date) DO UPDATE SET "
                + "classification_scheme_id = EXCLUDED.classification_scheme_id, classification_scheme_date = EXCLUDED.classification_scheme_date, "
                + "last_modified_by_user = EXCLUDED.last_modified_by_user, last_modified_date = now(), "
                + "generation = nextval('classification_generation_seq')", dto.getClassificationId(), dto.getClassificationDate(),
                dto.getClassificationSchemeName(), dto.getClassificationSchemeDate(), dto.getLastModifiedByUser());
    }

    public int delete(ClassificationOccurrenceKey key) throws SQLException {
        return update("DELETE FROM classification_occurrence WHERE classification_id = ? AND classification_date = ?",
                key.getClassificationId(), key.getClassificationDate());
    }

    /**
     * The generation of the classification (by id) on the date, or null when it has no occurrence
     * then.
     */
    @Override
    public IGeneration findGeneration(Pair<LocalDate, Integer> dateAndClassificationId) throws SQLException {
        Long generation = queryForValue("SELECT generation FROM classification_occurrence WHERE classification_id = ? "
                + "AND classification_date = ?", Long.class, dateAndClassificationId.getRight(), dateAndClassificationId.getLeft());
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(Pair<LocalDate, Integer> dateAndClassificationId, Integer userId) throws SQLException {
        update("UPDATE classification_occurrence SET generation = nextval('classification_generation_seq'), last_modified_by_user = ?, "
                + "last_modified_date = now() WHERE classification_id = ? AND classification_date = ?", userId,
                dateAndClassificationId.getRight(), dateAndClassificationId.getLeft());
    }
}
