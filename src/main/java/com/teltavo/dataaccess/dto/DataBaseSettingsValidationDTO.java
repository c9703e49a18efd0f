package com.teltavo.dataaccess.dto;

import java.util.Map;

import com.google.common.collect.Maps;

/**
 * The outcome of checking the database server's settings: each wrong setting by name, with what
 * was expected and what was found.
 */
public class DataBaseSettingsValidationDTO {
    private final Map<String, String> invalidSettings = Maps.newTreeMap();

    public void addInvalidSetting(String name, String expectedValue, String actualValue) {
        invalidSettings.put(name, "expected " + expectedValue + " but is " + actualValue);
    }

    public boolean isValid() {
        return invalidSettings.isEmpty();
    }

    public Map<String, String> getInvalidSettings() {
        return invalidSettings;
    }
}
