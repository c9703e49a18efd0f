/*
 * Maintains the links between classification schemes and tags, reading them joined with tag so
 * each row carries the tag's description. Lookups go by one scheme name, a set of names, or a tag,
 * and the name-only lookups return sorted sets. A link insert or delete that actually changes a
 * row is followed by a second update on classification_scheme with a new value from
 * classification_generation_seq. A call that changes nothing leaves the generation alone.
 */
package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ClassificationSchemeTagDTO;
import com.teltavo.dataaccess.key.ClassificationSchemeTagKey;
import com.teltavo.db.commons.dao.AbstractJdbcDAO;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * The links between classification schemes and tags. Adding or removing a link raises the scheme's
 * generation, since tags are part of the cached scheme entity.
 */
public class ClassificationSchemeTagDAO extends AbstractJdbcDAO
        implements IEntityWithTagsSearchablesByNameDAO<ClassificationSchemeTagDTO, ClassificationSchemeTagKey> {

    /**
     * The inner join means a link appears only if its tag row exists. The trailing space lets
     * callers append WHERE.
     */
    private static final String SELECT = "SELECT st.classification_scheme_name, st.tag_name, t.description AS tag_description "
            + "FROM classification_scheme_tag st JOIN tag t ON t.name = st.tag_name ";
    /**
     * Binds the scheme name. It draws from the same sequence used for classification occurrence
     * generations.
     */
    private static final String RAISE_GENERATION =
            "UPDATE classification_scheme SET generation = nextval('classification_generation_seq') WHERE name = ?";

    @Override
    public List<ClassificationSchemeTagDTO> findAllTagsPresent(String schemeName) throws SQLException {
        return queryForBeans(SELECT + "WHERE st.classification_scheme_name = ? ORDER BY st.tag_name", ClassificationSchemeTagDTO.class,
                schemeName);
    }

    @Override
    public List<ClassificationSchemeTagDTO> findAllTagsPresentByNameList(Set<String> schemeNames) throws SQLException {
        // The whole set is bound as one varchar array for ANY, so an empty set matches nothing.
        // Rows of one scheme come out adjacent, ordered by tag.
        return queryForBeans(SELECT + "WHERE st.classification_scheme_name = ANY(?) ORDER BY st.classification_scheme_name, st.tag_name",
                ClassificationSchemeTagDTO.class, array("varchar", schemeNames));
    }

    public List<ClassificationSchemeTagDTO> findAllByTag(String tagName) throws SQLException {
        return queryForBeans(SELECT + "WHERE st.tag_name = ? ORDER BY st.classification_scheme_name", ClassificationSchemeTagDTO.class,
                tagName);
    }

    @Override
    public SortedSet<String> findAllNamesByTag(String tagName) throws SQLException {
        // TreeSet sorts the names naturally and drops duplicates.
        return Sets.newTreeSet(queryForColumn("SELECT classification_scheme_name FROM classification_scheme_tag WHERE tag_name = ?",
                String.class, tagName));
    }

    @Override
    public SortedSet<String> findNamesByTagAndOwner(String tagName, String ownerUsername) throws SQLException {
        // A null tag or null owner switches that filter off. Each value is bound twice because it
        // appears twice, and the CAST types a null parameter. With both null, every tagged scheme
        // that has an authorization row comes back. DISTINCT removes repeats from schemes with
        // several tags.
        return Sets.newTreeSet(queryForColumn("SELECT DISTINCT s.name FROM classification_scheme s "
                + "JOIN classification_scheme_tag st ON st.classification_scheme_name = s.name "
                + "JOIN entity_authorization_view a ON a.authorization_id = s.authorization_id "
                + "WHERE (CAST(? AS varchar) IS NULL OR st.tag_name = ?) AND (CAST(? AS varchar) IS NULL OR a.owner_username = ?)",
                String.class, tagName, tagName, ownerUsername, ownerUsername));
    }

    public void saveOrUpdate(ClassificationSchemeTagDTO dto) throws SQLException {
        // For an existing link, ON CONFLICT DO NOTHING reports 0 rows, which skips the generation
        // bump.
        if (update("INSERT INTO classification_scheme_tag (classification_scheme_name, tag_name) VALUES (?, ?) ON CONFLICT DO NOTHING",
                dto.getClassificationSchemeName(), dto.getTagName()) > 0) {
            update(RAISE_GENERATION, dto.getClassificationSchemeName());
        }
    }

    public int delete(ClassificationSchemeTagKey key) throws SQLException {
        int rows = update("DELETE FROM classification_scheme_tag WHERE classification_scheme_name = ? AND tag_name = ?",
                key.getClassificationSchemeName(), key.getTagName());
        // Only a real removal raises the generation; deleting an absent link returns 0 and changes
        // nothing.
        if (rows > 0) {
            update(RAISE_GENERATION, key.getClassificationSchemeName());
        }
        return rows;
    }
}
