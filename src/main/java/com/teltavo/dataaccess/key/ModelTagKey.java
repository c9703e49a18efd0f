/*
 * Mutable value key of a model name and a tag name, filled through setters and compared and hashed
 * by both names.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

public class ModelTagKey {
    private String modelName;
    private String tagName;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ModelTagKey other = (ModelTagKey) obj;
        return Objects.equals(modelName, other.modelName)
                && Objects.equals(tagName, other.tagName);
    }

    @Override
    public int hashCode() {
        // The hash depends on the values both setters store. A key held in a hash set or map must
        // not be changed afterwards, or it can no longer be found.
        return Objects.hash(modelName, tagName);
    }
}
