/*
 * Immutable key of a task name, a type name, a start time and a lifecycle id. Each of the two
 * short constructors fills one of the last two parts and leaves the other null. All four parts
 * decide equality and the hash.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Finds task instances by task name and type name plus start time and/or lifecycle id. A null
 * part leaves that part open.
 */
public class TaskInstancePseudoKey {
    private final String name;
    private final String typeName;
    private final DateTime startDateTime;
    private final String lifecycleId;

    /**
     * Delegates with a null lifecycle id. The four-argument constructor is the only one that
     * stores fields.
     */
    public TaskInstancePseudoKey(String name, String typeName, DateTime startDateTime) {
        this(name, typeName, startDateTime, null);
    }

    /**
     * A bare null third argument matches both three-argument constructors, so such a call does not
     * compile without a cast.
     */
    public TaskInstancePseudoKey(String name, String typeName, String lifecycleId) {
        this(name, typeName, null, lifecycleId);
    }

    public TaskInstancePseudoKey(String name, String typeName, DateTime startDateTime, String lifecycleId) {
        this.name = name;
        this.typeName = typeName;
        this.startDateTime = startDateTime;
        this.lifecycleId = lifecycleId;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public DateTime getStartDateTime() {
        return startDateTime;
    }

    public String getLifecycleId() {
        return lifecycleId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TaskInstancePseudoKey)) {
            return false;
        }
        TaskInstancePseudoKey other = (TaskInstancePseudoKey) obj;
        // Start times compare with DateTime.equals, which also checks the chronology and time
        // zone. So the same instant given in two zones yields unequal keys.
        return Objects.equals(name, other.name) && Objects.equals(typeName, other.typeName)
                && Objects.equals(startDateTime, other.startDateTime) && Objects.equals(lifecycleId, other.lifecycleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, typeName, startDateTime, lifecycleId);
    }
}
