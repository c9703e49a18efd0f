/*
 * Shared tag logic for one kind of named entity whose tag links are stored through a DAO. saveTags
 * first registers the tags with the shared TagManager, then deletes the links to current tags that
 * are missing from the new set, and then writes links through saveAll. Reads turn DAO rows into
 * Tag objects built from the tag name and description. Subclasses supply the key and DTO types and
 * the delete and save calls that deleteAll and saveAll loop over. Every SQLException is rethrown
 * as an unchecked DataException that carries the entity or tag name.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.ITagBaseDAO;
import com.teltavo.dataaccess.dto.ITagDTO;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.teltavo.model.TaggableElement;
import com.teltavo.model.TaggableEntity;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

public abstract class AbstractTagManager<D extends ITagDTO, I> implements ITagManager {

   private final TagManager tagManager;
   private final ITagBaseDAO<D, I> dao;

   @Inject
   public AbstractTagManager(TagManager tagManager, ITagBaseDAO<D, I> dao) {
      this.tagManager = tagManager;
      this.dao = dao;
   }

   @Override
   public void saveTags(TaggableElement instance, IUserCredentials credentials) {
      saveTags(instance.getName(), instance.getTags(), credentials);
   }

   @Override
   public void saveTags(TaggableEntity entity, IUserCredentials credentials) {
      saveTags(entity.getName(), entity.getTags(), credentials);
   }

   /**
    * Step 1 runs before any link is deleted or written, so every tag in the set has gone through
    * the TagManager first.
    */
   @Override
   public void saveTags(String name, Set<Tag> tags, IUserCredentials credentials) {
      // Step 1. Create new tags if needed
      tagManager.saveSet(tags, credentials);

      // Step 2. Remove old tags and subtract them from the new tags, so we don't save the same thing again
      Set<Tag> intersectingTags = removeTags(name, tags);
      Set<Tag> tagsToAdd = Sets.difference(tags, intersectingTags);

      // Step 3. Add the remaining new tags
      saveAll(tagsToAdd, name);
   }

   @Override
   public void deleteTags(String name) {
      // Issues one DAO delete per tag the entity has now; an entity with no tags causes no
      // deletes.
      Set<Tag> tags = getTags(name);
      deleteAll(tags, name);
   }

   private Set<Tag> removeTags(String name, Set<Tag> newTags) {
      Set<Tag> oldTags = getTags(name);
      Set<Tag> intersectingTags = Sets.intersection(oldTags, newTags);
      // Leaves only current tags absent from the new set. With old {a,b} and new {b,c}, only the
      // link to a is deleted.
      oldTags.removeAll(newTags);
      deleteAll(oldTags, name);

      return intersectingTags;
   }

   @Override
   public SortedSet<Tag> getTags(String name) {
      List<D> dtos = getAll(name);
      // A TreeSet, so tags come back in Tag's natural order and rows for an equal tag collapse
      // into one. No rows give an empty set.
      SortedSet<Tag> tags = Sets.newTreeSet();
      for (D dto : dtos) {
         Tag tag = new Tag(dto.getTagName(), dto.getTagDescription());
         tags.add(tag);
      }
      return tags;
   }

   private List<D> getAll(String name) {
      try {
         return dao.findAllTagsPresent(name);
      } catch (SQLException e) {
         throw new DataException("Error getting tags for " + name, e);
      }
   }

   @Override
   public SortedSet<String> getNamesByTag(String tagName) {
      try {
         return dao.findAllNamesByTag(tagName);
      } catch (SQLException e) {
         throw new DataException("Error getting names for tag " + tagName, e);
      }
   }

   @Override
   public SortedSet<String> getNamesByTagAndOwner(String tagName, String ownerUsername) {
      try {
         return dao.findNamesByTagAndOwner(tagName, ownerUsername);
      } catch (SQLException e) {
         throw new DataException("Error getting names. Cause: " + e.getMessage(), e);
      }
   }

   /**
    * Keys are built per tag from the entity name. The first failing delete stops the loop, so the
    * tags after it in iteration order are not deleted.
    */
   protected void deleteAll(Set<Tag> tags, String name) {
      try {
         for (Tag tag : tags) {
            I key = createKey(name, tag);
            delete(key);
         }
      } catch (SQLException e) {
         throw new DataException("Error deleting tags " + tags + " for portfolio " + name, e);
      }
   }

   /**
    * Writes one DTO per tag through the subclass's saveOrUpdate. As in deleteAll, a failure stops
    * the loop and is wrapped in DataException.
    */
   private void saveAll(Set<Tag> tags, String name) {
      try {
         for (Tag tag : tags) {
            D dto = createDTO(name, tag);
            saveOrUpdate(dto);
         }
      } catch (SQLException e) {
         throw new DataException("Error saving tags " + tags + " for portfolio " + name, e);
      }
   }

   protected abstract void delete(I key) throws SQLException;

   protected abstract void saveOrUpdate(D dto) throws SQLException;

   /**
    * In the subclasses shown, both the DTO and the key are built from the entity name and the tag
    * name only.
    */
   protected abstract D createDTO(String name, Tag tag);

   protected abstract I createKey(String name, Tag tag);

}
