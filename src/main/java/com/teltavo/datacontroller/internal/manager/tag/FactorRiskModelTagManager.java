/*
 * Connects the tag logic to factor risk models, each link being a model name plus a tag name. It
 * adds a lookup of model names for a tag within an optional date range. It supplies the model name
 * as the grouping key for the inherited bulk by-name read.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.IEntityWithTagsSearchablesByNameDAO;
import com.teltavo.dataaccess.dao.ModelTagDAO;
import com.teltavo.dataaccess.dto.ModelTagDTO;
import com.teltavo.dataaccess.key.ModelTagKey;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;

import java.sql.SQLException;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

public class FactorRiskModelTagManager extends AbstractEntityWithTagsSearchablesByNameManager<ModelTagDTO, ModelTagKey> {

   private final ModelTagDAO dao;

   @Inject
   public FactorRiskModelTagManager(TagManager tagManager, ModelTagDAO dao) {
      // The raw cast passes the same DAO to the base class for the shared and bulk queries.
      super(tagManager, (IEntityWithTagsSearchablesByNameDAO) dao);
      this.dao = dao;
   }

   protected void delete(ModelTagKey key) throws SQLException {
      dao.delete(key);
   }

   @Override
   protected void saveOrUpdate(ModelTagDTO dto) throws SQLException {
      dao.saveOrUpdate(dto);
   }

   @Override
   protected ModelTagDTO createDTO(String name, Tag tag) {
      // Only the model and tag names are set; the tag description is not copied into the DTO.
      ModelTagDTO dto = new ModelTagDTO();
      dto.setModelName(name);
      dto.setTagName(tag.getName());
      return dto;
   }

   @Override
   protected ModelTagKey createKey(String name, Tag tag) {
      // Built from the same name pair as the DTO, so deletes and saves address the same link.
      ModelTagKey key = new ModelTagKey();
      key.setModelName(name);
      key.setTagName(tag.getName());
      return key;
   }

   /**
    * Either date may be null and is passed to the DAO unchanged. Failures become DataException
    * naming the tag.
    */
   public SortedSet<String> getNamesByTag(String tagName, @Nullable LocalDate startDate, @Nullable LocalDate endDate) {
      try {
         return dao.findAllNamesActiveByTag(tagName, startDate, endDate);
      } catch (SQLException e) {
         throw new DataException("Error finding model names for tag " + tagName, e);
      }
   }

   @Override
   protected String getEntityName(ModelTagDTO entity) {
      return entity.getModelName();
   }
}
