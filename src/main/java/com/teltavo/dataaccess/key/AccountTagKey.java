/*
 * Value key for one account-tag link, equal and hashed on account name and tag name, where two
 * nulls count as a match.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

/**
 * Names one account-to-tag link.
 */
public class AccountTagKey {
    private String accountName;
    private String tagName;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof check lets subclasses compare by the same two fields; the setters change
        // hashCode, so a key must not be mutated while inside a HashMap or HashSet.
        if (!(obj instanceof AccountTagKey)) {
            return false;
        }
        AccountTagKey other = (AccountTagKey) obj;
        return Objects.equals(accountName, other.accountName) && Objects.equals(tagName, other.tagName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountName, tagName);
    }
}
