/*
 * Keeps the tag catalogue: listing, looking up and upserting tags by name, checking through a
 * database function whether any entity uses a tag, and deleting by name.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.TagDTO;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;

import java.sql.SQLException;
import java.util.List;

public class TagDAO extends AbstractJdbcDAO {
    /**
     * The trailing space lets the WHERE and ORDER BY clauses be appended.
     */
    private static final String SELECT = "SELECT tag_id, name, description FROM tag ";

    public List<TagDTO> findAll() throws SQLException {
        return queryForBeans(SELECT + "ORDER BY name", TagDTO.class);
    }

    public TagDTO findByName(String name) throws SQLException {
        return queryForBean(SELECT + "WHERE name = ?", TagDTO.class, name);
    }

    public void saveOrUpdate(TagDTO tag) throws SQLException {
        // An existing tag keeps its tag_id and name; only its description is replaced.
        update("INSERT INTO tag (name, description) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET description = EXCLUDED.description",
                tag.getName(), tag.getDescription());
    }

    /**
     * Whether any entity carries the tag, in any of the link tables that refer to tag.
     */
    public boolean hasUsages(String name) throws SQLException {
        // The usage test runs entirely inside the database function tag_has_usages.
        return queryForValue("SELECT tag_has_usages(?)", Boolean.class, name);
    }

    public void deleteByTagName(String name) throws SQLException {
        // This delete does not itself consult hasUsages; that check is a separate call.
        update("DELETE FROM tag WHERE name = ?", name);
    }
}
