/*
 * Exposes account reads and writes as a thin facade: each method first null-checks its inputs with
 * Guava Preconditions, then delegates to the injected AccountManager. Header lookups and saves
 * pass the current context's user credentials along, while the name, tag, rename and delete calls
 * pass none. The class carries the Transactional annotation.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.AccountManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerAccount;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.account.Account;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

@Transactional
public class DataControllerAccount extends AbstractDataController implements IDataControllerAccount {
    /**
     * Field-injected, so it is only set when an injector builds this class; every method
     * dereferences it.
     */
    @Inject
    private AccountManager accountManager;

    @Override
    public Account getAccount(Account accountHeader) {
        // Fails fast with a NullPointerException that names the argument, before the manager is
        // reached.
        Preconditions.checkNotNull(accountHeader, "accountHeader");
        return accountManager.getFromHeader(accountHeader, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<Account> getAccountHeaders(@Nullable String accountName) {
        // A null accountName is allowed here and forwarded unchanged; ResultType.HEADER is what
        // makes these header results rather than full accounts.
        return accountManager.getSet(accountName, ResultType.HEADER,
                getContext().getUserCredentials());
    }

    @Override
    public SortedSet<Account> getAccountHeadersForTag(Tag tag) {
        Preconditions.checkNotNull(tag, "tag");
        return accountManager.getSetForTag(tag, ResultType.HEADER, getContext().getUserCredentials());
    }

    @Override
    public SortedSet<String> getAccountNames() {
        // Unlike the header queries, no user credentials are passed for name listings.
        return accountManager.getNames();
    }

    @Override
    public SortedSet<String> getAccountNamesForTag(Tag tag) {
        Preconditions.checkNotNull(tag, "tag");
        return accountManager.getNamesForTag(tag);
    }

    @Override
    public Set<Tag> getTagsForAccountName(String name) {
        Preconditions.checkNotNull(name, "name");
        return accountManager.getTagsForName(name);
    }

    @Override
    public void renameAccount(String oldName, String newName) {
        Preconditions.checkNotNull(oldName, "oldName");
        Preconditions.checkNotNull(newName, "newName");
        accountManager.rename(oldName, newName);
    }

    @Override
    public void deleteAccount(String name) {
        Preconditions.checkNotNull(name, "name");
        accountManager.delete(name);
    }

    @Override
    public void saveAccount(Account entity) {
        Preconditions.checkNotNull(entity, "account");
        // The name is checked as well, so an account with a null name throws a
        // NullPointerException before any save is attempted.
        Preconditions.checkNotNull(entity.getName(), "account name");

        accountManager.save(entity, getContext().getUserCredentials());
    }

    @Override
    public void saveAccountSet(Set<? extends Account> entities) {
        Preconditions.checkNotNull(entities, "accounts");
        // An empty set throws an IllegalArgumentException, for example an empty HashSet, whereas
        // DataControllerAsset.saveAssetSet accepts empty sets.
        Preconditions.checkArgument(!entities.isEmpty());

        accountManager.saveSet(entities, getContext().getUserCredentials());
    }

}
