/*
 * Exercises user administration through the data controller: creating, finding, updating, deleting
 * and reassigning users, changing passwords, and default access models. Most tests create users
 * with the administrator controller and then sign in as those users through TestDatabase to check
 * what a non-administrator may or may not do. Passwords are handed to the controller in scrambled
 * form, while TestDatabase.signIn takes the plain text and scrambles it itself, so both must use
 * the same scrambling. Names carry a per-test prefix because every test shares one database for
 * the whole run.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.util.DigestUtilHelper;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.enums.Role;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.Group;
import com.teltavo.idatacontroller.model.User;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.classification.entity.ClassificationSchemeEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.test.TestDatabase;

import java.util.NavigableSet;

import org.junit.jupiter.api.Test;

class UserJobsTest {
    private final IDataController admin = TestDatabase.admin();

    /**
     * createUser and updatePassword take the scrambled form this returns, never the plain text.
     */
    static String pw(String plain) {
        return DigestUtilHelper.scrambleString(plain);
    }

    static User user(String name, Role role, boolean active) {
        return new User(name, "F" + name, "L" + name, name + "@x.org", "555-" + name.length(), role, active);
    }

    /** Creates a general user whose password is its name. */
    static void create(IDataController dc, String name) {
        dc.createUser(user(name, Role.GENERAL_USER, true), pw(name));
    }

    @Test
    void createAndFindUsers() {
        String p = "createFind_";
        User a = user(p + "a", Role.ADMIN, true);
        User b = user(p + "b", Role.GENERAL_USER, true);
        User c = user(p + "c", Role.GENERAL_USER, false);
        for (User u : new User[] {a, b, c}) {
            // All three users share the password "secret", which the sign-in checks below rely on.
            admin.createUser(u, pw("secret"));
        }

        User got = admin.getUser(p + "b");
        assertEquals(b.getFirstName(), got.getFirstName());
        assertEquals(b.getLastName(), got.getLastName());
        assertEquals(b.getEmail(), got.getEmail());
        assertEquals(b.getPhoneNumber(), got.getPhoneNumber());
        assertEquals(Role.GENERAL_USER, got.getRole());
        assertTrue(got.isActive());
        // A user created without sharing settings gets OWNER_ONLY as its default.
        assertEquals(PermissionType.OWNER_ONLY, got.getDefaultSharingPermissionType());
        assertFalse(admin.getUser(p + "c").isActive());
        assertNull(admin.getUser(p + "none"));

        assertTrue(admin.getAllUsers().containsAll(java.util.List.of(a, b, c)));
        NavigableSet<User> active = admin.getActiveUsers();
        assertTrue(active.contains(a) && active.contains(b) && !active.contains(c));
        NavigableSet<User> admins = admin.getUsersByRole(Role.ADMIN);
        assertTrue(admins.contains(a) && !admins.contains(b));
        assertTrue(admin.getUsersByRole(Role.GENERAL_USER).containsAll(java.util.List.of(b, c)));
        assertTrue(admin.existsUser(p + "a") && admin.existsUser(p + "c"));
        assertFalse(admin.existsUser(p + "none"));

        // The new administrator signs in and acts as one; the inactive user cannot sign in.
        TestDatabase.signIn(p + "a", "secret").createUser(user(p + "d", Role.GENERAL_USER, true), pw("x"));
        assertTrue(admin.existsUser(p + "d"));
        // signIn wraps every failure in IllegalStateException, so only RuntimeException is
        // expected here.
        assertThrows(RuntimeException.class, () -> TestDatabase.signIn(p + "c", "secret"));
        // Creating a user whose name is already taken is refused.
        assertThrows(DataException.class, () -> admin.createUser(b, pw("other")));
    }

    @Test
    void updateUsers() {
        String p = "update_";
        create(admin, p + "a");
        create(admin, p + "b");
        admin.saveGroup(new Group(p + "g", "d", null));
        // The group is saved beforehand so the user's default sharing group names a stored group;
        // this constructor also sets the sharing type.
        admin.updateUser(new User(p + "a", "Ann", "Lee", "ann@x.org", "1", Role.ADMIN, false, PermissionType.GROUP_READ_ONLY, p + "g"));
        admin.updateUser(new User(p + "b", "Bob", "Ray", "bob@x.org", "2", Role.GENERAL_USER, true));

        User a = admin.getUser(p + "a");
        assertEquals("Ann", a.getFirstName());
        assertEquals("Lee", a.getLastName());
        assertEquals("ann@x.org", a.getEmail());
        assertEquals("1", a.getPhoneNumber());
        assertEquals(Role.ADMIN, a.getRole());
        assertFalse(a.isActive());
        assertEquals(PermissionType.GROUP_READ_ONLY, a.getDefaultSharingPermissionType());
        assertEquals(p + "g", a.getDefaultSharingGroupName());
        assertEquals("Bob", admin.getUser(p + "b").getFirstName());

        // A user may update itself, but not its role, nor another user.
        IDataController b = TestDatabase.signIn(p + "b", p + "b");
        // The role change to ADMIN is dropped without an error: the names are saved but the role
        // read back is still GENERAL_USER.
        b.updateUser(new User(p + "b", "Bobby", "Ray", "bob@x.org", "2", Role.ADMIN, true));
        assertEquals("Bobby", admin.getUser(p + "b").getFirstName());
        assertEquals(Role.GENERAL_USER, admin.getUser(p + "b").getRole());
        assertThrows(PermissionViolationException.class, () -> b.updateUser(user(p + "a", Role.GENERAL_USER, true)));
        // Updating a user that does not exist is refused.
        assertThrows(DataException.class, () -> admin.updateUser(user(p + "none", Role.GENERAL_USER, true)));
    }

    @Test
    void updatePasswords() {
        String p = "password_";
        create(admin, p + "a");
        create(admin, p + "b");
        // The administrator may set a password with no old password at all.
        admin.updatePassword(p + "a", null, pw("newA"));
        assertNotNull(TestDatabase.signIn(p + "a", "newA"));
        assertThrows(RuntimeException.class, () -> TestDatabase.signIn(p + "a", p + "a"));

        IDataController b = TestDatabase.signIn(p + "b", p + "b");
        // A user must give its own current password, scrambled, and cannot change another user's
        // password even when that password is known.
        assertThrows(PermissionViolationException.class, () -> b.updatePassword(p + "b", pw("wrong"), pw("newB")));
        assertThrows(PermissionViolationException.class, () -> b.updatePassword(p + "a", pw("newA"), pw("newB")));
        b.updatePassword(p + "b", pw(p + "b"), pw("newB"));
        assertNotNull(TestDatabase.signIn(p + "b", "newB"));
        assertThrows(RuntimeException.class, () -> TestDatabase.signIn(p + "b", p + "b"));
        // Changing b's password leaves a's new password working.
        assertNotNull(TestDatabase.signIn(p + "a", "newA"));
    }

    @Test
    void deleteUsers() {
        String p = "delete_";
        create(admin, p + "a");
        create(admin, p + "b");
        create(admin, p + "c");
        admin.deleteUser(p + "a");
        admin.deleteUser(p + "b");
        assertFalse(admin.existsUser(p + "a") || admin.existsUser(p + "b"));
        assertTrue(admin.existsUser(p + "c"));

        // The default administrator cannot be deleted, even by itself, and another administrator
        // cannot delete itself or the default administrator.
        assertThrows(PermissionViolationException.class, () -> admin.deleteUser(TestDatabase.ADMIN));
        admin.createUser(user(p + "admin", Role.ADMIN, true), pw("x"));
        IDataController otherAdmin = TestDatabase.signIn(p + "admin", "x");
        assertThrows(PermissionViolationException.class, () -> otherAdmin.deleteUser(p + "admin"));
        assertThrows(PermissionViolationException.class, () -> otherAdmin.deleteUser(TestDatabase.ADMIN));
        assertTrue(admin.existsUser(TestDatabase.ADMIN));
    }

    @Test
    void reassignUsers() {
        String p = "reassign_";
        for (String u : new String[] {"old", "new", "other"}) {
            create(admin, p + u);
        }
        admin.saveGroup(new Group(p + "g", "d", null));
        AccessModel mine = new AccessModel(p + "old", null, PermissionType.OWNER_ONLY);
        AccessModel shared = new AccessModel(p + "old", p + "g", PermissionType.GROUP_READ_ONLY);
        AccessModel others = new AccessModel(p + "other", null, PermissionType.OWNER_ONLY);
        admin.createAttributeEntity(new AttributeEntity(p + "att1", "d", UnitType.NUMBER, null, EncryptionType.NONE), mine);
        admin.createAttributeEntity(new AttributeEntity(p + "att2", "d", UnitType.NUMBER, null, EncryptionType.NONE), others);
        admin.createClassificationSchemeEntity(new ClassificationSchemeEntity(p + "scheme", "d", null), shared);

        // A user who still owns entities cannot be deleted.
        assertThrows(DataException.class, () -> admin.deleteUser(p + "old"));
        // Reassigning moves ownership to the new user but keeps each entity's group and permission
        // type, as the next two checks show.
        admin.reassignUser(p + "old", admin.getUser(p + "new"));
        assertEquals(new AccessModel(p + "new", null, PermissionType.OWNER_ONLY), admin.getAttributeAccessModel(p + "att1"));
        assertEquals(new AccessModel(p + "new", p + "g", PermissionType.GROUP_READ_ONLY), admin.getClassificationSchemeAccessModel(p + "scheme"));
        assertEquals(others, admin.getAttributeAccessModel(p + "att2"));
        IDataController newUser = TestDatabase.signIn(p + "new", p + "new");
        assertTrue(newUser.userCanWriteAttribute(p + "att1") && newUser.userCanWriteClassificationScheme(p + "scheme"));
        // att1 is now OWNER_ONLY under the new owner, so the former owner loses even read access.
        assertFalse(TestDatabase.signIn(p + "old", p + "old").userCanReadAttribute(p + "att1"));
        // Reassigning to a user that does not exist fails and leaves other owners' entities as
        // they were.
        assertThrows(DataException.class, () -> admin.reassignUser(p + "other", user(p + "none", Role.GENERAL_USER, true)));
        assertEquals(others, admin.getAttributeAccessModel(p + "att2"));
        // With nothing left to own, the former owner can now be deleted.
        admin.deleteUser(p + "old");
        assertFalse(admin.existsUser(p + "old"));
    }

    @Test
    void defaultAccessModels() {
        String p = "defaultAm_";
        create(admin, p + "a");
        create(admin, p + "b");
        admin.saveGroup(new Group(p + "g", "d", null));
        AccessModel shared = new AccessModel(p + "a", p + "g", PermissionType.GROUP_READ_WRITE);
        AccessModel open = new AccessModel(p + "b", null, PermissionType.PUBLIC_READ_ONLY);
        admin.saveUserDefaultAccessModel(admin.getUser(p + "a"), shared);
        admin.saveUserDefaultAccessModel(admin.getUser(p + "b"), open);
        assertEquals(shared, admin.getUserDefaultAccessModel(admin.getUser(p + "a")));
        assertEquals(open, admin.getUserDefaultAccessModel(admin.getUser(p + "b")));
        // Saving a default access model also changes the user's default sharing permission type.
        assertEquals(PermissionType.GROUP_READ_WRITE, admin.getUser(p + "a").getDefaultSharingPermissionType());
        // What the user saves without an access model of its own gets the default one.
        TestDatabase.signIn(p + "a", p + "a").createAttributeEntity(new AttributeEntity(p + "att", "d", UnitType.NUMBER, null, EncryptionType.NONE));
        assertEquals(shared, admin.getAttributeAccessModel(p + "att"));
        // A user that does not exist has no default access model, and saving one for it is
        // refused.
        assertNull(admin.getUserDefaultAccessModel(user(p + "none", Role.GENERAL_USER, true)));
        assertThrows(DataException.class, () -> admin.saveUserDefaultAccessModel(user(p + "none", Role.GENERAL_USER, true), open));
    }

    @Test
    void nonAdministratorIsRefused() {
        String p = "refused_";
        create(admin, p + "a");
        create(admin, p + "b");
        IDataController a = TestDatabase.signIn(p + "a", p + "a");
        assertThrows(PermissionViolationException.class, () -> create(a, p + "c"));
        assertThrows(PermissionViolationException.class, () -> a.deleteUser(p + "b"));
        assertThrows(PermissionViolationException.class, () -> a.reassignUser(p + "b", a.getUser(p + "a")));
        // The refused save must leave b's stored default untouched, which the check after it
        // confirms.
        AccessModel before = admin.getUserDefaultAccessModel(admin.getUser(p + "b"));
        assertThrows(PermissionViolationException.class, () -> a.saveUserDefaultAccessModel(admin.getUser(p + "b"),
                new AccessModel(p + "b", null, PermissionType.PUBLIC_READ_WRITE)));
        assertEquals(before, admin.getUserDefaultAccessModel(admin.getUser(p + "b")));
        // The refused create left no user behind.
        assertFalse(admin.existsUser(p + "c"));
        assertTrue(admin.existsUser(p + "b"));
    }
}
