package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Identifies a task by name and type name. As a lookup key, a null name or type name leaves that
 * part open, and the archive flag, when set, restricts the match to tasks with that flag.
 */
public class TaskKey {
    private final String name;
    private final String typeName;
    private Boolean archiveFlag;

    public TaskKey(String name, String typeName) {
        this(name, typeName, null);
    }

    public TaskKey(String name, String typeName, Boolean archiveFlag) {
        this.name = name;
        this.typeName = typeName;
        this.archiveFlag = archiveFlag;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public Boolean getArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(Boolean archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TaskKey)) {
            return false;
        }
        TaskKey other = (TaskKey) obj;
        return Objects.equals(name, other.name) && Objects.equals(typeName, other.typeName)
                && Objects.equals(archiveFlag, other.archiveFlag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, typeName, archiveFlag);
    }

    @Override
    public String toString() {
        return name + ":" + typeName;
    }
}
