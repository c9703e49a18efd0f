/*
 * Immutable key for one scheme-to-tag link, naming both sides by string; the final fields fix
 * equality and hash at construction.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

public class ClassificationSchemeTagKey {
    private final String classificationSchemeName;
    private final String tagName;

    public ClassificationSchemeTagKey(String classificationSchemeName, String tagName) {
        this.classificationSchemeName = classificationSchemeName;
        this.tagName = tagName;
    }

    public String getClassificationSchemeName() {
        return classificationSchemeName;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact-class match, then both names compared with Objects.equals, so a null name equals
        // only another null name; names compare case-sensitively, as String.equals does.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationSchemeTagKey other = (ClassificationSchemeTagKey) obj;
        return Objects.equals(classificationSchemeName, other.classificationSchemeName)
                && Objects.equals(tagName, other.tagName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classificationSchemeName, tagName);
    }
}
