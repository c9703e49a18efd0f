package com.teltavo.datacontroller;

import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.model.User;

import java.util.Collections;
import java.util.Set;

/**
 * Credentials as a caller gives them (user name and scrambled password); authentication adds the
 * user, the user's groups and the user's database id.
 */
public class UserCredentials implements IUserCredentials {
    private final String username;
    private final String password;
    private User user;
    private Set<String> groups = Collections.emptySet();
    private Integer id;

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public Set<String> getGroups() {
        return groups;
    }

    @Override
    public void setGroups(Set<String> groups) {
        this.groups = (groups == null) ? Collections.<String>emptySet() : groups;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Leaves the password out, as this is written to logs and error messages.
     */
    @Override
    public String toString() {
        return username;
    }
}
