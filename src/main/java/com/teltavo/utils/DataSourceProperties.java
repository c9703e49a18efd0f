package com.teltavo.utils;

import java.util.Locale;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;

/**
 * Connection settings of one database: user, password, JDBC URL and driver class, with the host,
 * port and database name read from the URL.
 */
public class DataSourceProperties {
    public static final String USER_KEY = "dbUser";
    public static final String PASS_KEY = "dbPass";
    public static final String URL_KEY = "dbUrl";
    public static final String DRIVER_KEY = "dbDriver";

    private final String user;
    private final String pass;
    private final String url;
    private final String driver;
    private String hostName;
    private String port;
    private String dbName;

    public DataSourceProperties(String user, String pass, String url, String driver) {
        this.user = user;
        this.pass = pass;
        this.url = url;
        this.driver = driver;
        if (url != null) {
            parseUrl(url.trim());
        }
    }

    /**
     * Reads the keys dbUser, dbPass, dbUrl and dbDriver in any casing; missing keys stay null.
     */
    public static DataSourceProperties buildFromConfiguration(Configuration configuration) {
        Configuration lowerCase = ConfigurationUtils.convertConfigurationToLowerCaseKeys(configuration);
        return new DataSourceProperties(lowerCase.getString(USER_KEY.toLowerCase(Locale.ROOT)),
                lowerCase.getString(PASS_KEY.toLowerCase(Locale.ROOT)), lowerCase.getString(URL_KEY.toLowerCase(Locale.ROOT)),
                lowerCase.getString(DRIVER_KEY.toLowerCase(Locale.ROOT)));
    }

    /**
     * True when user, URL and driver are given and the password is not null (it may be empty).
     */
    public static boolean validateProps(DataSourceProperties dsp) {
        return dsp != null && StringUtils.isNotBlank(dsp.user) && dsp.pass != null && StringUtils.isNotBlank(dsp.url)
                && StringUtils.isNotBlank(dsp.driver);
    }

    /**
     * Understands jdbc:sub://host[:port][/db][?params] (PostgreSQL, MySQL, H2 server, Oracle
     * //host:port/service), jdbc:sqlserver://host[:port];databaseName=db, jdbc:oracle:thin:@host:port:sid
     * and jdbc:sub:db; only the first host of a list is kept.
     */
    private void parseUrl(String jdbcUrl) {
        int slashes = jdbcUrl.indexOf("//");
        if (slashes >= 0) {
            String rest = jdbcUrl.substring(slashes + 2);
            int end = StringUtils.indexOfAny(rest, "/;?");
            setHostAndPort(end < 0 ? rest : rest.substring(0, end));
            if (end >= 0 && rest.charAt(end) == '/') {
                dbName = upToParameters(rest.substring(end + 1));
            }
        } else if (jdbcUrl.contains("@")) {
            String[] parts = upToParameters(jdbcUrl.substring(jdbcUrl.indexOf('@') + 1)).split(":");
            hostName = parts[0];
            port = parts.length > 1 ? parts[1] : null;
            dbName = parts.length > 2 ? parts[2] : null;
        } else {
            dbName = upToParameters(jdbcUrl.substring(jdbcUrl.lastIndexOf(':') + 1));
        }
        for (String parameter : jdbcUrl.split(";")) {
            if (parameter.toLowerCase(Locale.ROOT).startsWith("databasename=")) {
                dbName = parameter.substring("databasename=".length());
            }
        }
        hostName = StringUtils.trimToNull(hostName);
        port = StringUtils.trimToNull(port);
        dbName = StringUtils.trimToNull(dbName);
    }

    private void setHostAndPort(String authority) {
        String first = authority.split(",")[0];
        int colon = first.lastIndexOf(':');
        if (colon > first.lastIndexOf(']')) {
            hostName = first.substring(0, colon);
            port = first.substring(colon + 1);
        } else {
            hostName = first;
        }
    }

    private static String upToParameters(String s) {
        int end = StringUtils.indexOfAny(s, "?;");
        return end < 0 ? s : s.substring(0, end);
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getUrl() {
        return url;
    }

    public String getDriver() {
        return driver;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * The port as written in the URL, or null when the URL gives none.
     */
    public String getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * Leaves the password out, since it is logged.
     */
    @Override
    public String toString() {
        return "DataSourceProperties[user=" + user + ", url=" + url + ", driver=" + driver + "]";
    }
}
