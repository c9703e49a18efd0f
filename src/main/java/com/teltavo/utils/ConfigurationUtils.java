package com.teltavo.utils;

import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /**
     * A copy of the configuration whose keys are lower-cased, so that values can be read whatever
     * the casing of the keys in the source; the source is left unchanged.
     */
    public static Configuration convertConfigurationToLowerCaseKeys(Configuration configuration) {
        BaseConfiguration lowerCase = new BaseConfiguration();
        lowerCase.setDelimiterParsingDisabled(true);
        for (Iterator<?> keys = configuration.getKeys(); keys.hasNext();) {
            String key = (String) keys.next();
            lowerCase.setProperty(key.toLowerCase(Locale.ROOT), configuration.getProperty(key));
        }
        return lowerCase;
    }
}
