package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ITagDTO;

import java.sql.SQLException;
import java.util.List;
import java.util.SortedSet;

/**
 * The DAO of the links between one kind of entity and tags.
 *
 * @param <D> the link DTO
 * @param <I> the link key
 */
public interface ITagBaseDAO<D extends ITagDTO, I> {

    /**
     * The links of the named entity, with their tag names and descriptions.
     */
    List<D> findAllTagsPresent(String name) throws SQLException;

    /**
     * The names of the entities that carry the tag.
     */
    SortedSet<String> findAllNamesByTag(String tagName) throws SQLException;

    /**
     * The names of the entities that carry the tag (any tag when null) and belong to the owner
     * (any owner when null).
     */
    SortedSet<String> findNamesByTagAndOwner(String tagName, String ownerUsername) throws SQLException;
}
