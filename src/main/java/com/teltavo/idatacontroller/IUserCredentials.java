package com.teltavo.idatacontroller;

import com.teltavo.idatacontroller.model.User;

import java.util.Set;

/**
 * Who calls a data controller. The password is the scrambled form the caller passes in; user,
 * groups and id are filled in once the credentials are authenticated.
 */
public interface IUserCredentials {

    String getUsername();

    String getPassword();

    User getUser();

    void setUser(User user);

    Set<String> getGroups();

    void setGroups(Set<String> groups);

    Integer getId();

    void setId(Integer id);
}
