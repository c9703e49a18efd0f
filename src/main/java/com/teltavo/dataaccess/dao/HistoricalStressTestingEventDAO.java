/*
 * Stores historical stress testing events keyed by event name, each read with the owner, group and
 * permission of its access model from entity_authorization_view. The lookups share one SELECT.
 * saveOrUpdate links the access model through the database function save_entity_authorization, and
 * delete removes the event and its access model in a single statement.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.HistoricalStressTestingEventDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

/**
 * Historical stress testing events with their access models.
 */
public class HistoricalStressTestingEventDAO extends AbstractJdbcDAO {

    /**
     * event_name is read twice, the second time under the label name, so one column fills both
     * result fields. The left join keeps events whose authorization_id matches no view row, with
     * null owner, group and permission.
     */
    private static final String SELECT = "SELECT e.event_name, e.event_name AS name, e.start_date, e.end_date, e.predefined, "
            + "a.owner_username, a.group_name, a.permission_type_name FROM historical_stress_testing_event e "
            + "LEFT JOIN entity_authorization_view a ON a.authorization_id = e.authorization_id ";

    public List<HistoricalStressTestingEventDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY e.event_name", HistoricalStressTestingEventDTO.class);
    }

    public HistoricalStressTestingEventDTO findByEventName(String eventName) throws SQLException {
        return queryForBean(SELECT + "WHERE e.event_name = ?", HistoricalStressTestingEventDTO.class, eventName);
    }

    public boolean exists(String eventName) throws SQLException {
        // EXISTS always yields exactly one row, true or false, so an unknown event name still
        // produces a value.
        return queryForValue("SELECT EXISTS (SELECT 1 FROM historical_stress_testing_event WHERE event_name = ?)", Boolean.class, eventName);
    }

    public void saveOrUpdate(HistoricalStressTestingEventDTO dto) throws SQLException {
        // The subquery fetches the event's current authorization_id, which is null for a new
        // event. save_entity_authorization receives that id with the owner, group and permission,
        // and its result is stored as authorization_id; this is why the event name is bound twice.
        // A null predefined flag is written as false.
        update("INSERT INTO historical_stress_testing_event (event_name, start_date, end_date, predefined, authorization_id) "
                + "VALUES (?, ?, ?, ?, save_entity_authorization((SELECT authorization_id FROM historical_stress_testing_event "
                + "WHERE event_name = ?), ?, ?, ?)) ON CONFLICT (event_name) DO UPDATE SET start_date = EXCLUDED.start_date, "
                + "end_date = EXCLUDED.end_date, predefined = EXCLUDED.predefined, authorization_id = EXCLUDED.authorization_id",
                dto.getEventName(), dto.getStartDate(), dto.getEndDate(), dto.getPredefined() != null && dto.getPredefined(),
                dto.getEventName(), dto.getOwnerUsername(), dto.getGroupName(), dto.getPermissionTypeName());
    }

    /**
     * Deletes the event together with its access model.
     */
    public int delete(String eventName) throws SQLException {
        // The data-modifying CTE deletes the event and returns its authorization_id, and the outer
        // DELETE removes the matching entity_authorization row, so both go in one statement.
        return update("WITH d AS (DELETE FROM historical_stress_testing_event WHERE event_name = ? RETURNING authorization_id) "
                + "DELETE FROM entity_authorization WHERE authorization_id IN (SELECT authorization_id FROM d)", eventName);
    }
}
