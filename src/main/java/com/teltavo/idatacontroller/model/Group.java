package com.teltavo.idatacontroller.model;

/**
 * A group of users that entities can be shared with. Groups are identified and ordered by name;
 * the manager is the user name of the member who manages the group, or null.
 */
public final class Group implements Comparable<Group> {
    private final String groupName;
    private final String groupDescription;
    private final String groupManager;

    public Group(String groupName, String groupDescription, String groupManager) {
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.groupManager = groupManager;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public String getGroupManager() {
        return groupManager;
    }

    @Override
    public int compareTo(Group other) {
        return groupName.compareTo(other.groupName);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof Group && groupName.equals(((Group) obj).groupName));
    }

    @Override
    public int hashCode() {
        return groupName.hashCode();
    }

    @Override
    public String toString() {
        return "Group[" + groupName + ", manager=" + groupManager + "]";
    }
}
