/*
 * Reads boolean and int settings from JVM system properties, falling back to a given default when
 * the property is absent.
 */
package com.teltavo.datacontroller.internal.util;

import org.apache.log4j.Logger;

public final class SystemPropertyUtils {

    private static final Logger LOG = Logger.getLogger(SystemPropertyUtils.class);

    private SystemPropertyUtils() {
    }

    public static boolean getValueForProperty(String propertyKey, Boolean defaultValue) {
        final String systemProperty = System.getProperty(propertyKey, defaultValue.toString());
        // Only "true", in any letter case, gives true; a set value such as "yes" gives false.
        return Boolean.valueOf(systemProperty);
    }

    public static int getValueForProperty(String propertyKey, int defaultValue) {
        int valueFromSystem;

        try {
            valueFromSystem =
                    Integer.parseInt(System.getProperty(propertyKey, String.valueOf(defaultValue)));
            if (valueFromSystem != defaultValue) {
                LOG.info(propertyKey + " overridden, size = " + valueFromSystem);
            } else {
                LOG.debug(propertyKey + " using default, size = " + valueFromSystem);
            }
        } catch (NumberFormatException e) {
            valueFromSystem = defaultValue;
        }
        return valueFromSystem;
    }
}
