package com.teltavo.dataaccess.util;

import com.teltavo.db.commons.mybatis.SqlMapClient;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.tuple.Pair;

public final class ConnectionUtil {

    private ConnectionUtil() {
    }

    /**
     * The connection to run plain JDBC on, and whether the caller must close it: inside a
     * transaction the transaction's own connection (false), otherwise a new auto-commit one (true).
     */
    public static Pair<Connection, Boolean> getConnectionPair(SqlMapClient client) throws SQLException {
        if (client.isInTransaction()) {
            return Pair.of(client.getCurrentConnection(), Boolean.FALSE);
        }
        return Pair.of(client.getNewConnection(), Boolean.TRUE);
    }
}
