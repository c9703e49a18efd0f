/*
 * Declares account lookups, saves, renames and deletes for a data controller. getAccountHeaders
 * takes one name yet returns a SortedSet of Account, so a name can match several entries, and
 * getAccount takes an Account, the same type those sets hold.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.Tag;
import com.teltavo.model.account.Account;

import java.util.Set;
import java.util.SortedSet;

public interface IDataControllerAccount extends IDataControllerContextAware {

    Account getAccount(Account accountHeader);

    SortedSet<Account> getAccountHeaders(String accountName);

    SortedSet<Account> getAccountHeadersForTag(Tag tag);

    SortedSet<String> getAccountNames();

    SortedSet<String> getAccountNamesForTag(Tag tag);

    Set<Tag> getTagsForAccountName(String name);

    void renameAccount(String oldName, String newName);

    void deleteAccount(String name);

    void saveAccount(Account entity);

    void saveAccountSet(Set<? extends Account> entities);
}
