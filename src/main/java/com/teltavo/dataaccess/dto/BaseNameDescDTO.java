/*
 * A name and a free-text description, the base of simple named DTOs such as AccountDTO. It defines
 * no equals, so instances compare by identity.
 */
package com.teltavo.dataaccess.dto;

public class BaseNameDescDTO {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
