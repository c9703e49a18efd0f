package com.teltavo.model;

import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A named, tagged model object on a date. Two identities are equal when they are of the same class
 * and have the same name and date; description, tags and content are not compared.
 */
public abstract class AbstractIdentity implements TaggableElement, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private LocalDate date;
    private Set<Tag> tags;

    protected AbstractIdentity(String name, String description, LocalDate date, Set<Tag> tags) {
        this.name = name;
        this.description = description;
        this.date = date;
        setTags(tags);
    }

    @Override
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

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    @Override
    public Set<Tag> getTags() {
        return tags;
    }

    /**
     * Replaces the tags with a copy of the given set; null clears them.
     */
    public void setTags(Set<Tag> tags) {
        this.tags = (tags == null) ? new LinkedHashSet<>() : new LinkedHashSet<>(tags);
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    /**
     * Orders by name, then date (a null name or date first), then class name.
     */
    protected int compareIdentity(AbstractIdentity other) {
        int result = Ordering.<String>natural().nullsFirst().compare(getName(), other.getName());
        if (result == 0) {
            result = Ordering.<LocalDate>natural().nullsFirst().compare(getDate(), other.getDate());
        }
        if (result == 0) {
            result = getClass().getName().compareTo(other.getClass().getName());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AbstractIdentity other = (AbstractIdentity) obj;
        return Objects.equals(getName(), other.getName()) && Objects.equals(getDate(), other.getDate());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getDate());
    }
}
