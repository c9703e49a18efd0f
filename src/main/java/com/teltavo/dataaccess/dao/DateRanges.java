package com.teltavo.dataaccess.dao;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The date ranges that the DAOs return as maps keyed "mindate" and "maxdate".
 */
final class DateRanges {

    private DateRanges() {
    }

    /**
     * Maps a row of min(date), max(date); empty when there was no date.
     */
    static Map<String, LocalDate> read(ResultSet rs) throws SQLException {
        Map<String, LocalDate> range = Maps.newHashMap();
        if (rs.getDate(1) != null) {
            range.put("mindate", LocalDate.fromDateFields(rs.getDate(1)));
            range.put("maxdate", LocalDate.fromDateFields(rs.getDate(2)));
        }
        return range;
    }
}
