/*
 * Connects the tag logic to classification schemes. Each link is the pair of scheme name and tag
 * name, and DAO calls pass straight through. getEntityName lets the inherited bulk by-name lookup
 * group rows by scheme name.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.ClassificationSchemeTagDAO;
import com.teltavo.dataaccess.dao.IEntityWithTagsSearchablesByNameDAO;
import com.teltavo.dataaccess.dto.ClassificationSchemeTagDTO;
import com.teltavo.dataaccess.key.ClassificationSchemeTagKey;
import com.teltavo.model.Tag;

import java.sql.SQLException;

import javax.inject.Inject;

public class ClassificationSchemeTagManager extends AbstractEntityWithTagsSearchablesByNameManager<ClassificationSchemeTagDTO, ClassificationSchemeTagKey> {

   private final ClassificationSchemeTagDAO dao;

   @Inject
   public ClassificationSchemeTagManager(TagManager tagManager, ClassificationSchemeTagDAO dao) {
      // The raw cast passes the same DAO to the base class, which needs it typed for the by-name
      // query.
      super(tagManager, (IEntityWithTagsSearchablesByNameDAO) dao);
      this.dao = dao;
   }

   protected void delete(ClassificationSchemeTagKey key) throws SQLException {
      dao.delete(key);
   }

   protected void saveOrUpdate(ClassificationSchemeTagDTO dto) throws SQLException {
      dao.saveOrUpdate(dto);
   }

   @Override
   protected ClassificationSchemeTagDTO createDTO(String name, Tag tag) {
      // Only the scheme and tag names are set; the tag description is not copied into the DTO.
      ClassificationSchemeTagDTO dto = new ClassificationSchemeTagDTO();
      dto.setClassificationSchemeName(name);
      dto.setTagName(tag.getName());
      return dto;
   }

   @Override
   protected ClassificationSchemeTagKey createKey(String name, Tag tag) {
      return new ClassificationSchemeTagKey(name, tag.getName());
   }

   @Override
   protected String getEntityName(ClassificationSchemeTagDTO entity) {
      return entity.getClassificationSchemeName();
   }

}
