package com.teltavo.datacontroller.internal.cache;

/**
 * The database a cache belongs to, so caches of different databases keep apart on disk.
 */
public final class CacheDatabaseParameters {
    private final String serverName;
    private final int portNumber;
    private final String dbName;

    public CacheDatabaseParameters(String serverName, int portNumber, String dbName) {
        this.serverName = serverName;
        this.portNumber = portNumber;
        this.dbName = dbName;
    }

    public String getServerName() {
        return serverName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getDbName() {
        return dbName;
    }
}
