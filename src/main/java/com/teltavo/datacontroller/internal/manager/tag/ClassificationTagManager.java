/*
 * Connects the tag logic to classifications, keyed by classification name and tag name. Besides
 * the inherited save, delete and bulk by-name reads, it finds classification names for a tag
 * within an optional date range. It also checks whether a classification holds any of a set of
 * tags. SQL errors are rethrown as DataException, carrying the tag or classification name.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.ClassificationTagDAO;
import com.teltavo.dataaccess.dao.IEntityWithTagsSearchablesByNameDAO;
import com.teltavo.dataaccess.dto.ClassificationTagDTO;
import com.teltavo.dataaccess.key.ClassificationTagKey;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

public class ClassificationTagManager extends AbstractEntityWithTagsSearchablesByNameManager<ClassificationTagDTO, ClassificationTagKey> {

   private final ClassificationTagDAO dao;

   @Inject
   public ClassificationTagManager(TagManager tagManager, ClassificationTagDAO dao) {
      super(tagManager, (IEntityWithTagsSearchablesByNameDAO) dao);
      this.dao = dao;
   }

   protected void delete(ClassificationTagKey key) throws SQLException {
      dao.delete(key);
   }

   protected void saveOrUpdate(ClassificationTagDTO dto) throws SQLException {
      dao.saveOrUpdate(dto);
   }

   @Override
   protected ClassificationTagDTO createDTO(String name, Tag tag) {
      // Only the classification and tag names are set; the tag description is not copied into the
      // DTO.
      ClassificationTagDTO dto = new ClassificationTagDTO();
      dto.setClassificationName(name);
      dto.setTagName(tag.getName());
      return dto;
   }

   @Override
   protected ClassificationTagKey createKey(String name, Tag tag) {
      return new ClassificationTagKey(name, tag.getName());
   }

   /**
    * Start and end dates are both nullable and go to the DAO unchanged; the query decides how a
    * missing bound is treated.
    */
   public SortedSet<String> getNamesByTag(String tagName, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
      try {
         return dao.findAllNamesActiveByTag(tagName, startDate, endDate);
      } catch (SQLException e) {
         throw new DataException("Error finding classification names for tag " + tagName, e);
      }
   }

   /**
    * Reduces the tags to their names, so equal names count once. The DAO then answers whether the
    * classification holds any of them.
    */
   public boolean containsAny(String classificationName, Set<Tag> tags) {
      try {
         Set<String> tagNames = Sets.newHashSet();
         for (Tag tag : tags) {
            tagNames.add(tag.getName());
         }
         return dao.containsAny(classificationName, tagNames);
      } catch (SQLException e) {
         throw new DataException("Error finding tags for " + classificationName, e);
      }
   }

   @Override
   protected String getEntityName(ClassificationTagDTO entity) {
      return entity.getClassificationName();
   }
}
