/*
 * Tag manager for data columns, which are linked to tags by column display name. On top of the
 * shared save, delete and read flow, it offers name lookups narrowed by table type and by an
 * optional date range. It also checks whether an attribute has any of a set of tags, and reads
 * tags in bulk by column id, grouped under each column's display name. Every SQLException is
 * wrapped in DataException, with the inputs in the message.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.DataColumnTagDAO;
import com.teltavo.dataaccess.dao.ITagBaseDAO;
import com.teltavo.dataaccess.dto.DataColumnTagDTO;
import com.teltavo.dataaccess.key.DataColumnTagKey;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

public class AttributeTagManager extends AbstractTagManager<DataColumnTagDTO, DataColumnTagKey> {

   private final DataColumnTagDAO dao;

   @Inject
   public AttributeTagManager(TagManager tagManager, DataColumnTagDAO dao) {
      super(tagManager, (ITagBaseDAO) dao);
      this.dao = dao;
   }

   @Override
   protected void delete(DataColumnTagKey key) throws SQLException {
      dao.delete(key);
   }

   @Override
   protected void saveOrUpdate(DataColumnTagDTO dto) throws SQLException {
      dao.saveOrUpdate(dto);
   }

   @Override
   protected DataColumnTagDTO createDTO(String name, Tag tag) {
      DataColumnTagDTO dto = new DataColumnTagDTO();
      // The display name, not a numeric column id, identifies the column in both the DTO and the
      // key.
      dto.setColumnDisplayName(name);
      dto.setTagName(tag.getName());
      return dto;
   }

   @Override
   protected DataColumnTagKey createKey(String name, Tag tag) {
      return new DataColumnTagKey(name, tag.getName());
   }

   /**
    * An overload alongside the inherited getNamesByTag(String). It delegates to a DAO query that
    * takes both the tag name and the list of table types.
    */
   public SortedSet<String> getNamesByTag(String tagName, List<DataTableType> tableTypes) {
      try {
         return dao.findAllNamesByTagAndTableType(tagName, tableTypes);
      } catch (SQLException e) {
         throw new DataException("Error finding attribute names for tag " + tagName + " and table types " + tableTypes, e);
      }
   }

   /**
    * Adds optional start and end dates to the table-type lookup. Either date may be null, and the
    * DAO query decides how null is treated.
    */
   public SortedSet<String> getNamesByTag(String tagName, List<DataTableType> tableTypes, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
      try {
         return dao.findAllNamesActiveByTagAndTableType(tagName, tableTypes, startDate, endDate);
      } catch (SQLException e) {
         throw new DataException("Error finding attribute names for tag " + tagName, e);
      }
   }

   /**
    * Reduces the tags to their names before the DAO check, so two Tag objects with the same name
    * are sent once. The answer comes entirely from the DAO.
    */
   public boolean containsAny(String attributeName, Set<Tag> underlyingAttributeTags) {
      try {
         Set<String> tagNames = Sets.newHashSet();
         for (Tag tag : underlyingAttributeTags) {
            tagNames.add(tag.getName());
         }
         return dao.containsAny(attributeName, tagNames);
      } catch (SQLException e) {
         throw new DataException("Error finding tags for " + attributeName, e);
      }
   }

   /**
    * Overloads the inherited getTags by taking column ids. The HashMultimap keeps each (display
    * name, tag) pair once, so columns that share a display name pool their tags. Rows (Price,t1),
    * (Price,t1), (Close,t2) give Price=[t1] and Close=[t2].
    */
   public SetMultimap<String, Tag> getTags(Set<Integer> columnIds) {
      HashMultimap<String, Tag> map = HashMultimap.create();
      List<DataColumnTagDTO> all = getAll(columnIds);
      for (DataColumnTagDTO dto : all) {
         Tag tag = new Tag(dto.getTagName(), dto.getTagDescription());
         map.put(dto.getColumnDisplayName(), tag);
      }
      return map;
   }

   private List<DataColumnTagDTO> getAll(Set<Integer> columnIds) {
      try {
         return dao.findAllTagsPresent(columnIds);
      } catch (SQLException e) {
         throw new DataException("Error getting tags for columns " + columnIds, e);
      }
   }

}
