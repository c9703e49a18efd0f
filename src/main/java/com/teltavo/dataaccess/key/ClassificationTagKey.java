/*
 * Immutable key for one classification-to-tag link, naming both sides by string, with equality and
 * hash fixed by the final fields.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

public class ClassificationTagKey {
    private final String classificationName;
    private final String tagName;

    public ClassificationTagKey(String classificationName, String tagName) {
        this.classificationName = classificationName;
        this.tagName = tagName;
    }

    public String getClassificationName() {
        return classificationName;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means no subclass matches; both names must be equal, nulls
        // included, and comparison is case-sensitive.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationTagKey other = (ClassificationTagKey) obj;
        return Objects.equals(classificationName, other.classificationName)
                && Objects.equals(tagName, other.tagName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classificationName, tagName);
    }
}
