/*
 * Loads the expected ApiSchemaVersion once from a classpath properties file and caches it in a
 * static field. getInstance does double-checked locking, load reads the resource into Properties,
 * and readInt turns each of the three keys into an int. A missing resource, unreadable stream,
 * absent key or non-numeric value each raise IllegalStateException.
 */
package com.teltavo.idatacontroller.model;

import com.teltavo.model.ApiSchemaVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The database schema version this library expects, read once from the api-schema-version.properties
 * resource (keys major, minor and revision). The schema's schema_version row must match it.
 */
public final class ApiSchemaVersionLoader {
    static final String RESOURCE = "api-schema-version.properties";

    /**
     * volatile makes a fully built instance visible to threads that read it without taking the
     * lock.
     */
    private static volatile ApiSchemaVersion instance;

    private ApiSchemaVersionLoader() {
    }

    public static ApiSchemaVersion getInstance() {
        ApiSchemaVersion version = instance;
        if (version == null) {
            synchronized (ApiSchemaVersionLoader.class) {
                // Rechecked under the lock so threads racing past the first check load only once;
                // if load throws, instance stays null and a later call tries again.
                if (instance == null) {
                    instance = load();
                }
                version = instance;
            }
        }
        return version;
    }

    private static ApiSchemaVersion load() {
        Properties properties = new Properties();
        // Resolved through the class loader, so the name is relative to the classpath root;
        // try-with-resources closes the stream.
        try (InputStream in = ApiSchemaVersionLoader.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Resource " + RESOURCE + " not found on the classpath");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
        return new ApiSchemaVersion(readInt(properties, "major"), readInt(properties, "minor"), readInt(properties, "revision"));
    }

    private static int readInt(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Missing '" + key + "' in " + RESOURCE);
        }
        try {
            // trim tolerates surrounding whitespace, e.g. a value of " 3 " parses to 3.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("'" + key + "' in " + RESOURCE + " is not a number: " + value, e);
        }
    }
}
