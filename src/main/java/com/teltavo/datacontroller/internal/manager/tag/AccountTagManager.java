/*
 * Connects the generic tag logic to account tags. Each link is identified by the account name and
 * the tag name, and delete and saveOrUpdate pass straight through to the account tag DAO.
 */
package com.teltavo.datacontroller.internal.manager.tag;

import com.teltavo.dataaccess.dao.AccountTagDAO;
import com.teltavo.dataaccess.dao.ITagBaseDAO;
import com.teltavo.dataaccess.dto.AccountTagDTO;
import com.teltavo.dataaccess.key.AccountTagKey;
import com.teltavo.model.Tag;

import java.sql.SQLException;

import javax.inject.Inject;

public class AccountTagManager extends AbstractTagManager<AccountTagDTO, AccountTagKey> {

   private final AccountTagDAO dao;

   @Inject
   public AccountTagManager(TagManager tagManager, AccountTagDAO dao) {
      // The raw cast passes the same DAO to the base class, which uses it for the shared reads.
      super(tagManager, (ITagBaseDAO) dao);
      this.dao = dao;
   }

   protected void delete(AccountTagKey key) throws SQLException {
      dao.delete(key);
   }

   protected void saveOrUpdate(AccountTagDTO dto) throws SQLException {
      dao.saveOrUpdate(dto);
   }

   @Override
   protected AccountTagDTO createDTO(String name, Tag tag) {
      // Only the account and tag names are set; the tag's description is not copied into the DTO.
      AccountTagDTO dto = new AccountTagDTO();
      dto.setAccountName(name);
      dto.setTagName(tag.getName());
      return dto;
   }

   @Override
   protected AccountTagKey createKey(String name, Tag tag) {
      // Built from the same name pair as the DTO, so deleteAll and saveAll address the same link.
      AccountTagKey key = new AccountTagKey();
      key.setAccountName(name);
      key.setTagName(tag.getName());
      return key;
   }

}
