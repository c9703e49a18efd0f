/*
 * Describes one reusable objective term by name and type, with free-form settings held as a string
 * multimap that can hold several values per key. The settings are copied and wrapped read-only at
 * construction. Equality, hashing and ordering depend only on the name, so two terms with one name
 * but different types or settings count as the same.
 */
package com.teltavo.model.strategy;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named, typed term of an objective with its settings as multi-valued string properties.
 * Terms are identified and ordered by name.
 */
public class ObjectiveTerm implements Comparable<ObjectiveTerm>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final ObjectiveTermType type;
    private final ListMultimap<String, String> properties;

    public ObjectiveTerm(String name, ObjectiveTermType type, Multimap<String, String> properties) {
        this.name = name;
        this.type = type;
        // LinkedListMultimap keeps the caller's key and value order and any repeated values, and
        // the read-only wrapper makes getProperties refuse changes; a null multimap gives an empty
        // one.
        this.properties = Multimaps.unmodifiableListMultimap(properties == null
                ? LinkedListMultimap.<String, String>create() : LinkedListMultimap.create(properties));
    }

    public String getName() {
        return name;
    }

    public ObjectiveTermType getType() {
        return type;
    }

    public Multimap<String, String> getProperties() {
        return properties;
    }

    @Override
    public int compareTo(ObjectiveTerm o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectiveTerm && Objects.equals(name, ((ObjectiveTerm) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "ObjectiveTerm [name=" + name + ", type=" + type + ", properties=" + properties + "]";
    }
}
