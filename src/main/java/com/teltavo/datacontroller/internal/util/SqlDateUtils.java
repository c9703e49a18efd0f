/*
 * Converts a Joda LocalDate into a java.sql.Date at that day's midnight in the default time zone.
 */
package com.teltavo.datacontroller.internal.util;

import java.sql.Date;

import org.joda.time.LocalDate;

public final class SqlDateUtils {
    private SqlDateUtils() {
    }

    public static Date getJavaSqlDate(LocalDate effDate) {
        long effDateTime = effDate.toDate().getTime();

        return new Date(effDateTime);
    }
}
