/*
 * Builds a commons-configuration PropertiesConfiguration from a name that is tried first as a path
 * on the file system and then as a classpath resource, throwing ConfigurationException when
 * neither exists.
 */
package com.teltavo.utils;

import java.io.File;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public final class PropertiesConfigurationUtil {

    private PropertiesConfigurationUtil() {
    }

    /**
     * Loads a properties file from the file system or, when there is no such file, from the
     * classpath.
     */
    public static PropertiesConfiguration loadFromFile(String filename) throws ConfigurationException {
        File file = new File(filename);
        // isFile is false for directories as well as missing paths, so a directory with that name
        // falls through to the classpath lookup.
        if (file.isFile()) {
            return new PropertiesConfiguration(file);
        }
        URL resource = findResource(filename);
        if (resource == null) {
            throw new ConfigurationException("Properties file not found in the file system or on the classpath: " + filename);
        }
        return new PropertiesConfiguration(resource);
    }

    private static URL findResource(String filename) {
        // Class loaders take resource names without a leading slash, so "/app.properties" is
        // looked up as "app.properties".
        String name = filename.startsWith("/") ? filename.substring(1) : filename;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The thread's context loader is asked first when one is set; the class's own loader is
        // the fallback, and null comes back only if neither finds the name.
        URL resource = loader == null ? null : loader.getResource(name);
        return resource != null ? resource : PropertiesConfigurationUtil.class.getClassLoader().getResource(name);
    }
}
