/*
 * Serves ITagBaseDAO for accounts from account_tag, looking links up either by account or by tag;
 * name lookups come back as sorted sets, and saving or deleting a link is a single statement.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.AccountTagDTO;
import com.teltavo.dataaccess.key.AccountTagKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.SortedSet;

/**
 * The links between accounts and tags.
 */
public class AccountTagDAO extends AbstractJdbcDAO implements ITagBaseDAO<AccountTagDTO, AccountTagKey> {

    @Override
    public List<AccountTagDTO> findAllTagsPresent(String accountName) throws SQLException {
        // The inner join with tag leaves out a link whose tag has no row in tag; the alias
        // tag_description lets the description fill the bean's property.
        return queryForBeans("SELECT act.account_name, act.tag_name, t.description AS tag_description FROM account_tag act "
                + "JOIN tag t ON t.name = act.tag_name WHERE act.account_name = ? ORDER BY act.tag_name", AccountTagDTO.class, accountName);
    }

    @Override
    public SortedSet<String> findAllNamesByTag(String tagName) throws SQLException {
        // The TreeSet sorts the names and drops any repeats.
        return Sets.newTreeSet(queryForColumn("SELECT account_name FROM account_tag WHERE tag_name = ?", String.class, tagName));
    }

    /**
     * Accounts have no owner, so only the tag (any when null) restricts the names.
     */
    @Override
    public SortedSet<String> findNamesByTagAndOwner(String tagName, String ownerUsername) throws SQLException {
        // The tag is bound twice: a null tag makes the cast test true, so every link matches.
        // DISTINCT keeps an account with several tags to one row, and an account with no tags
        // never appears, since only account_tag is read.
        return Sets.newTreeSet(queryForColumn("SELECT DISTINCT account_name FROM account_tag WHERE CAST(? AS varchar) IS NULL OR tag_name = ?",
                String.class, tagName, tagName));
    }

    public void saveOrUpdate(AccountTagDTO dto) throws SQLException {
        // Saving an existing link does nothing, because any conflict is skipped.
        update("INSERT INTO account_tag (account_name, tag_name) VALUES (?, ?) ON CONFLICT DO NOTHING", dto.getAccountName(), dto.getTagName());
    }

    public void delete(AccountTagKey key) throws SQLException {
        // Nothing is returned, so a caller cannot tell whether a link was removed.
        update("DELETE FROM account_tag WHERE account_name = ? AND tag_name = ?", key.getAccountName(), key.getTagName());
    }
}
