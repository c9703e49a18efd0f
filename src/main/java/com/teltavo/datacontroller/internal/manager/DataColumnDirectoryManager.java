/*
 * Keeps the directory records for data columns (attributes): it looks them up, creates them,
 * updates them, removes them, and turns them into attribute entities or view summaries for a user.
 * Single and batch lookups by display name go through the injected cache. Every other query goes
 * straight to the DAO, and public methods wrap SQLException in the unchecked DataException.
 * Creating a column first saves the owning table through the table directory manager. It then
 * stamps owner, permission and group from the user's default access model and saves through the
 * DAO, recording the last modifying user. Read paths fetch DTOs, keep only those the user can
 * read, load tags for them in one batch by column id, and build results keyed by column display
 * name.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.cache.DataColumnDirectoryCache;
import com.teltavo.dataaccess.dao.DataColumnDirectoryDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectorySummaryDTO;
import com.teltavo.dataaccess.dto.DataTableDirectoryDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.datacontroller.exception.PermissionViolationException;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.manager.validator.NameValidator;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.enums.PermissionType;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.idatacontroller.model.AccessModel;
import com.teltavo.idatacontroller.model.AuthorizedEntity;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.AttributeViewSummary;
import com.teltavo.model.view.CountryAttributeViewSummary;
import com.teltavo.model.view.CurrencyAttributeViewSummary;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class DataColumnDirectoryManager
{
	/**
	 * Prefix for DataException messages. The SQL error text is appended directly after its
	 * trailing space.
	 */
	private static final String UNABLE_TO_RETRIEVE_DATA_COLUMN_DIRECTORY_DATA = "Unable to retrieve data column directory data. ";

	private static final Logger LOG = Logger.getLogger(DataColumnDirectoryManager.class);

	/**
	 * Field-injected and package-visible. It serves every display-name lookup in this class,
	 * single or batch, and clearCaches empties it.
	 */
	@Inject
	DataColumnDirectoryCache dataColumnCache;
	
	
	/**
	 * Field-injected. It loads tags either per display name or in bulk by column ids, and it saves
	 * an entity's tags once the column record has been written.
	 */
	@Inject
	private AttributeTagManager attributeTagManager;
	
	private final DataColumnDirectoryDAO dataColumnDirDAO;

	private final DataTableDirectoryManager dataTableDirectoryManager;

	private final UserManager userManager;
	
	/**
	 * The DAO, table manager and user manager arrive through the constructor, while the cache and
	 * tag manager are injected into fields. All five must be present before any method runs.
	 */
	@Inject
	public DataColumnDirectoryManager(DataColumnDirectoryDAO dataColumnDirDAO, DataTableDirectoryManager dataTableDirectoryManager, UserManager userManager)
	{
		this.dataColumnDirDAO = dataColumnDirDAO;
		this.dataTableDirectoryManager = dataTableDirectoryManager;
		this.userManager = userManager;
	}

	/*
	 * Gets a data column by its displayName from the data column cache.
	 */
	DataColumnDirectoryDTO getDataColumnByDisplayName(String name)
	{
		 // Turns the checked SQLException from the cache into a DataException, so callers such as
		 // canRead and getAttributeEntity need not declare SQL errors.
		 try
		 {
			return dataColumnCache.getColumn(name);
		} 
		catch (SQLException e) 
		{
			throw new DataException(UNABLE_TO_RETRIEVE_DATA_COLUMN_DIRECTORY_DATA+e.getMessage(), e);
		}
	}	

	/**
	 * Batch form of the cached lookup. Callers in this class use only the map's values, passing
	 * them to filterEntities and filterAuthorizedEntities.
	 */
	Map<String, DataColumnDirectoryDTO> getDataColumnsByDisplayNames(Collection<String> names)
    {
        try
        {
            return dataColumnCache.getColumns(names);
        } 
        catch (SQLException e) 
        {
            throw new DataException(UNABLE_TO_RETRIEVE_DATA_COLUMN_DIRECTORY_DATA+e.getMessage(), e);
        }
    }
	
	/**
	 * This method and the query methods after it, through getDataColumnsByTableDisplayName, bypass
	 * the cache and hit the DAO directly. They leave SQLException for the caller to wrap or
	 * propagate.
	 */
	List<DataColumnDirectoryDTO> getDataColumnsByTableType(DataTableType type) throws SQLException
	{
		return dataColumnDirDAO.findAllByTableType(type);
	}
	
	/**
	 * The DAO is given the unit type's getName() value, not the enum itself.
	 */
	List<DataColumnDirectoryDTO> getDataColumnsByUnitType(UnitType type) throws SQLException
	{
		return dataColumnDirDAO.findAllByUnitType(type.getName());
	}
	
	List<DataColumnDirectoryDTO> getDataColumnsByTypeList(List<DataTableType> types) throws SQLException
	{
		return dataColumnDirDAO.findAllByTableTypeList(types);
	}
	
	public List<DataColumnDirectorySummaryDTO> getDataColumnNamesByTypeList(List<DataTableType> types) throws SQLException
	{
		return dataColumnDirDAO.findAllNamesByTableTypeList(types);
	}
	
	Set<DataColumnDirectorySummaryDTO> getDataColumnSummaryByTagAndOwner (List<DataTableType> types, String tagName, String ownerUsername) throws SQLException
	{
		// Rejects a null or empty type list with IllegalArgumentException before any query runs.
		// The owner and tag name are passed unchecked, and the DAO receives owner before tag, the
		// reverse of this method's parameter order.
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(types), "DataTableType list cannot be null nor empty");
		
		return dataColumnDirDAO.findAllByOwnerAndTagDynamic(types, ownerUsername, tagName);
	}
	
	public List<DataColumnDirectorySummaryDTO> getDataColumnNamesByNameList(Collection<String> filterNames) throws SQLException
	{
		return dataColumnDirDAO.findAllNamesByNameList(filterNames);
	}

	/**
	 * Either date bound may be null and is passed to the DAO as given.
	 */
	List<DataColumnDirectoryDTO> getActiveDataColumnsByTypeList(List<DataTableType> types, @Nullable LocalDate startDate, @Nullable LocalDate endDate) throws SQLException
	{
		return dataColumnDirDAO.findAllActiveByTableTypeList(types, startDate, endDate);
	}
	
	List<DataColumnDirectoryDTO> getDataColumnsByTableDisplayName(String tableDisplayName) throws SQLException
	{
		return dataColumnDirDAO.findAllByTableDisplayName(tableDisplayName);
	}
		
	/**
	 * Adds the column under a table display name the caller already knows. No table is saved, and
	 * the column is never sparse.
	 */
	DataColumnDirectoryDTO createDataColumn(String tableDisplayName, String name, String desc, UnitType ut, IUserCredentials credentials, EncryptionType encryption) throws SQLException
	{		
		return saveOrUpdateDataColum(tableDisplayName, name, desc, ut, credentials, encryption, false);
	}
	
	/**
	 * Saves the table described by the configuration first, then puts the column under that
	 * table's display name. The column is not sparse.
	 */
	DataColumnDirectoryDTO createDataColumn(DataTableConfiguration tableConfig, String name, String desc, UnitType ut, IUserCredentials credentials, EncryptionType encryption) throws SQLException
	{
		String tableDisplayName = getTableDisplayNameToInsertColumn(tableConfig, credentials);
		return saveOrUpdateDataColum(tableDisplayName, name, desc, ut, credentials, encryption, false);
	}
	
	/**
	 * Same as the overload above, but the caller chooses the sparse flag. createNewAttributeColumn
	 * goes through this overload.
	 */
	DataColumnDirectoryDTO createDataColumn(DataTableConfiguration tableConfig, String name, String desc, UnitType ut, IUserCredentials credentials, EncryptionType encryption, boolean sparseClause) throws SQLException
	{
		String tableDisplayName = getTableDisplayNameToInsertColumn(tableConfig, credentials);
		return saveOrUpdateDataColum(tableDisplayName, name, desc, ut, credentials, encryption, sparseClause);
	}
	
	/**
	 * Builds a fresh DTO whose physical column name and display name are both the given name. The
	 * unit type and encryption must be non-null, because both are dereferenced. Ownership fields
	 * come from the caller's default access model, and the DTO returned by the DAO replaces the
	 * local one.
	 */
	private DataColumnDirectoryDTO saveOrUpdateDataColum(String tableDisplayName, String name, String desc, UnitType ut, IUserCredentials credentials, EncryptionType encryption, boolean sparseClause) throws SQLException 
	{
		// The access model is looked up by the credential user's name. Its owner, permission type
		// name and shared group become the new column's access fields.
		AccessModel accessModel = userManager.getMyUserDefaultAccessModel(credentials.getUser().getUserName());
		
		DataColumnDirectoryDTO dto = new DataColumnDirectoryDTO();
		
		dto.setDataTableDisplayName(tableDisplayName);
		dto.setColumnName(name);
		dto.setColumnDisplayName(name);
		dto.setColumnDescription(desc);
		// Only CURRENCY and PRICE unit types mark the column as currency aware.
		dto.setCurrencyAware(isCurrencyAware(ut));
		dto.setEncryptionTypeName(encryption.getName());
		dto.setUnitTypeName(ut.toString());
		dto.setIsSparse(sparseClause);

		dto.setOwnerUsername(accessModel.getOwner());	
		dto.setPermissionTypeName(accessModel.getPermissionType().name());
		dto.setGroupName(accessModel.getSharedGroup());
		
		// Goes through saveOrUpdate, so lastModifiedByUser is set before the DAO call.
		dto = saveOrUpdate(dto,credentials);
		
		LOG.debug("Data column " + name + " (for table " + tableDisplayName + ")" + " created");
		return dto;
	}
	
	/**
	 * Calls saveTable every time a column is created from a configuration. The display name of the
	 * table it returns is where the column goes.
	 */
	private String getTableDisplayNameToInsertColumn(DataTableConfiguration tableConfig, IUserCredentials credentials) throws SQLException
	{
		DataTableDirectoryDTO dto = dataTableDirectoryManager.saveTable(tableConfig, credentials);
		return dto.getTableDisplayName();
	}

	/**
	 * Objects.equal compares null-safely. If the description changed, the DTO is updated and
	 * saved, and the DAO's result is returned. If it is unchanged, nothing is saved: only the
	 * generation is increased, by display name and username, and the same DTO is returned. For
	 * example, new "Revenue" against stored "Revenue" only bumps the generation, while null
	 * against "Revenue" saves.
	 */
	DataColumnDirectoryDTO updateDataColumn(String desc, DataColumnDirectoryDTO dto, IUserCredentials credentials) throws SQLException
	{
		if (!Objects.equal(desc, dto.getColumnDescription()))
		{
			dto.setColumnDescription(desc);
			return saveOrUpdate(dto,credentials);
		}
		
		dataColumnDirDAO.increaseGeneration(dto.getColumnDisplayName(), credentials.getUsername());
		return dto;
	}

	/**
	 * Every write through here records the caller's username as the last modifier before the DAO
	 * saves the record.
	 */
	private DataColumnDirectoryDTO saveOrUpdate(DataColumnDirectoryDTO dto, IUserCredentials credentials) throws SQLException
	{
		dto.setLastModifiedByUser(credentials.getUsername());
		return dataColumnDirDAO.saveOrUpdate(dto);
	}
	
	//Returns data column names to currency columns names
	Map<String, String> getDataColumnNameToCurrencyColumnNameMap(String tableName, Collection<String> attNames, LocalDate date)
	{
		Map<String, String> map = new HashMap<>();
		DataColumnDirectoryDTO dataColInfo = null;
		for(String attName : attNames)
		{
			dataColInfo = getDataColumnByDisplayName(attName);
			if (dataColInfo != null)
			{
				map.put(dataColInfo.getColumnName(), dataColInfo.getCurrencyColumnName());
			}
		}	

		return map;
	}
	
	/**
	 * Resolves each name through the cache and maps the record's own display name to its physical
	 * column name. Repeated names collapse into one entry.
	 */
	Map<String, String> getDataColumnDisplayNameToDataColumnNameMap(String tableName, Collection<String> attNames, LocalDate date)
    {
        Map<String, String> map = new HashMap<>();
        DataColumnDirectoryDTO dataColInfo = null;
        for(String attName : attNames)
        {
            dataColInfo = getDataColumnByDisplayName(attName);
            map.put(dataColInfo.getColumnDisplayName(), dataColInfo.getColumnName());
        }   

        return map;
    }
	
	/**
	 * The unit type must be non-null, since equals is called on it.
	 */
	private boolean isCurrencyAware(UnitType ut)
	{
		return (ut.equals(UnitType.CURRENCY) || ut.equals(UnitType.PRICE));
	}

	void removeTableColumn(String attributeName) throws SQLException
	{
		// The lookup goes through the cache, but the delete by column id goes to the DAO.
		DataColumnDirectoryDTO dataColumnDirDTO = getDataColumnByDisplayName(attributeName);
		// Only delete the attribute if exists
		if ( dataColumnDirDTO != null )
		{
			dataColumnDirDAO.superDelete(dataColumnDirDTO.getDataColumnId());
		}
	}

	/**
	 * Clear any caches held by this object. Right now, the only cache is the for data columns.
	 */
	public void clearCaches()
	{
		dataColumnCache.clearCache();
	}

	public boolean canRead(String columnDisplayName, IUserCredentials credentials)
	{
		// The record comes from the cache, and the read decision is made by AuthorizationUtils
		// using the user and groups from the credentials.
		DataColumnDirectoryDTO dto = getDataColumnByDisplayName(columnDisplayName);
		return AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups());
	}

	public boolean canWrite(String columnDisplayName, IUserCredentials credentials)
	{
		// Same as canRead, but checks write access.
		DataColumnDirectoryDTO dto = getDataColumnByDisplayName(columnDisplayName);
		return AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
	}
	
	/**
	 * Attributes should be unique within the system SO we will just get a set of all the columns for the tables
	 */
	public Set<String> getColumnDisplayNames(DataTableConfiguration tableConfig)
	{
		try
		{
 			// A set, so a display name found in several tables is listed once.
 			Set<String> names = Sets.newHashSet();
			List<DataTableDirectoryDTO> tables = dataTableDirectoryManager.findAllByDataTableConfiguration(tableConfig);
			
			for(DataTableDirectoryDTO table: tables)
			{
				// Runs one DAO query per matching table.
				List<DataColumnDirectoryDTO> dataColumns = getDataColumnsByTableDisplayName(table.getTableDisplayName());
				
				for(DataColumnDirectoryDTO column: dataColumns)
				{
					names.add(column.getColumnDisplayName());
				}
			}

			return names;
		}
		catch (SQLException e) 
		{
			throw new DataException(UNABLE_TO_RETRIEVE_DATA_COLUMN_DIRECTORY_DATA+e.getMessage(), e);
		}		
	}

	Collection<DataColumnDirectorySummaryDTO> getForOwner(String ownerUsername, List<DataTableType> assetTypes)
	{
		try
		{
			// Any SQL failure is reported with the owner username in the message.
			return dataColumnDirDAO.findAllByOwnerAndTableTypeList(ownerUsername, assetTypes);
		}
		catch(SQLException ex)
		{
			throw new DataException("Error getting column names for owner " + ownerUsername, ex);
		}
	}

	public boolean columnDisplayNameExists(String displayName)
	{
		try
		{
			// Asks the DAO directly rather than the cache, so the answer reflects the stored
			// records even if the cache has not caught up.
			return dataColumnDirDAO.columnDisplayNameExists(displayName);
		}
		catch (SQLException e) 
		{
			throw new DataException(UNABLE_TO_RETRIEVE_DATA_COLUMN_DIRECTORY_DATA+e.getMessage(), e);
		}
	}

	public List<String> getDataColumnsByUnitTypeAndOwner(UnitType type, String ownerUsername)
	{
		try
		{
			// Queries by the unit type's getName() value together with the owner username.
			return dataColumnDirDAO.findNamesByUnitTypeAndOwner(type.getName(), ownerUsername);
		}
		catch(SQLException ex)
		{
			throw new DataException("Error getting column names for owner " + ownerUsername, ex);
		}
	}
	
	public AttributeEntity getAttributeEntity(String attributeName, NameValidator validator, IUserCredentials credentials)
	{
		DataColumnDirectoryDTO dto = getDataColumnByDisplayName(attributeName);
		// Returns null both when the validator rejects the record and when the user cannot read
		// it. When it does build an entity, that entity's tags are loaded with one lookup by
		// display name.
		if ( validator.isValidName(dto) && AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups()) ) 
		{
			return buildAttributeEntityFromDTO(dto, credentials);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Applies the same validator and read checks as getAttributeEntity. The entity is then wrapped
	 * with the record's owner, group and permission.
	 */
	public AuthorizedEntity<AttributeEntity> getAuthorizedAttributeEntity(String attributeName, NameValidator validator, IUserCredentials credentials)
	{
	    LOG.debug("Requested authorized entity for attribute "+attributeName);
	    
		DataColumnDirectoryDTO dto = getDataColumnByDisplayName(attributeName);
		if ( validator.isValidName(dto) && AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups()) ) 
		{
			return buildAuthorizedAttributeEntityFromDTO(dto, credentials);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Steps run in a fixed order: existence, write permission, unchanged unit, description update
	 * or generation bump, then tags. Any failing check throws before anything is written.
	 */
	public void updateAttributeEntity(AttributeEntity entity, IUserCredentials credentials)
	{
		try
		{
			DataColumnDirectoryDTO dto = getDataColumnByDisplayName(entity.getName());
			
			if(dto == null){
				// An unknown attribute name becomes ModelObjectNotFoundException rather than a
				// DataException.
				throw new ModelObjectNotFoundException("Attribute " + entity.getName() + " does not exist.");
			}
			
			validateUserCanWrite(dto, credentials);
			validateUnitRemainsTheSame(entity, dto);
			updateDataColumn(entity.getDescription(), dto, credentials);
			// Tags are saved only after the column record update succeeds.
			attributeTagManager.saveTags(entity, credentials);
		}
		catch (SQLException ex)
		{
			throw new DataException("Error updating attribute entity for attribute " + entity.getName(), ex);
		}
		
	}
	
	/**
	 * An empty input returns early without calling the tag manager. Otherwise all tags come from a
	 * single query by column ids. The multimap is then read by display name, and Guava's
	 * SetMultimap returns an empty set for a missing key. If two DTOs share a display name, the
	 * later one replaces the earlier in the result.
	 */
	private Map<String, AttributeEntity> buildAttributeEntitiesFromDTOs(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials)
	{
		Map<String, AttributeEntity> entities = Maps.newHashMap();
		
		if ( dtos.isEmpty() )
		{
			return entities;
		}
		else
		{
			Set<Integer> columnIds = getColumnIds(dtos);
			SetMultimap<String, Tag> allTags = attributeTagManager.getTags(columnIds);
			
			for ( DataColumnDirectoryDTO dto : dtos )
			{
				Set<Tag> tags = allTags.get(dto.getColumnDisplayName());
				AttributeEntity entity = buildAttributeEntityFromDTO(dto,tags);
				entities.put(dto.getColumnDisplayName(), entity);
			}
			
			return entities;
		}
	}

    /**
     * Uses the same batched tag loading as buildAttributeEntitiesFromDTOs. Summaries go into a
     * HashSet, so summaries that compare equal collapse into one.
     */
    private Set<AttributeViewSummary> buildAttributeViewSummaryFromDTOs(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials)
    {
        Set<AttributeViewSummary> viewSummaries= Sets.newHashSet();
        
        if ( dtos.isEmpty() )
        {
            return viewSummaries;
        }
        else
        {
            Set<Integer> columnIds = getColumnIds(dtos);
            SetMultimap<String, Tag> allTags = attributeTagManager.getTags(columnIds);
            
            for ( DataColumnDirectoryDTO dto : dtos )
            {
                Set<Tag> tags = allTags.get(dto.getColumnDisplayName());
                AttributeViewSummary viewSummary = buildViewSummaryFromDTO(dto,tags, credentials);
                viewSummaries.add(viewSummary);
            }
            
            return viewSummaries;
        }
    }
    
    /**
     * Same batching pattern, producing country view summaries.
     */
    private Set<CountryAttributeViewSummary> buildCountryAttributeViewSummaryFromDTOs(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials)
    {
        Set<CountryAttributeViewSummary> viewSummaries= Sets.newHashSet();
        
        if ( dtos.isEmpty() )
        {
            return viewSummaries;
        }
        else
        {
            Set<Integer> columnIds = getColumnIds(dtos);
            SetMultimap<String, Tag> allTags = attributeTagManager.getTags(columnIds);
            
            for ( DataColumnDirectoryDTO dto : dtos )
            {
                Set<Tag> tags = allTags.get(dto.getColumnDisplayName());
                CountryAttributeViewSummary viewSummary = buildCountryViewSummaryFromDTO(dto,tags, credentials);
                viewSummaries.add(viewSummary);
            }
            
            return viewSummaries;
        }
    }
    
    /**
     * Same batching pattern, producing currency view summaries.
     */
    private Set<CurrencyAttributeViewSummary> buildCurrencyAttributeViewSummaryFromDTOs(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials)
    {
        Set<CurrencyAttributeViewSummary> viewSummaries= Sets.newHashSet();
        
        if ( dtos.isEmpty() )
        {
            return viewSummaries;
        }
        else
        {
            Set<Integer> columnIds = getColumnIds(dtos);
            SetMultimap<String, Tag> allTags = attributeTagManager.getTags(columnIds);
            
            for ( DataColumnDirectoryDTO dto : dtos )
            {
                Set<Tag> tags = allTags.get(dto.getColumnDisplayName());
                CurrencyAttributeViewSummary viewSummary = buildCurrencyViewSummaryFromDTO(dto,tags, credentials);
                viewSummaries.add(viewSummary);
            }
            
            return viewSummaries;
        }
    }

	/**
	 * Duplicate ids collapse, so the tag query receives each id once.
	 */
	private Set<Integer> getColumnIds(Collection<DataColumnDirectoryDTO> dtos)
	{
		Set<Integer> ids = Sets.newHashSet();
		
		for ( DataColumnDirectoryDTO dto : dtos )
		{
			ids.add(dto.getDataColumnId());
		}
		
		return ids;
	}
	
	/**
	 * Returns null for a null record. Otherwise it makes one tag lookup by display name, unlike
	 * the batched builders.
	 */
	private AttributeEntity buildAttributeEntityFromDTO(DataColumnDirectoryDTO dto, IUserCredentials credentials)
	{
		if(dto != null)
		{
			Set<Tag> tags = attributeTagManager.getTags(dto.getColumnDisplayName());
			return buildAttributeEntityFromDTO(dto, tags);
		}
		return null;
	}
	
	private AttributeEntity buildAttributeEntityFromDTO(DataColumnDirectoryDTO dto, Set<Tag> tags)
	{
		// A record with no stored unit name yields an entity with a null unit type. The encryption
		// name, by contrast, is always parsed.
		UnitType unitType = null;
		if ( dto.getUnitTypeName() != null )
		{
			unitType = UnitType.fromName(dto.getUnitTypeName());
		}
		
		EncryptionType encryptionType = EncryptionType.fromName(dto.getEncryptionTypeName());
		
		return new AttributeEntity( dto.getColumnDisplayName(), dto.getColumnDescription(), unitType, tags, encryptionType);
	}

    private AttributeViewSummary buildViewSummaryFromDTO(DataColumnDirectoryDTO dto, Set<Tag> tags, IUserCredentials credentials)
    {   
        // Write access is worked out for each record, so the summary can show whether the current
        // user may edit it.
        Boolean userCanWrite = AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
        // Unlike buildAttributeEntityFromDTO, this does not check for a null unit name before
        // parsing it.
        UnitType unitType = UnitType.fromName(dto.getUnitTypeName());
        return new AttributeViewSummary(dto.getColumnDisplayName(), dto.getOwnerUsername(), dto.getGroupName(), tags, userCanWrite, unitType);
    }
    
    private CountryAttributeViewSummary buildCountryViewSummaryFromDTO(DataColumnDirectoryDTO dto, Set<Tag> tags, IUserCredentials credentials)
    {   
        Boolean userCanWrite = AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
        UnitType unitType = UnitType.fromName(dto.getUnitTypeName());
        return new CountryAttributeViewSummary(dto.getColumnDisplayName(), dto.getOwnerUsername(), dto.getGroupName(), tags, userCanWrite);
    }
    
    private CurrencyAttributeViewSummary buildCurrencyViewSummaryFromDTO(DataColumnDirectoryDTO dto, Set<Tag> tags, IUserCredentials credentials)
    {   
        Boolean userCanWrite = AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
        UnitType unitType = UnitType.fromName(dto.getUnitTypeName());
        return new CurrencyAttributeViewSummary(dto.getColumnDisplayName(), dto.getOwnerUsername(), dto.getGroupName(), tags, userCanWrite);
    }
	
	private AuthorizedEntity<AttributeEntity> buildAuthorizedAttributeEntityFromDTO(DataColumnDirectoryDTO dto, IUserCredentials credentials)
	{
		// A null record leads to a null result rather than an exception.
		AttributeEntity entity = buildAttributeEntityFromDTO(dto, credentials);
		if ( entity == null )
		{
			return null;
		}
		
		return buildAuthorizedAttributeEntityFromDTO(dto, entity);
	}
	
	private AuthorizedEntity<AttributeEntity> buildAuthorizedAttributeEntityFromDTO(DataColumnDirectoryDTO dto, AttributeEntity entity)
	{
		// Rebuilds the access model from the stored owner, group and permission name. Enum valueOf
		// throws IllegalArgumentException if the stored name matches no PermissionType constant.
		AccessModel accessModel = new AccessModel(dto.getOwnerUsername(), dto.getGroupName(), PermissionType.valueOf(dto.getPermissionTypeName()));
		return new AuthorizedEntity<AttributeEntity>(entity, accessModel);
	}

	/**
	 * Keeps the input order and drops each record the user cannot read.
	 */
	List<DataColumnDirectoryDTO> filterDTOs(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials)
	{
		List<DataColumnDirectoryDTO> entities = new ArrayList<>();
		
		for ( DataColumnDirectoryDTO dto : dtos )
		{
			if ( AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups()) )
			{
				entities.add(dto);
			}
		}
		
		return entities;
	}

	/**
	 * Loads every column of the given table types, then filters them and builds entities through
	 * filterEntities.
	 */
	public Set<AttributeEntity> getAttributeEntities(List<DataTableType> types, IUserCredentials credentials)
	{
		try
		{
			List<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types);
			return filterEntities(dtos, credentials);
		}
		catch(SQLException ex)
		{
			throw new DataException("Error getting attribute entities", ex);
		}
	}
	
	/**
	 * The pipeline is: query by table types, keep readable records, batch-load tags, then build
	 * country summaries.
	 */
	public Set<CountryAttributeViewSummary> getCountryAttributeViewSummaries(List<DataTableType> types, IUserCredentials credentials)
    {
		try
		{
			List<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types);
		    List<DataColumnDirectoryDTO> dtosUserCanread = filterDTOs(dtos, credentials);
		    return buildCountryAttributeViewSummaryFromDTOs(dtosUserCanread, credentials);
		}
		catch(SQLException ex)
		{
			throw new DataException("Error getting attribute summaries", ex);
		}
    }
	
	/**
	 * The same pipeline, ending in currency summaries.
	 */
	public Set<CurrencyAttributeViewSummary> getCurrencyAttributeViewSummaries(List<DataTableType> types, IUserCredentials credentials)
    {
        try
        {
            List<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types);
            List<DataColumnDirectoryDTO> dtosUserCanread = filterDTOs(dtos, credentials);
            return buildCurrencyAttributeViewSummaryFromDTOs(dtosUserCanread, credentials);
        }
        catch(SQLException ex)
        {
            throw new DataException("Error getting attribute summaries", ex);
        }
    }
	
	/**
	 * The same pipeline, ending in generic attribute view summaries.
	 */
	public Set<AttributeViewSummary> getAttributeViewSummaries(List<DataTableType> types, IUserCredentials credentials)
    {
        try
        {
            List<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types);
            List<DataColumnDirectoryDTO> dtosUserCanread = filterDTOs(dtos, credentials);
            return buildAttributeViewSummaryFromDTOs(dtosUserCanread, credentials);
        }
        catch(SQLException ex)
        {
            throw new DataException("Error getting attribute summaries", ex);
        }
    }

	/**
	 * The map keyed by display name is flattened into a set of its values.
	 */
	private Set<AttributeEntity> filterEntities(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials)
	{
		List<DataColumnDirectoryDTO> canRead = filterDTOs(dtos, credentials);
		Map<String, AttributeEntity> entities = buildAttributeEntitiesFromDTOs(canRead, credentials);
		return Sets.newHashSet(entities.values());
	}

	/**
	 * Groups readable entities by owner username. Each entity is found in the built map by its
	 * display name. ArrayListMultimap keeps duplicate values under the same key.
	 */
	public Multimap<String, AttributeEntity> getAttributeEntitiesByOwner(List<DataTableType> types, IUserCredentials credentials)
	{
		try
		{
			Collection<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types, credentials);
			Map<String, AttributeEntity> entities = buildAttributeEntitiesFromDTOs(dtos, credentials);
			Multimap<String, AttributeEntity> multimap = ArrayListMultimap.create();
			
			for ( DataColumnDirectoryDTO dto : dtos )
			{
				multimap.put(dto.getOwnerUsername(), entities.get(dto.getColumnDisplayName()));
			}
			
			return multimap;
		}
		catch(SQLException ex)
		{
			throw new DataException("Error getting attribute entities", ex);
		}
	}

	/**
	 * Private overload that returns only the records the credentials allow the user to read.
	 */
	private Collection<DataColumnDirectoryDTO> getDataColumnsByTypeList(List<DataTableType> types, IUserCredentials credentials) throws SQLException
	{
		List<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types);
		return filterDTOs(dtos, credentials);
	}

	/**
	 * Same as getAttributeEntitiesByOwner, but keyed by group name. ArrayListMultimap accepts a
	 * null group name as a key.
	 */
	public Multimap<String, AttributeEntity> getAttributeEntitiesByGroup(List<DataTableType> types, IUserCredentials credentials)
	{
		try
		{
			Collection<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types, credentials);
			Map<String, AttributeEntity> entities = buildAttributeEntitiesFromDTOs(dtos, credentials);
			Multimap<String, AttributeEntity> multimap = ArrayListMultimap.create();
			
			for ( DataColumnDirectoryDTO dto : dtos )
			{
				multimap.put(dto.getGroupName(), entities.get(dto.getColumnDisplayName()));
			}
			
			return multimap;
		}
		catch(SQLException ex)
		{
			throw new DataException("Error getting attribute entities", ex);
		}
	}

	/**
	 * Loads every column of the given types, keeps the readable ones and wraps each with its
	 * access model.
	 */
	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(List<DataTableType> types, IUserCredentials credentials)
	{
		try
		{
			List<DataColumnDirectoryDTO> dtos = getDataColumnsByTypeList(types);
			return filterAuthorizedEntities(dtos, credentials);
		}
		catch(SQLException ex)
		{
			throw new DataException("Error getting attribute entities", ex);
		}
	}
	
	/**
	 * Produces one wrapped entity for each readable record, pairing the entity built by display
	 * name with that record's stored access fields.
	 */
	private Set<AuthorizedEntity<AttributeEntity>> filterAuthorizedEntities(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials)
	{
		Set<AuthorizedEntity<AttributeEntity>> retVal = Sets.newHashSet();
		List<DataColumnDirectoryDTO> canRead = filterDTOs(dtos, credentials);
		Map<String, AttributeEntity> entities = buildAttributeEntitiesFromDTOs(canRead, credentials);
		for(DataColumnDirectoryDTO dto: canRead)
		{
			AuthorizedEntity<AttributeEntity> authorizedEntity = buildAuthorizedAttributeEntityFromDTO(dto, entities.get(dto.getColumnDisplayName()));
			retVal.add(authorizedEntity);
		}
		
		return retVal;
	}

	/**
	 * The names are resolved in one batch through the cache. Only the records found are filtered
	 * and built.
	 */
	public Set<AttributeEntity> getAttributeEntities(Set<String> names, IUserCredentials credentials)
	{
		Map<String, DataColumnDirectoryDTO> dtos = getDataColumnsByDisplayNames(names);
		return filterEntities(dtos.values(), credentials);
	}
	
	/**
	 * Batch cache lookup by name, then the same filtering and wrapping as the type-based overload.
	 */
	public Set<AuthorizedEntity<AttributeEntity>> getAttributeAuthorizedEntities(Set<String> names, IUserCredentials credentials)
	{
		Map<String, DataColumnDirectoryDTO> dtos = getDataColumnsByDisplayNames(names);
		return filterAuthorizedEntities(dtos.values(), credentials);
	}

	void createEntity(DataTableConfiguration tableConfig, AttributeEntity entity, IUserCredentials credentials)
	{
		// The existing record decides the path. If there is one, the unit and encryption must
		// match before anything is written. If there is none, a new column and table entry are
		// created.
		DataColumnDirectoryDTO dto = getDataColumnByDisplayName(entity.getName());
		if(dto != null)
		{
			AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
			validateCanBeUpdated(entity);
		}
		
		try
		{
			// For an existing record, createDataColumn runs validateUserCanWrite, which throws a
			// PermissionViolationException if the user lacks write access. Tags are saved only
			// after the column step succeeds.
			createDataColumn(dto, tableConfig, entity, credentials, false);
			attributeTagManager.saveTags(entity, credentials);
		}
		catch(SQLException ex)
		{
			throw new DataException("Error creating attribute entity: " + entity.getName(), ex);
		}
	}
	
	/**
	 * Fetches the stored record again from the cache. It rejects a change of unit type or
	 * encryption type with DataException. Both comparisons ignore case, so "currency" against
	 * "CURRENCY" passes.
	 */
	private void validateCanBeUpdated(AttributeEntity attEntity)
	{
		DataColumnDirectoryDTO dto = getDataColumnByDisplayName(attEntity.getName());
		String unitType = attEntity.getUnitType().getName();
		String oldUnitType = dto.getUnitTypeName();
		String oldEncryptionTypeName = dto.getEncryptionTypeName();
		String encryptionTypeName = attEntity.getEncryptionType().getName();
		
		if (!unitType.equalsIgnoreCase(oldUnitType))
		{
			String message = "Cannot update entity %s. Changing Unit Type from %s to %s is not allowed.";
			throw new DataException(String.format(message, attEntity.getName(), oldUnitType, unitType));
		}
		
		if (!oldEncryptionTypeName.equalsIgnoreCase(encryptionTypeName))
		{
			String message = "Cannot update entity %s. Changing Encryption Type from %s to %s is not allowed.";
			throw new DataException(String.format(message, attEntity.getName(), oldEncryptionTypeName, encryptionTypeName));
		}
	}

	/**
	 * A null record means the column is created, possibly sparse, and the DAO's result is
	 * returned. An existing record is checked for write access and updated, and the passed-in
	 * record is returned, not the result of the save.
	 */
	DataColumnDirectoryDTO createDataColumn(DataColumnDirectoryDTO dto, DataTableConfiguration config, AttributeEntity entity, IUserCredentials credentials, boolean sparse) throws SQLException
	{
		if(dto == null)
		{
			return createNewAttributeColumn(config, entity, credentials, sparse);
		}
		
		validateUserCanWrite(dto, credentials);
		updateAttributeColumn(entity, dto, credentials);
		
		return dto;
	}

	/**
	 * Unit and encryption are both validated before any write, so a mismatch leaves the stored
	 * description and generation untouched.
	 */
	private void updateAttributeColumn(AttributeEntity entity, DataColumnDirectoryDTO dto, IUserCredentials credentials) throws SQLException
	{
		validateUnitRemainsTheSame(entity, dto);
		validateEncryptionRemainsTheSame(entity, dto);
		updateDataColumn(entity.getDescription(), dto, credentials);
	}

	/**
	 * Goes through the configuration overload, so the table is saved before the column is added.
	 */
	private DataColumnDirectoryDTO createNewAttributeColumn(DataTableConfiguration tableHelper, AttributeEntity entity, IUserCredentials credentials, boolean sparse) throws SQLException
	{
		String name = entity.getName();
		UnitType ut = entity.getUnitType();
		String desc = entity.getDescription();
		LOG.debug("creating column " + name);
		return createDataColumn(tableHelper, name, desc, ut, credentials, entity.getEncryptionType(), sparse);
	}

	private void validateEncryptionRemainsTheSame(AttributeEntity entity, DataColumnDirectoryDTO dto)
	{
		// Compares encryption names ignoring case. The message shows the old level parsed back
		// through EncryptionType.fromName.
		if(!dto.getEncryptionTypeName().equalsIgnoreCase(entity.getEncryptionType().getName()))
		{
			throw new DataException("Cannot save " + entity.getName() + " with encryption level " + entity.getEncryptionType() + " since it previously had encryption level " + EncryptionType.fromName(dto.getEncryptionTypeName()));
		}
	}

	private void validateUnitRemainsTheSame(AttributeEntity entity, DataColumnDirectoryDTO dto)
	{
		// Compares the stored unit name with the entity's unit getName(), ignoring case. The
		// entity's unit type must be non-null.
		String oldUnit = dto.getUnitTypeName();
		String attributeUnit = entity.getUnitType().getName();
		
		if(!attributeUnit.equalsIgnoreCase(oldUnit))
		{
			throw new DataException("Cannot save " + entity.getName() + " with unit " + attributeUnit + " since it previously had unit " + oldUnit);
		}
	}

	void validateUserCanWrite(DataColumnDirectoryDTO dto, IUserCredentials credentials)
	{
		// Throws PermissionViolationException for a WRITE action, naming the user and the column
		// display name.
		if(!AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups()))
		{
			throw PermissionViolationException.unableToPerformAction(credentials.getUser().getUserName(),
					PermissionViolationException.Action.WRITE, dto.getColumnDisplayName());
		}
	}

	public int deleteByDataTableId(Integer dataTableId) throws SQLException
	{
		// Passes the table id to the DAO and returns its integer result as given.
		return dataColumnDirDAO.deleteByDataTableId(dataTableId);
	}
}
