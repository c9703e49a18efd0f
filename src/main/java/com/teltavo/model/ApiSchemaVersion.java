/*
 * Immutable, serializable schema version of three ints, compared field by field.
 * ApiSchemaVersionLoader builds the expected version from it, which the schema's own version must
 * match.
 */
package com.teltavo.model;

import java.io.Serializable;

/**
 * A database schema version: major, minor and revision numbers.
 */
public class ApiSchemaVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int major;
    private final int minor;
    private final int revision;

    public ApiSchemaVersion(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass instance with the same numbers
        // equals a base one.
        if (!(obj instanceof ApiSchemaVersion)) {
            return false;
        }
        ApiSchemaVersion other = (ApiSchemaVersion) obj;
        return major == other.major && minor == other.minor && revision == other.revision;
    }

    @Override
    public int hashCode() {
        // Polynomial hash over the three fields, e.g. 2.1.5 gives (2*31+1)*31+5 = 1958.
        return (major * 31 + minor) * 31 + revision;
    }

    @Override
    public String toString() {
        // Dotted form without padding, e.g. 2.1.5.
        return major + "." + minor + "." + revision;
    }
}
