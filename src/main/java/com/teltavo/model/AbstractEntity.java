package com.teltavo.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The date-independent part of a named model object: name, description and read-only tags.
 * Entities of the same class are equal when their names are.
 */
public abstract class AbstractEntity implements TaggableEntity, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final Set<Tag> tags;

    /**
     * Null tags mean no tags.
     */
    protected AbstractEntity(String name, String description, Set<Tag> tags) {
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
        return obj != null && obj.getClass() == getClass() && Objects.equals(name, ((AbstractEntity) obj).name);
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
