/*
 * A plain bean for one link between an account and a tag. The tag name and description are what
 * its ITagDTO getters return.
 */
package com.teltavo.dataaccess.dto;

/**
 * A link between an account and a tag, read with the tag's description.
 */
public class AccountTagDTO implements ITagDTO {
    private String accountName;
    private String tagName;
    /**
     * Filled when read; the link itself is only the pair of account name and tag name.
     */
    private String tagDescription;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public String getTagDescription() {
        return tagDescription;
    }

    public void setTagDescription(String tagDescription) {
        this.tagDescription = tagDescription;
    }
}
