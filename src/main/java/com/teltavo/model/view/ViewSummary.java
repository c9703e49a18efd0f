package com.teltavo.model.view;

import com.teltavo.model.Tag;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * What a listing shows of a stored object: its name, owner, shared group, tags and whether the
 * current user may write it. Summaries of the same kind with equal fields are equal.
 */
public abstract class ViewSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String owner;
    private final String group;
    private final Set<Tag> tags;
    private final boolean writable;

    /**
     * Null tags mean no tags.
     */
    protected ViewSummary(String name, String owner, String group, Set<Tag> tags, boolean writable) {
        this.name = name;
        this.owner = owner;
        this.group = group;
        this.tags = (tags == null) ? Collections.<Tag> emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        this.writable = writable;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Read-only.
     */
    public Set<Tag> getTags() {
        return tags;
    }

    public boolean isWritable() {
        return writable;
    }

    /**
     * Fields a subclass adds, compared and hashed with the common ones.
     */
    protected Object details() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ViewSummary other = (ViewSummary) obj;
        return Objects.equals(name, other.name) && Objects.equals(owner, other.owner) && Objects.equals(group, other.group)
                && tags.equals(other.tags) && writable == other.writable && Objects.equals(details(), other.details());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, owner, group, tags, writable, details());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", owner " + owner + ", group " + group + ", tags " + tags
                + (writable ? ", writable" : ", read-only") + (details() == null ? "" : ", " + details()) + "]";
    }
}
