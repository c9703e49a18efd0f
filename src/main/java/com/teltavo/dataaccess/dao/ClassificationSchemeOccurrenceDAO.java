/*
 * Stores the dated occurrences of classification schemes. Reads look a scheme up by name through a
 * join with classification_scheme. Writes and the GenerationDAO methods address a row directly by
 * scheme id and date. The two read queries share one filter fragment on name and a date window.
 * Re-saving an existing occurrence or calling increaseGeneration gives that row a new value from
 * classification_generation_seq, and findGeneration reports that value. Pair keys carry the date
 * on the left and the scheme id on the right.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.ClassificationSchemeOccurrenceDTO;
import com.teltavo.dataaccess.key.ClassificationSchemeOccurrenceKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * The dates of the classification schemes, each with its own generation. A null bound leaves that
 * side of a date range open.
 */
public class ClassificationSchemeOccurrenceDAO extends AbstractJdbcDAO implements GenerationDAO<Pair<LocalDate, Integer>, Integer> {

    /**
     * Binds three parameters in order: scheme name, lower date, upper date. The CAST gives a null
     * parameter a date type, and COALESCE turns a null bound into minus or plus infinity, so that
     * side is open. BETWEEN is inclusive, so 2020-01-01 to 2020-01-31 keeps both end days. The
     * trailing space lets callers append ORDER BY.
     */
    private static final String OF_SCHEME = "FROM classification_scheme_occurrence o JOIN classification_scheme s "
            + "ON s.classification_scheme_id = o.classification_scheme_id WHERE s.name = ? AND o.classification_scheme_date "
            + "BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') ";

    public List<LocalDate> findDatesPresent(String name, LocalDate startDate, LocalDate endDate) throws SQLException {
        // ORDER BY 1 sorts on the only selected column, so the dates come back ascending.
        return queryForColumn("SELECT o.classification_scheme_date " + OF_SCHEME + "ORDER BY 1", LocalDate.class, name, startDate, endDate);
    }

    /**
     * The first and last dates of the scheme in the range, under the keys "mindate" and "maxdate";
     * empty when it has none.
     */
    public Map<String, LocalDate> getDateRange(String name, LocalDate minDate, LocalDate maxDate) throws SQLException {
        // MIN and MAX without GROUP BY always yield exactly one row, whose two columns are both
        // null when nothing matches; DateRanges::read maps that row.
        return queryForObject("SELECT MIN(o.classification_scheme_date), MAX(o.classification_scheme_date) " + OF_SCHEME, DateRanges::read,
                name, minDate, maxDate);
    }

    /**
     * Conflicts on the pair (scheme id, date). A new row gets the table's defaults for the
     * unlisted columns. On an existing row only the user, the modified time and the generation
     * change, so every re-save raises the generation.
     */
    public void saveOrUpdate(ClassificationSchemeOccurrenceDTO dto) throws SQLException {
        update("INSERT INTO classification_scheme_occurrence (classification_scheme_id, classification_scheme_date, last_modified_by_user) "
                + "VALUES (?, ?, ?) ON CONFLICT (classification_scheme_id, classification_scheme_date) DO UPDATE SET "
                + "last_modified_by_user = EXCLUDED.last_modified_by_user, last_modified_date = now(), "
                + "generation = nextval('classification_generation_seq')", dto.getClassificationSchemeId(), dto.getClassificationSchemeDate(),
                dto.getLastModifiedByUser());
    }

    /**
     * Returns the number of rows deleted, 0 when the scheme has no occurrence on that date.
     */
    public int delete(ClassificationSchemeOccurrenceKey key) throws SQLException {
        return update("DELETE FROM classification_scheme_occurrence WHERE classification_scheme_id = ? AND classification_scheme_date = ?",
                key.getClassificationSchemeId(), key.getClassificationSchemeDate());
    }

    /**
     * The generation of the scheme (by id) on the date, or null when it has no occurrence then.
     */
    @Override
    public IGeneration findGeneration(Pair<LocalDate, Integer> dateAndSchemeId) throws SQLException {
        // A Long wrapper lets a missing row come back as null. The scheme id (right) is bound
        // before the date (left) to match the placeholder order.
        Long generation = queryForValue("SELECT generation FROM classification_scheme_occurrence WHERE classification_scheme_id = ? "
                + "AND classification_scheme_date = ?", Long.class, dateAndSchemeId.getRight(), dateAndSchemeId.getLeft());
        return generation == null ? null : IGeneration.of(generation);
    }

    /**
     * Creates no row: when no occurrence matches, nothing changes. Each call draws a fresh
     * sequence value, so two calls give two different generations.
     */
    @Override
    public void increaseGeneration(Pair<LocalDate, Integer> dateAndSchemeId, Integer userId) throws SQLException {
        update("UPDATE classification_scheme_occurrence SET generation = nextval('classification_generation_seq'), "
                + "last_modified_by_user = ?, last_modified_date = now() WHERE classification_scheme_id = ? AND classification_scheme_date = ?",
                userId, dateAndSchemeId.getRight(), dateAndSchemeId.getLeft());
    }
}
