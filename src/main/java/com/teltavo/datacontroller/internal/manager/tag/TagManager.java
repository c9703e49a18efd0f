/*
 * Reads and writes tags through TagDAO, turning each TagDTO row into a Tag with the same name and
 * description and wrapping any SQLException in the unchecked DataException. Saving goes through
 * saveSet, which loads every stored tag once via getSet and inserts only the tags absent from that
 * set; delete refuses tags that are missing or still in use before removing them.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.TagDAO;
import com.teltavo.dataaccess.dto.TagDTO;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class TagManager {
    private static final Logger LOG = Logger.getLogger(TagManager.class);

    private final TagDAO tagDAO_;

    @Inject
    public TagManager(final TagDAO tagDAO) {
        this.tagDAO_ = tagDAO;
    }

    public Tag get(String tagName) {
        try {
            TagDTO dto = this.tagDAO_.findByName(tagName);
            if (dto == null) {
                // A missing tag yields null rather than an exception.
                return null;
            } else {
                return new Tag(dto.getName(), dto.getDescription());
            }
        } catch (SQLException ex) {
            throw new DataException("Error getting tag " + tagName, ex);
        }
    }

    public SortedSet<Tag> getSet() {
        try {
            // A TreeSet without a comparator orders tags by Tag's natural ordering, so rows that
            // compare equal collapse into one element.
            SortedSet<Tag> tags = new TreeSet<Tag>();
            List<TagDTO> dtos = this.tagDAO_.findAll();
            for (TagDTO dto : dtos) {
                tags.add(new Tag(dto.getName(), dto.getDescription()));
            }
            return tags;
        } catch (SQLException ex) {
            throw new DataException("Error getting tags", ex);
        }
    }

    public void save(Tag tag, IUserCredentials credentials) {
        saveSet(Collections.singleton(tag), credentials);
    }

    /**
     * Saves the tags that are not yet in the database.
     */
    public void saveSet(final Set<? extends Tag> tags,
            final IUserCredentials credentials) {
        // Get the tags in the DB
        Set<Tag> existingTags = getSet();

        for (Tag tag : tags) {
            // The null check runs inside the loop, so tags earlier in iteration order are already
            // saved when a later null throws.
            if (tag == null) {
                throw new IllegalArgumentException("One of the tags to save is null");
            }
            // Membership is tested against the snapshot taken before the loop, using the TreeSet's
            // comparison; tags already stored are skipped and never rewritten.
            if (!existingTags.contains(tag)) {
                saveTagWithoutCheck(tag);
                LOG.info("Tag " + tag.getName() + " saved to database");
            }
        }
    }

    public void delete(final String tagName, final String userId) {
        try {
            // Order of checks: a missing tag raises ModelObjectNotFoundException, a tag still in
            // use raises IllegalArgumentException, and only otherwise is the row deleted.
            if (tagDAO_.findByName(tagName) == null) {
                throw new ModelObjectNotFoundException(String.format("Tag %s does not exist in database", tagName));
            } else if (tagDAO_.hasUsages(tagName)) {
                throw new IllegalArgumentException(String.format("Tag %s cannot be deleted because it is being used.", tagName));
            }
            tagDAO_.deleteByTagName(tagName);
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    private void saveTagWithoutCheck(final Tag tag) {
        TagDTO dto = new TagDTO();
        dto.setName(tag.getName());
        dto.setDescription(tag.getDescription());
        try {
            // Performs no existence check itself; saveSet does that before calling here.
            this.tagDAO_.saveOrUpdate(dto);
        } catch (SQLException ex) {
            throw new DataException("Error saving tag "+tag.getName(), ex);
        }
    }
}
