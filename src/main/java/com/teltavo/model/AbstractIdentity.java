package com.teltavo.model;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * A named model object on a date. Two identities are equal when they are of the same class and
 * have the same name and date; description and content are not compared.
 */
public abstract class AbstractIdentity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private LocalDate date;

    protected AbstractIdentity(String name, String description, LocalDate date) {
        this.name = name;
        this.description = description;
        this.date = date;
    }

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

    /**
     * Orders by name, then date (a null name or date first), then class name.
     */
    protected int compareIdentity(AbstractIdentity other) {
        int result = compareNullsFirst(getName(), other.getName());
        if (result == 0) {
            result = compareNullsFirst(getDate(), other.getDate());
        }
        if (result == 0) {
            result = getClass().getName().compareTo(other.getClass().getName());
        }
        return result;
    }

    private static <C extends Comparable<? super C>> int compareNullsFirst(C a, C b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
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
