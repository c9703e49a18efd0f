/*
 * Stores time-series metadata for attributes. Each metadata object gets a companion data column
 * whose display name is the attribute name with a "dcmd." prefix, and its DTO rows are saved
 * against that column and the column's table. On first save the column is created and given public
 * read-write access plus an ownership change. When the column already exists, the unit type must
 * match before the description is updated. Reading adds the same prefix to query the DAO and
 * strips it from the returned object's name, and SQL failures surface as unchecked DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.AttributeTimeSeriesMetadataDAO;
import com.teltavo.dataaccess.dto.AttributeTimeSeriesMetadataDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.table.DataColumnMetadataDataTableConfiguration;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.datacontroller.internal.dto.factory.AttributeTimeSeriesMetadataDTOConverter;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public final class AttributeTimeSeriesMetadataManager implements IDataManagerSaveUnEncrypted<AttributeTimeSeriesMetadata<?>> {

    private static final Logger LOG = Logger.getLogger(AttributeTimeSeriesMetadataManager.class);

    /**
     * Joined to attribute names with a dot; addColumnPrefixToName and removeColumnPrefixFromName
     * must stay inverse, e.g. "volume" becomes "dcmd.volume" and back.
     */
    private static final String COLUMN_PREFIX = "dcmd";
    
    @Inject private DataColumnDirectoryManager dataColumnDirectoryManager;
    @Inject private AccessModelManager accessModelManager;
    @Inject private AttributeTimeSeriesMetadataDAO attributeTimeSeriesDAO;

    @Inject private AttributeTimeSeriesMetadataDTOConverter factory;

    @Inject private DataTableDirectoryManager dataTableDirectoryManager;
    
    @Override
    public void save(AttributeTimeSeriesMetadata<?> object, IUserCredentials credentials) {
    	// Wraps the single object in a one-element set so both entry points share saveSet's
    	// conversion, column handling and error wrapping.
    	Set<AttributeTimeSeriesMetadata<?>> set = Sets.newHashSet();
    	set.add(object);
    	saveSet(set, credentials);
    }

    @Override
    public void saveSet(Set<? extends AttributeTimeSeriesMetadata<?>> objects, IUserCredentials credentials) {
        // One table configuration, built from the caller's username, is shared by every element;
        // objects are saved one at a time, so a failure on one leaves earlier ones stored and
        // later ones unsaved.
        DataTableConfiguration config = new DataColumnMetadataDataTableConfiguration(credentials.getUsername());
        for (AttributeTimeSeriesMetadata<?> att : objects) {
            try {
                saveAttributeTimeSeriesMetadata(config, att, credentials);
            } catch (SQLException e) {
                String errorMessage = "An error occured while saving AttributeTimeSeriesMetadata " + att.getName();
                // The unchecked DataException carries the failing attribute's name and the SQL
                // cause, and ends the loop.
                throw new DataException(errorMessage, e);
            }
        }
    }

    private <T> Collection<AttributeTimeSeriesMetadataDTO<T>> saveAttributeTimeSeriesMetadata(DataTableConfiguration config,
            AttributeTimeSeriesMetadata<T> att, IUserCredentials credentials) throws SQLException {
        Collection<AttributeTimeSeriesMetadataDTO<T>> dtos = factory.convertToDTOs(att);
        // The column must exist before the DTOs are stamped, since its display table name and
        // column name become each DTO's table name and time-series data name.
        DataColumnDirectoryDTO column = createMetadataColumn(config, att, credentials);
        // save the dtos
        String tableDisplayName = column.getDataTableDisplayName();
        // Translates the column's table display name into the physical table name written onto
        // every DTO.
        String tableName = dataTableDirectoryManager.findTableNameByTableDisplayName(tableDisplayName);
        for (AttributeTimeSeriesMetadataDTO<?> dto : dtos) {
            dto.setDataTableName(tableName);
            dto.setTimeseriesDataName(column.getColumnName());
            attributeTimeSeriesDAO.saveOrUpdate(dto);
        }
        // The stamped DTOs are returned, although saveSet does not use them.
        return dtos;
    }

    private DataColumnDirectoryDTO createMetadataColumn(DataTableConfiguration config, final AttributeTimeSeriesMetadata<?> att, IUserCredentials credentials) throws SQLException {
        final String columnName = addColumnPrefixToName(att.getName());
        // Looks the column up by its prefixed display name; null means this attribute has never
        // been saved.
        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(columnName);
        if (dto == null) { // column doesn't exist, create it
            LOG.debug("creating column " + columnName);
            // New columns are created unencrypted, carrying the attribute's description and unit
            // type.
            DataColumnDirectoryDTO createdDto = dataColumnDirectoryManager.createDataColumn(config, columnName,
                    att.getDescription(), att.getUnitType(), credentials, EncryptionType.NONE, false);
            // Access is changed only on creation; an existing column keeps whatever access model
            // it already has.
            changeAccessModel(credentials, columnName);
            return createdDto;
        }
        //column already exists -- check if unit types are consistent; if not, error
        validateAttributeUnitRemainsTheSame(att, dto);
        // now update description
        return dataColumnDirectoryManager.updateDataColumn(att.getDescription(), dto, credentials);
    }

    /**
     * Removes the DAO rows matching attributeName exactly as given, with no prefix added here,
     * while the data column itself stays; a SQLException becomes a DataException.
     */
    public void delete(String attributeName, IUserCredentials credentials) {
        try {
            // delete the entries of the child table
            attributeTimeSeriesDAO.deleteAllByColumnName(attributeName);
            // Note that we don't delete the column itself
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }
    
    private void changeAccessModel(IUserCredentials credentials, String columnName) {
        // The access model names the caller, leaves its second argument null and grants public
        // read-write; it is saved before the ownership change runs on the same column.
        AccessModel accessModel = new AccessModel(credentials.getUsername(), null, PermissionType.PUBLIC_READ_WRITE);
        accessModelManager.saveAttributeAccessModel(columnName, accessModel, credentials);
        accessModelManager.changeAttributeOwnershipToTeltavo(columnName, credentials);
    }

    private void validateAttributeUnitRemainsTheSame(AttributeTimeSeriesMetadata<?> att, DataColumnDirectoryDTO dto) {
        String oldUnit = dto.getUnitTypeName();
        String newUnit = att.getUnitType().getName();
        // Comparison ignores case, so "USD" against a stored "usd" passes; a null stored unit
        // never matches and throws.
        if (!newUnit.equalsIgnoreCase(oldUnit)) {
            throw new DataException("Cannot save " + att.getName() + " with unit " + newUnit + 
                    " since it previously had unit " + oldUnit);
            }
    }

    /**
     * Package-private; write permission is decided entirely by the column directory manager for
     * the given name.
     */
    boolean canWrite(String name, IUserCredentials credentials) {
        return dataColumnDirectoryManager.canWrite(name, credentials);
    }

    public <T> AttributeTimeSeriesMetadata<T> getAttributeTimeSeriesMetadata(String name,
                                                                             String attributeName) {
        try {
            // Example: name "volume" is queried as "dcmd.volume" together with attributeName.
            String metadataColumnName = addColumnPrefixToName(name);
            List<AttributeTimeSeriesMetadataDTO<T>> dtos = attributeTimeSeriesDAO.findAllByNameAndColumnName(metadataColumnName,
                    attributeName);
            AttributeTimeSeriesMetadata<T> retval = factory.convertToModelObject(dtos);
            // A null from the converter passes through as null; otherwise a copy is returned whose
            // name has the prefix stripped.
            return retval == null ? null : retval.cloneWithDifferentName(removeColumnPrefixFromName(retval.getName()));
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }
    
    private <T>String addColumnPrefixToName(String name) {
        return COLUMN_PREFIX + "." + name;
    }
    
    private String removeColumnPrefixFromName(String columnDisplayName) {
        // Keeps everything after the first dot, so "dcmd.a.b" gives "a.b"; with no dot indexOf
        // returns -1 and the whole string comes back.
        return columnDisplayName.substring(columnDisplayName.indexOf('.') + 1);
    }
}
