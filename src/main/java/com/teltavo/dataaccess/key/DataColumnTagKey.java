/*
 * Immutable value key of a column display name and a tag name, fixed at construction. Equality,
 * hashing and a colon-joined text form all use both names.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names one data-column-to-tag link.
 */
public class DataColumnTagKey {
    private final String columnDisplayName;
    private final String tagName;

    /**
     * Does no null check, so either name may be null.
     */
    public DataColumnTagKey(String columnDisplayName, String tagName) {
        this.columnDisplayName = columnDisplayName;
        this.tagName = tagName;
    }

    public String getColumnDisplayName() {
        return columnDisplayName;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataColumnTagKey)) {
            return false;
        }
        DataColumnTagKey other = (DataColumnTagKey) obj;
        // The names are compared in place, so column "a" with tag "b" differs from column "b" with
        // tag "a".
        return Objects.equals(columnDisplayName, other.columnDisplayName) && Objects.equals(tagName, other.tagName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnDisplayName, tagName);
    }

    @Override
    public String toString() {
        return columnDisplayName + ":" + tagName;
    }
}
