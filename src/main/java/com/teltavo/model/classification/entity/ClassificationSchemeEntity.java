package com.teltavo.model.classification.entity;

import com.teltavo.model.Tag;
import com.teltavo.model.TaggableEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The date-independent part of a classification scheme: name, description and tags. Entities
 * of the same class are equal when their names are.
 */
public class ClassificationSchemeEntity implements TaggableEntity, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final Set<Tag> tags;

    public ClassificationSchemeEntity(String name, String description, Set<Tag> tags) {
        this.name = name;
        this.description = description;
        this.tags = tags == null ? Collections.<Tag>emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Set<Tag> getTags() {
        return tags;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Objects.equals(name, ((ClassificationSchemeEntity) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + description + ", tags=" + tags + "]";
    }
}
