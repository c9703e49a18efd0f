/*
 * Stores an account's name, description and tags, plus the names of its portfolios, which are
 * added one at a time and read back as a sorted copy. Equality, hash code and ordering all look
 * only at the name, so accounts with the same name but different portfolios or tags count as
 * equal.
 */
package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.TaggableEntity;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * A named group of portfolios, referred to by name. Accounts are identified and ordered by name.
 */
public class Account implements TaggableEntity, Comparable<Account>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final Set<Tag> tags;
    /**
     * The TreeSet keeps portfolio names sorted and drops duplicates; adding a null name throws
     * under natural ordering.
     */
    private final Set<String> portfolios = new TreeSet<>();

    public Account(String name, String description, Set<Tag> tags) {
        this.name = name;
        this.description = description;
        // Tags are copied into a new set, so later changes to the caller's set do not reach the
        // account; a null set becomes an empty one.
        this.tags = tags == null ? new LinkedHashSet<Tag>() : new LinkedHashSet<>(tags);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Set<Tag> getTags() {
        return tags;
    }

    public void addPortfolio(String portfolioName) {
        portfolios.add(portfolioName);
    }

    /**
     * A sorted copy of the portfolio names; changing it leaves the account as it is.
     */
    public Set<String> getPortfolios() {
        return new TreeSet<>(portfolios);
    }

    @Override
    public int compareTo(Account other) {
        // Null names sort first, for example null, then "Alpha", then "Beta".
        return Ordering.<String>natural().nullsFirst().compare(name, other.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Account && Objects.equals(name, ((Account) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "Account[" + name + ", " + description + ", portfolios=" + portfolios + ", tags=" + tags + "]";
    }
}
