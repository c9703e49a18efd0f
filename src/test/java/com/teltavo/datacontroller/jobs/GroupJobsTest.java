/*
 * Exercises group handling through the data controller: creating, reading, updating and deleting
 * groups, adding and removing members, and assigning managers. Every fixture is set up through the
 * administrator controller. Users are first created with the helper in UserJobsTest, because
 * groups, memberships and managers that name unknown users are expected to fail. Each test puts
 * its own prefix on every user and group name so its rows stay apart from those of the other
 * tests. The last test signs in as a manager to check which group edits that role may make.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.List;

import org.junit.jupiter.api.Test;

class GroupJobsTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * administrator controller from TestDatabase.
     */
    private final IDataController admin = TestDatabase.admin();

    @Test
    void saveGetAndDeleteGroups() {
        // Every name in this test starts with this prefix, which keeps its users and groups
        // distinct from those of the other tests.
        String p = "groupCrud_";
        UserJobsTest.create(admin, p + "m");
        // Group a names the user created just above as its manager, and group b has no manager.
        // This lets the test check both a filled and a null manager when the groups are read back.
        admin.saveGroup(new Group(p + "a", "first", p + "m"));
        admin.saveGroup(new Group(p + "b", "second", null));

        Group a = admin.getGroup(p + "a");
        assertEquals("first", a.getGroupDescription());
        assertEquals(p + "m", a.getGroupManager());
        assertNull(admin.getGroup(p + "b").getGroupManager());
        // Group b is looked up with a null description and a null manager, yet containsAll is
        // expected to pass, so this check relies on Group equality going by name.
        assertTrue(admin.getAllGroups().containsAll(List.of(a, new Group(p + "b", null, null))));

        // Saving under an existing name is expected to overwrite the stored group rather than add
        // a second one.
        admin.saveGroup(new Group(p + "b", "changed", null));
        assertEquals("changed", admin.getGroup(p + "b").getGroupDescription());

        admin.deleteGroup(p + "a");
        admin.deleteGroup(p + "b");
        assertNull(admin.getGroup(p + "a"));
        assertFalse(admin.getAllGroups().contains(a));

        // Deleting an already deleted group, naming a manager who does not exist, and passing
        // empty names are each expected to throw, and the two kinds of error are kept apart.
        assertThrows(ModelObjectNotFoundException.class, () -> admin.deleteGroup(p + "a"));
        assertThrows(ModelObjectNotFoundException.class, () -> admin.saveGroup(new Group(p + "c", "d", p + "nobody")));
        assertThrows(IllegalArgumentException.class, () -> admin.saveGroup(new Group("", "d", null)));
        assertThrows(IllegalArgumentException.class, () -> admin.getGroup(""));
    }

    @Test
    void membersOfGroups() {
        String p = "groupMembers_";
        for (String u : new String[] {"a", "b", "c"}) {
            UserJobsTest.create(admin, p + u);
        }
        admin.saveGroup(new Group(p + "g1", "d", null));
        admin.saveGroup(new Group(p + "g2", "d", null));
        admin.addUserToGroup(p + "a", p + "g1");
        admin.addUserToGroup(p + "b", p + "g1");
        admin.addUserToGroup(p + "a", p + "g2");
        // The same membership is added a second time on purpose; g2 is still expected to hold only
        // user a.
        admin.addUserToGroup(p + "a", p + "g2");

        assertEquals(ImmutableSet.of(p + "a", p + "b"), admin.getUsersInGroup(p + "g1"));
        assertEquals(ImmutableSet.of(p + "a"), admin.getUsersInGroup(p + "g2"));
        // Membership lookup by user returns Group objects, which are compared against fresh reads
        // of the stored groups.
        assertEquals(ImmutableSet.of(admin.getGroup(p + "g1"), admin.getGroup(p + "g2")), admin.getGroupsUserBelongsTo(p + "a"));
        assertTrue(admin.getGroupsUserBelongsTo(p + "c").isEmpty());

        admin.removeUserFromGroup(p + "a", p + "g1");
        assertEquals(ImmutableSet.of(p + "b"), admin.getUsersInGroup(p + "g1"));
        assertEquals(ImmutableSet.of(admin.getGroup(p + "g2")), admin.getGroupsUserBelongsTo(p + "a"));

        // Deleting a user or a group drops its memberships.
        admin.deleteUser(p + "b");
        // User a was removed from g1 above, so b was its only member; deleting b is expected to
        // leave g1 empty.
        assertTrue(admin.getUsersInGroup(p + "g1").isEmpty());
        admin.deleteGroup(p + "g2");
        // At this point a belonged only to g2, so deleting g2 leaves a with no groups.
        assertTrue(admin.getGroupsUserBelongsTo(p + "a").isEmpty());

        // A missing user and a missing group each give ModelObjectNotFoundException, while an
        // empty name gives IllegalArgumentException.
        assertThrows(ModelObjectNotFoundException.class, () -> admin.addUserToGroup(p + "nobody", p + "g1"));
        assertThrows(ModelObjectNotFoundException.class, () -> admin.addUserToGroup(p + "a", p + "none"));
        assertThrows(ModelObjectNotFoundException.class, () -> admin.getUsersInGroup(p + "none"));
        assertThrows(ModelObjectNotFoundException.class, () -> admin.getGroupsUserBelongsTo(p + "nobody"));
        assertThrows(IllegalArgumentException.class, () -> admin.addUserToGroup("", p + "g1"));
    }

    @Test
    void groupManagers() {
        String p = "groupManagers_";
        for (String u : new String[] {"m", "n", "x"}) {
            UserJobsTest.create(admin, p + u);
        }
        admin.saveGroup(new Group(p + "g1", "one", null));
        admin.saveGroup(new Group(p + "g2", "two", null));
        admin.saveGroup(new Group(p + "g3", "three", null));
        // User m manages two groups and n manages one, so the per-role multimap below should map m
        // to g1 and g2 and map n to g3 alone.
        admin.makeGroupManager(p + "m", p + "g1");
        admin.makeGroupManager(p + "m", p + "g2");
        admin.makeGroupManager(p + "n", p + "g3");
        assertEquals(p + "m", admin.getGroup(p + "g1").getGroupManager());
        // Setting a manager is expected to leave the stored description untouched.
        assertEquals("one", admin.getGroup(p + "g1").getGroupDescription());

        // The users made by the helper are expected to be listed under GENERAL_USER, and m is
        // expected to be absent from the ADMIN result.
        Multimap<User, Group> managed = admin.getUsersAndGroupsTheyManageByRole(Role.GENERAL_USER);
        assertEquals(ImmutableSet.of(new Group(p + "g1", null, null), new Group(p + "g2", null, null)),
                ImmutableSet.copyOf(managed.get(admin.getUser(p + "m"))));
        assertEquals(List.of(admin.getGroup(p + "g3")), List.copyOf(managed.get(admin.getUser(p + "n"))));
        // User x manages no group, so it is expected to have no key at all rather than an empty
        // entry.
        assertFalse(managed.containsKey(admin.getUser(p + "x")));
        assertFalse(admin.getUsersAndGroupsTheyManageByRole(Role.ADMIN).containsKey(admin.getUser(p + "m")));

        // The manager edits the members of its own group only; the rest is for administrators.
        IDataController m = TestDatabase.signIn(p + "m", p + "m");
        m.addUserToGroup(p + "x", p + "g1");
        assertEquals(ImmutableSet.of(p + "x"), admin.getUsersInGroup(p + "g1"));
        m.removeUserFromGroup(p + "x", p + "g1");
        assertTrue(admin.getUsersInGroup(p + "g1").isEmpty());
        // Group g3 is managed by n, so m may not change its members.
        assertThrows(PermissionViolationException.class, () -> m.addUserToGroup(p + "x", p + "g3"));
        assertThrows(PermissionViolationException.class, () -> m.saveGroup(new Group(p + "g4", "d", null)));
        assertThrows(PermissionViolationException.class, () -> m.deleteGroup(p + "g1"));
        assertThrows(PermissionViolationException.class, () -> m.makeGroupManager(p + "x", p + "g1"));
        assertThrows(PermissionViolationException.class, () -> m.removeGroupManager(p + "g1"));

        // Once the manager is removed, the description is still kept, and m loses the right to
        // edit g1's members.
        admin.removeGroupManager(p + "g1");
        assertNull(admin.getGroup(p + "g1").getGroupManager());
        assertEquals("one", admin.getGroup(p + "g1").getGroupDescription());
        assertThrows(PermissionViolationException.class, () -> m.addUserToGroup(p + "x", p + "g1"));
        assertThrows(ModelObjectNotFoundException.class, () -> admin.makeGroupManager(p + "nobody", p + "g1"));
        assertThrows(ModelObjectNotFoundException.class, () -> admin.removeGroupManager(p + "none"));
    }
}
