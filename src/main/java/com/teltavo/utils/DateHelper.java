package com.teltavo.utils;

public final class DateHelper {
    /**
     * The pattern dates are written in wherever they are kept as text; LocalDate.parse reads it
     * back.
     */
    public static final String TELTAVO_LOCALDATE_FORMAT = "yyyy-MM-dd";

    private DateHelper() {
    }
}
