package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.cache.IGeneration;
import com.teltavo.dataaccess.dto.ModelOccurrenceDTO;
import com.teltavo.dataaccess.key.ModelOccurrenceKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * The dates on which factor risk models exist, each with its own generation. A null name means
 * every model, and a null bound leaves that side of a date range open.
 */
public class ModelOccurrenceDAO extends AbstractJdbcDAO implements GenerationDAO<Pair<LocalDate, Integer>, Integer> {

    private static final String FROM = "FROM model_occurrence o JOIN model_directory m ON m.model_id = o.model_id ";
    private static final String IN_RANGE = "o.dt BETWEEN COALESCE(CAST(? AS date), '-infinity') AND COALESCE(CAST(? AS date), 'infinity') ";
    private static final String NAMED = "(CAST(? AS varchar) IS NULL OR m.name = ?) ";

    public List<ModelOccurrenceDTO> findByDateDynamic(String name, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForBeans("SELECT o.model_id, o.dt AS date, o.has_exposures, o.has_returns, o.has_risk, o.base_currency_id, "
                + "o.last_modified_by_user " + FROM + "WHERE " + NAMED + "AND " + IN_RANGE + "ORDER BY o.dt, m.name",
                ModelOccurrenceDTO.class, name, name, startDate, endDate);
    }

    public List<LocalDate> findDatesPresent(String name, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForColumn("SELECT DISTINCT o.dt " + FROM + "WHERE " + NAMED + "AND " + IN_RANGE + "ORDER BY o.dt", LocalDate.class,
                name, name, startDate, endDate);
    }

    /**
     * The dates on which at least one of the named models exists.
     */
    public List<LocalDate> findDatesPresent(SortedSet<String> names, LocalDate startDate, LocalDate endDate) throws SQLException {
        return queryForColumn("SELECT DISTINCT o.dt " + FROM + "WHERE m.name = ANY(?) AND " + IN_RANGE + "ORDER BY o.dt", LocalDate.class,
                array("varchar", names), startDate, endDate);
    }

    /**
     * The first and last dates of the model in the range, under the keys "mindate" and "maxdate";
     * empty when it has none.
     */
    public Map<String, LocalDate> getDateRange(String name, LocalDate minDate, LocalDate maxDate) throws SQLException {
        return queryForObject("SELECT MIN(o.dt), MAX(o.dt) " + FROM + "WHERE m.name = ? AND " + IN_RANGE, DateRanges::read, name,
                minDate, maxDate);
    }

    public void saveOrUpdate(ModelOccurrenceDTO dto) throws SQLException {
        update("INSERT INTO model_occurrence (model_id, dt, has_exposures, has_returns, has_risk, base_currency_id, last_modified_by_user) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (model_id, dt) DO UPDATE SET has_exposures = EXCLUDED.has_exposures, "
                + "has_returns = EXCLUDED.has_returns, has_risk = EXCLUDED.has_risk, base_currency_id = EXCLUDED.base_currency_id, "
                + "last_modified_by_user = EXCLUDED.last_modified_by_user, last_modified_date = now(), "
                + "generation = nextval('model_generation_seq')",
                dto.getModelId(), dto.getDate(), dto.getHasExposures(), dto.getHasReturns(), dto.getHasRisk(), dto.getBaseCurrencyId(),
                dto.getLastModifiedByUser());
    }

    /**
     * Deletes the model's occurrence on the key's date, or all of them when the date is null.
     */
    public int delete(ModelOccurrenceKey key) throws SQLException {
        return update("DELETE FROM model_occurrence WHERE model_id = ? AND (CAST(? AS date) IS NULL OR dt = ?)", key.getModelId(),
                key.getDate(), key.getDate());
    }

    /**
     * Deletes the model's occurrences on and after the key's date.
     */
    public int deleteFromStartDate(ModelOccurrenceKey key) throws SQLException {
        return update("DELETE FROM model_occurrence WHERE model_id = ? AND dt >= ?", key.getModelId(), key.getDate());
    }

    /**
     * The generation of the model (by id) on the date, or null when it does not exist then.
     */
    @Override
    public IGeneration findGeneration(Pair<LocalDate, Integer> dateAndModelId) throws SQLException {
        Long generation = queryForValue("SELECT generation FROM model_occurrence WHERE model_id = ? AND dt = ?", Long.class,
                dateAndModelId.getRight(), dateAndModelId.getLeft());
        return generation == null ? null : IGeneration.of(generation);
    }

    @Override
    public void increaseGeneration(Pair<LocalDate, Integer> dateAndModelId, Integer userId) throws SQLException {
        update("UPDATE model_occurrence SET generation = nextval('model_generation_seq'), last_modified_by_user = ?, "
                + "last_modified_date = now() WHERE model_id = ? AND dt = ?", userId, dateAndModelId.getRight(), dateAndModelId.getLeft());
    }
}
