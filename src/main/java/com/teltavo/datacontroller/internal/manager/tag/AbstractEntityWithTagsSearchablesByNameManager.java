/*
 * Returns the tags of many entities in one call. A single DAO query fetches tag rows for every
 * requested name, and the subclass's getEntityName says which entity each row belongs to. The rows
 * are then grouped into one tag set per entity name. The save, delete and single-name reads come
 * unchanged from the tag manager base class.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.IEntityWithTagsSearchablesByNameDAO;
import com.teltavo.dataaccess.dto.ITagDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractEntityWithTagsSearchablesByNameManager<D extends ITagDTO, I> extends
    AbstractTagManager<D, I> {

   /**
    * Kept under its narrower type because the bulk by-name query is only on this DAO; the same
    * object is also passed to the base class.
    */
   private final IEntityWithTagsSearchablesByNameDAO<D, I> dao;

   public AbstractEntityWithTagsSearchablesByNameManager(TagManager tagManager,
       IEntityWithTagsSearchablesByNameDAO<D, I> dao) {
      super(tagManager, dao);
      this.dao = dao;
   }

   /**
    * Map of entity name to tags
    * @param names the entity names
    * @return the tags of each entity, keyed by entity name
    */
   public Map<String, Set<Tag>> findAllTagsPresentByNameList(Set<String> names) {
      List<D> all = null;
      try {
         all = dao.findAllTagsPresentByNameList(names);
      } catch (SQLException e) {
         // Wraps the checked SQLException in DataException, which this method does not declare, so
         // callers get an unchecked failure.
         throw new DataException("Error getting tags for entity", e);
      }

      Map<String, Set<Tag>> result = Maps.newHashMap();
      // Rows (A,t1), (A,t2), (B,t1) give {A=[t1,t2], B=[t1]}. A name with no rows gets no entry at
      // all, and repeated tags for one name collapse by Tag equality.
      for (D dto : all) {
         String name = this.getEntityName(dto);
         if (result.get(name) == null) {
            result.put(name, Sets.newHashSet(new Tag(dto.getTagName(), dto.getTagDescription())));
         } else {
            result.get(name).add(new Tag(dto.getTagName(), dto.getTagDescription()));
         }
      }
      return result;
   }

   /**
    * Reads the owning entity's name from a row; the loop above uses it as the grouping key.
    */
   protected abstract String getEntityName(D entity);

}
