/*
 * Contract for tags on named entities: saving a set of tags for an entity, deleting them, reading
 * them in sorted order, and finding entity names by tag, optionally narrowed to an owner.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.model.Tag;
import com.teltavo.model.TaggableElement;
import com.teltavo.model.TaggableEntity;

import java.util.Set;
import java.util.SortedSet;

public interface ITagManager {

   void saveTags(TaggableElement instance, IUserCredentials credentials);

   void saveTags(TaggableEntity entity, IUserCredentials credentials);

   void saveTags(String name, Set<Tag> tags, IUserCredentials credentials);

   void deleteTags(String name);

   SortedSet<Tag> getTags(String name);

   SortedSet<String> getNamesByTag(String tagName);

   SortedSet<String> getNamesByTagAndOwner(String tagName, String ownerUsername);

}
