package com.teltavo.db.commons.type;

import java.util.Locale;

/**
 * The database products the library tells apart.
 */
public enum DataBaseType {
    POSTGRES("postgres"),
    ORACLE("oracle"),
    SQLSERVER("sqlserver", "sql server"),
    MYSQL("mysql", "mariadb"),
    H2("h2");

    private final String[] markers;

    DataBaseType(String... markers) {
        this.markers = markers;
    }

    /**
     * The type named by a JDBC driver class name (org.postgresql.Driver), a JDBC URL or a
     * database product name (PostgreSQL, Microsoft SQL Server); null when none is recognised.
     */
    public static DataBaseType fromProductName(String productName) {
        if (productName == null) {
            return null;
        }
        String name = productName.toLowerCase(Locale.ROOT);
        if (name.startsWith("jdbc:h2:")) {
            return H2;
        }
        for (DataBaseType type : values()) {
            for (String marker : type.markers) {
                if (name.contains(marker)) {
                    return type;
                }
            }
        }
        return null;
    }
}
