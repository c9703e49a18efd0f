/*
 * Manages aliases that point an attribute column on one date at another column on another date.
 * Resolution follows a chain of aliases recursively until it reaches a column and date with no
 * alias of their own, and it throws on a loop. Saving requires write permission on the source
 * attribute and read permission on the target, then records an occurrence of the source on its
 * date. Deletes remove aliases of an attribute, aliases referencing an attribute (also deleting
 * the referencing attributes through AttributeManager), or aliases by name prefix. Every
 * SQLException is rethrown as a DataException with a message naming the attribute or prefix.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.DataColumnAliasDAO;
import com.teltavo.dataaccess.dto.DataColumnAliasDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.key.DataColumnAliasKey;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.manager.column.DataColumnAlias;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.joda.time.LocalDate;

public class DataColumnAliasManager {
  @Inject
  private DataColumnDirectoryManager dataColumnDirMgr;
  @Inject
  private DataColumnAliasDAO dataColumnAliasDAO;

  @Inject
  private DataColumnOccurrenceManager dataColumnOccurrenceManager;

  @Inject
  private AttributeManager attributeManager;

  /**
   * Resolves the display name to its directory entry and delegates to the DTO overload.
   */
  public DataColumnAlias getAliasColumn(String attName, LocalDate date, IUserCredentials credentials) {
    DataColumnDirectoryDTO dto = getDataColumnDTO(attName);
    return getAliasColumn(dto, date, credentials);
  }

  /**
   * A user without read permission gets null instead of an exception; null also means the column
   * has no alias on that date.
   */
  public DataColumnAlias getAliasColumn(DataColumnDirectoryDTO dto, LocalDate date, IUserCredentials credentials) {
    if (!userCanRead(dto, credentials))
      return null;
    
    try {
      // A fresh set of visited keys for each call lets getAlias detect cycles in the chain.
      Set<DataColumnAliasKey> resolvedAliases = Sets.newHashSet();
      return getAlias(dto, date, resolvedAliases);
    } catch (SQLException e) {
      String errorMessage = String.format("Error retrieving alias for attribute %s and date %s", dto.getColumnDisplayName(), date); //$NON-NLS-1$
      throw new DataException(errorMessage, e);
    }
  }

  /**
   * Both permission checks run before anything is written, so a failed check leaves no partial
   * alias. saveOrUpdate means saving the same attribute and date again replaces the alias target.
   */
  public void saveAlias(String attributeName, String aliasAttributeName, LocalDate date, LocalDate aliasDate, IUserCredentials credentials) {
    validateUserCanWrite(attributeName, credentials);
    validateUserCanRead(aliasAttributeName, credentials);

    DataColumnAliasDTO dto = new DataColumnAliasDTO();
    dto.setColumnDisplayName(attributeName);
    dto.setAliasColumnDisplayName(aliasAttributeName);
    dto.setDate(date);
    dto.setAliasDate(aliasDate);
    try {
      dataColumnAliasDAO.saveOrUpdate(dto);
      DataColumnDirectoryDTO columnDTO = dataColumnDirMgr.getDataColumnByDisplayName(attributeName);
      // After the alias row is saved, an occurrence is recorded for the source attribute on its
      // date.
      dataColumnOccurrenceManager.addOccurrence(columnDTO, date, credentials);
    } catch (SQLException e) {
      String errorMessage = String.format("Error saving alias for attribute %s and date %s", dto.getColumnDisplayName(), date); //$NON-NLS-1$
      throw new DataException(errorMessage, e);
    }
  }

  /**
   * Follows the chain hop by hop, and the set holds every key already followed. Example: A@d1
   * aliases B@d2, which aliases C@d3, which has no alias. The visited keys become {A@d1, B@d2} and
   * the result is DataColumnAlias(C, d3). If A@d1 itself has no alias, the set is still empty and
   * the result is null. A chain A→B→A throws DataException.
   */
  private DataColumnAlias getAlias(DataColumnDirectoryDTO dto, LocalDate date, Set<DataColumnAliasKey> resolvedAliases) throws SQLException {
    // A target column missing from the directory ends the chain with null.
    if (dto == null)
      return null;
    DataColumnAliasKey id = createKey(dto, date);
    // Matching relies on DataColumnAliasKey equality, since the set is a HashSet.
    if (resolvedAliases.contains(id))
      throw new DataException("Loop found while resolving alias for attribute " + dto.getColumnDisplayName() + " and date " + date); //$NON-NLS-1$ //$NON-NLS-2$
    DataColumnAliasDTO alias = dataColumnAliasDAO.findById(id);
    if (alias == null)
      return resolvedAliases.isEmpty() ? null : new DataColumnAlias(dto, date);
    // A key is marked visited only after an alias for it is found.
    resolvedAliases.add(id);
    DataColumnDirectoryDTO aliasDto = getDataColumnDTO(alias.getAliasColumnDisplayName());
    return getAlias(aliasDto, alias.getAliasDate(), resolvedAliases);
  }

  private DataColumnAliasKey createKey(DataColumnDirectoryDTO dto, LocalDate date) {
    DataColumnAliasKey id = new DataColumnAliasKey();
    id.setColumnDisplayName(dto.getColumnDisplayName());
    id.setDate(date);
    return id;
  }

  private DataColumnDirectoryDTO getDataColumnDTO(String attName) {
    return dataColumnDirMgr.getDataColumnByDisplayName(attName);
  }

  /**
   * Removes the single alias keyed by this attribute and date, after the write check.
   */
  public void deleteAliasFor(String attributeName, LocalDate date, IUserCredentials credentials) {
    validateUserCanWrite(attributeName, credentials);

    try {
      DataColumnDirectoryDTO dto = getDataColumnDTO(attributeName);
      DataColumnAliasKey id = createKey(dto, date);
      dataColumnAliasDAO.delete(id);
    } catch (SQLException e) {
      String errorMessage = String.format("Error deleting alias for attribute %s and date %s", attributeName, date); //$NON-NLS-1$
      throw new DataException(errorMessage, e);
    }
  }

  /**
   * Removes the attribute's aliases by name alone, with no date.
   */
  public void deleteAliasFor(String attName, IUserCredentials credentials) {
    validateUserCanWrite(attName, credentials);

    try {
      dataColumnAliasDAO.delete(attName);
    } catch (SQLException e) {
      throw new DataException("Error deleting alias for attribute " + attName, e); //$NON-NLS-1$
    }
  }

  /**
   * Every alias that points at this attribute and date is deleted, and then the attribute that
   * owned it is deleted on its own date. The credentials are only passed on to AttributeManager.
   */
  public void deleteAliasWith(String attributeName, LocalDate date, IUserCredentials credentials) {
    try {
      Collection<DataColumnAliasDTO> referencing = dataColumnAliasDAO.getReferencing(attributeName, date);
      for (DataColumnAliasDTO alias : referencing) {
        dataColumnAliasDAO.delete(alias.getKey());
        attributeManager.delete(alias.getColumnDisplayName(), alias.getDate(), credentials);
      }
    } catch (SQLException e) {
      String errorMessage = String.format("Error deleting alias referencing attribute %s and date %s", attributeName, date); //$NON-NLS-1$
      throw new DataException(errorMessage, e);
    }
  }

  /**
   * Same as the dated overload, but for references to the attribute on any date.
   */
  public void deleteAliasWith(String attributeName, IUserCredentials credentials) {
    try {
      Collection<DataColumnAliasDTO> referencing = dataColumnAliasDAO.getReferencing(attributeName);
      for (DataColumnAliasDTO alias : referencing) {
        dataColumnAliasDAO.delete(alias.getKey());
        attributeManager.delete(alias.getColumnDisplayName(), alias.getDate(), credentials);
      }
    } catch (SQLException e) {
      throw new DataException("Error deleting alias referencing attribute " + attributeName, e); //$NON-NLS-1$
    }
  }

  /**
   * Takes no credentials and performs no permission check; the DAO decides which dates from
   * startDate count.
   */
  public void deleteAliasesWithPrefix(String prefix, LocalDate startDate) {
    try {
      dataColumnAliasDAO.deleteAliasesWithPrefix(prefix, startDate);
    } catch (SQLException e) {
      throw new DataException("Error deleting aliases with prefix " + prefix + " for date " + startDate, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }

  /**
   * Restricted by the DAO to the given date only, as the error message states.
   */
  public void deleteAliasesWithPrefixOnDate(String prefix, LocalDate date) {
    try {
      dataColumnAliasDAO.deleteAliasesWithPrefixOnDate(prefix, date);
    } catch (SQLException e) {
      throw new DataException("Error deleting aliases with prefix " + prefix + " on date " + date, e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Deletes prefixed aliases with no date limit.
   */
  public void deleteAliasesWithPrefix(String prefix) {
    try {
      dataColumnAliasDAO.deleteAliasesWithPrefix(prefix);
    } catch (SQLException e) {
      throw new DataException("Error deleting aliases with prefix " + prefix, e); //$NON-NLS-1$
    }
  }
  
  /**
   * Returns the DAO's list of distinct alias names for the attribute.
   */
  public List<String> getDistinctAliasesForAttribute( String attrName ){
    try {
      return dataColumnAliasDAO.getDistinctAliasesForAttribute(attrName);
    } catch (SQLException e) {
      throw new DataException("Error retreiving alias(es) for attribute Name " + attrName, e); //$NON-NLS-1$
    }
  }
  
  /**
   * Same lookup, limited by the DAO to dates from startDate.
   */
  public List<String> getDistinctAliasesForAttribute( String attrName, LocalDate startDate ){
    try {
      return dataColumnAliasDAO.getDistinctAliasesForAttribute(attrName, startDate);
    } catch (SQLException e) {
      throw new DataException("Error retreiving alias(es) for attribute Name " + attrName + " from startDate " + startDate, e); //$NON-NLS-1$
    }
  }

  /**
   * Resolves the name to its directory entry and runs the write check on it.
   */
  private void validateUserCanWrite(String name, IUserCredentials credentials) {
    DataColumnDirectoryDTO dto = getDataColumnDTO(name);
    validateUserCanWrite(dto, credentials);
  }
  private void validateUserCanWrite(DataColumnDirectoryDTO dto, IUserCredentials credentials) {
    // Throws PermissionViolationException carrying the user name, the WRITE action and the column
    // name.
    if (!AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups()))
      throw PermissionViolationException.unableToPerformAction(credentials.getUser().getUserName(), PermissionViolationException.Action.WRITE, dto.getColumnDisplayName());
  }
  
  private void validateUserCanRead(String name, IUserCredentials credentials) {
    DataColumnDirectoryDTO dto = getDataColumnDTO(name);
    validateUserCanRead(dto, credentials);
  }
  /**
   * Throws PermissionViolationException with the READ action when userCanRead fails.
   */
  private void validateUserCanRead(DataColumnDirectoryDTO dto, IUserCredentials credentials) {
    if (!userCanRead(dto, credentials))
      throw PermissionViolationException.unableToPerformAction(credentials.getUser().getUserName(), PermissionViolationException.Action.READ, dto.getColumnDisplayName());
  }

  /**
   * Read permission is judged by AuthorizationUtils from the column entry, the user and the user's
   * groups.
   */
  private boolean userCanRead(DataColumnDirectoryDTO dto, IUserCredentials credentials) {
    return AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());
  }

  /**
   * The credentials are unused and the DAO alone decides the result.
   */
  public boolean containAliases(Set<String> names, LocalDate date, IUserCredentials credentials) {
    try {
      return dataColumnAliasDAO.containAliases(names, date);
    } catch (SQLException e) {
      throw new DataException("Error retreiving alias(es) for attributes named " + names + " for date " + date, e); //$NON-NLS-1$
    }
  }

}
