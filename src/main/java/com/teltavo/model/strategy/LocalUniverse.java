package com.teltavo.model.strategy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The elements a strategy explicitly adds to or removes from the optimization universe.
 */
public class LocalUniverse implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActionType {
        INCLUDE,
        EXCLUDE
    }

    /**
     * One element and whether it is included or excluded.
     */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final ElementType type;
        private final ActionType action;

        public Entry(String name, ElementType type, ActionType action) {
            this.name = Preconditions.checkNotNull(name, "Element name cannot be null");
            this.type = Preconditions.checkNotNull(type, "Element type cannot be null");
            this.action = Preconditions.checkNotNull(action, "Action cannot be null");
        }

        public String getName() {
            return name;
        }

        public ElementType getType() {
            return type;
        }

        public ActionType getAction() {
            return action;
        }

        @Override
        public String toString() {
            return action + " " + type + " " + name;
        }
    }

    private final Map<Pair<String, ElementType>, Entry> entries = Maps.newLinkedHashMap();

    /**
     * Adds the entry. An earlier entry for the same element is dropped, so the last action given
     * for an element wins and the entry moves to the end.
     */
    public void includeExcludeEntry(Entry entry) {
        Pair<String, ElementType> key = Pair.of(entry.getName(), entry.getType());
        entries.remove(key);
        entries.put(key, entry);
    }

    /**
     * The entries in the order they were given.
     */
    public List<Entry> getActionEntries() {
        return ImmutableList.copyOf(entries.values());
    }

    @Override
    public String toString() {
        return "LocalUniverse " + entries.values();
    }
}
