package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.DataFactorColumnDAO;
import com.teltavo.dataaccess.dao.FactorDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataColumnDirectorySummaryDTO;
import com.teltavo.dataaccess.dto.DataFactorColumnDTO;
import com.teltavo.dataaccess.dto.FactorDTO;
import com.teltavo.dataaccess.key.DataFactorColumnKey;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.internal.FilterNames;
import com.teltavo.datacontroller.internal.manager.internal.IFilterNames;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.table.DataTableConfigurationFactory;
import com.teltavo.datacontroller.internal.util.AuthorizationUtils;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModelEntity;
import com.teltavo.model.view.FactorAttributeViewSummary;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Manager class for FactorAttribute operations. Facilitates all operations for
 * individual FactorAttribute as well as bulk operations on sets of
 * particular factorAttributes.
 *
 */
public class FactorAttributeManager extends AbstractDataManagerTemplate implements IDataManagerGet<FactorAttribute>, IDataManagerSaveUnEncrypted<FactorAttribute>, IFilterNames {

    private static final Logger LOG = Logger.getLogger(FactorAttributeManager.class);
    /**
     * This is appended to factor names in stored value rows and in factor rows created by save.
     */
    private static final String COVARIANCE_ENDING = ".cov";

    @Inject
    private FactorRiskModelManager factorRiskModelManager;
    
    @Inject
    private AttributeTagManager attributeTagManager;
    
    @Inject
    private DataFactorColumnDAO dataFactorColumnDAO;
    
    @Inject
    private FactorDAO factorDAO;
    
    @Inject
    private DataTableConfigurationFactory dataTableConfigurationFactory;

    public FactorAttributeManager() {
        // This manager works only on the MODEL_FACTOR table type.
        super(DataTableType.MODEL_FACTOR);
    }

    /**
     * Returns a filled in FactorAttribute for the given DataColumnDirectoryDTO. This is
     * used by several methods when returning normal and FULL resultTypes.
     *
     * @param dto
     * @param date
     * @return the filled-in factor attribute, or null if there is no header for the date
     */
    private FactorAttribute getFromHeader(DataColumnDirectoryDTO dto, LocalDate date, IUserCredentials credentials) {
        Set<FactorAttribute> headers = getHeadersForAttribute(dto, date, date, credentials);
        // A null or invalid dto also ends up here, because getHeadersForAttribute returns an empty
        // set for it. Callers therefore get null rather than an exception for an unknown name.
        if (headers.isEmpty()) {
            return null;
        }

        // The range is a single date, so at most the one header for that date is expected. Its
        // empty value map is then filled in place.
        FactorAttribute factorAttribute = headers.iterator().next();
        try {
            List<DataFactorColumnDTO> values = dataFactorColumnDAO.findAllByDate(dto.getColumnDisplayName(), date);
            for (DataFactorColumnDTO value : values) {
                // Stored factor names carry the covariance ending, so it is stripped here and the
                // map keys match the names that were passed to save.
                factorAttribute.put(factorRiskModelManager.stripCov(value.getFactorName()), value.getVal());
            }

            return factorAttribute;
        } catch (SQLException e) {
            throw new DataException("ERROR retrieving FactorAttribute: '" + dto + "' on date: " + date, e);
        }
    }

    /**
     *
     * Gets a list of factor attributes
     *
     * @param factorAttributeName if specified, only get header for this attribute, otherwise get all headers
     * @param startDate get factor attributes after this date
     * @param endDate get factor attributes before this date
     * @param credentials information about the current user
     * @return a list of factor attribute headers for the given date range (headers only)
     */
    public SortedSet<FactorAttribute> getHeaders(String factorAttributeName, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        // A null name means every attribute name visible to the user.
        if (factorAttributeName == null) {
             return getHeadersForAllAttributes(startDate, endDate, credentials);
        } else {
            return getHeadersForAttribute(factorAttributeName, startDate, endDate, credentials);
        }
    }

    /**
     *
     * Gets the set of headers between startDate and endDate for the given
     * factorAttributeName
     *
     * @param factorAttributeName look for factor attributes with this name
     * @param startDate the date to start at
     * @param endDate the date to stop at
     * @param credentials user information about the current user
     * @return a set of factor attirbutes with the given name between startDate
     * and endDate
     *
     */
    protected SortedSet<FactorAttribute> getHeadersForAttribute(String factorAttributeName, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(factorAttributeName);
        return getHeadersForAttribute(dto, startDate, endDate, credentials);

    }

    /**
     *
     * Gets the set of headers between startDate and endDate for the given DTO
     * object
     *
     * Does the following... - gets tags for given attribute - gets the
     * occurrence dates for given for given column in given date range - just
     * return an empty list if the dto is null or does not pass our filters -
     * creates and returns list of factor atribute objects that have no values,
     * just the date, tag and name
     *
     * @param dto retrieve occurrences for this DataColumnDirectoryDTO
     * @param startDate the date to start at
     * @param endDate the date to stop at
     * @param credentials user information about the current user
     * @return a set of factor attributes
     */
    protected SortedSet<FactorAttribute> getHeadersForAttribute(DataColumnDirectoryDTO dto, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {

        // A null or invalid dto yields an empty set, never an exception, so callers can merge the
        // result without checks.
        if (dto == null || !validator.isValidName(dto)) {
            return Sets.newTreeSet();
        }

        Set<Tag> tags = attributeTagManager.getTags(dto.getColumnDisplayName());
        String description = dto.getColumnDescription();
        Set<LocalDate> occurrenceDates = getOccurrenceDates(dto, startDate, endDate);
        return createFactorAttribues(dto.getColumnDisplayName(), description, tags, occurrenceDates);

    }

    /**
     * Gets the list of date between the given range for the given DTO
     *
     * @param dto retrieve occurrences for this DataColumnDirectoryDTO
     * @param startDate the date to start at
     * @param endDate the date to stop at
     *
     * @return a set of occurrence dates
     */
    protected Set<LocalDate> getOccurrenceDates(DataColumnDirectoryDTO dto, LocalDate startDate, LocalDate endDate) {
        try {
            return dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, startDate, endDate);
        } catch (SQLException e) {
            throw new DataException("Error retrieving FactorAttribute header: " + dto.getColumnDisplayName()
                    + " for dates: " + startDate + " -> " + endDate, e);
        }
    }

    /**
     * Creates header only factor atribute objects that have no values, just the
     * name and date and tags objects passed in our filled into the
     * FactorAttribute object.
     *
     * @param name the name of the FactorAttributes to be created
     * @param description the description of the FactorAttribute
     * @param tags the set of tags for the factor attributes
     * @param dates the date range to generate factor attribute headers
     * @return A SortedSet of FactorAttribute.
     */
    protected SortedSet<FactorAttribute> createFactorAttribues(String name, String description, Set<Tag> tags, Set<LocalDate> dates) {

        // A TreeSet keeps the headers ordered, and elements that compare equal are kept only once.
        SortedSet<FactorAttribute> factorAttributes = new TreeSet<>();
        for (LocalDate occurrenceDate : dates) {
            FactorAttribute att = new FactorAttribute(name, description, occurrenceDate, new HashMap<String, Double>(), tags);
            factorAttributes.add(att);
        }

        return factorAttributes;
    }

    /**
     * gets a set of all factor attribute headers for any FactorAttribute the user can see.
     * @param startDate
     * @param endDate
     * @param credentials
     */
    protected SortedSet<FactorAttribute> getHeadersForAllAttributes(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<FactorAttribute> factorAttributes = new TreeSet<>();
        Set<String> names = getNames(credentials);
        Map<String, DataColumnDirectoryDTO> columns = dataColumnDirectoryManager.getDataColumnsByDisplayNames(names);
        for (DataColumnDirectoryDTO dto : columns.values()){
            // The per-attribute results are merged into one sorted set. Attributes with no
            // occurrence in the range add nothing.
            factorAttributes.addAll(getHeadersForAttribute(dto, startDate, endDate, credentials));
        }
        return factorAttributes;
    }

    /**
     * Gets the list of factor attributes for a tag, within a specified date range. Only returns a list
     * of FactorAttribute that contain just the date and name.
     *
     * @param tag search in this tag
     * @param startDate start date to search
     * @param endDate end date to search
     * @param credentials user information of signed in user
     * @return set of factor attributes with the give tag, between the set date range
     *
     */
    public SortedSet<FactorAttribute> getHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        SortedSet<FactorAttribute> factorAttributes = new TreeSet<>();

        Set<String> attNames = getNamesForTag(tag, credentials);
        for (String name : attNames){
            // Each name is non-null here, so getHeaders looks up one attribute. A tag with no
            // names gives an empty set.
            factorAttributes.addAll(getHeaders(name, startDate, endDate, credentials));
        }

        return factorAttributes;
    }

    /**
     * Gets a set of factor attribute objects, either headers only or with
     * their values, depending on the result type.
     *
     * @param factorAttributeName the of the FactorAttributes to be retrieved,
     * if this is null, then get all factor attributes of every name for the
     * authorized user
     * @param startDate
     * @param endDate
     * @param type the resultType, FULL or NORMAL to indicate if returning full factor attribute or header only
     * @param credentials user information of signed in user
     * @return set of FactorAttributes
     */
    @Override
    public SortedSet<FactorAttribute> getSet(String factorAttributeName, LocalDate startDate, LocalDate endDate,
            ResultType type, IUserCredentials credentials) {

        if (factorAttributeName != null) {
            return getFactorAttributes(factorAttributeName, startDate, endDate, type, credentials);
        }

        SortedSet<FactorAttribute> factorAttributes = new TreeSet<>();
        Set<String> names = getNames(credentials);
        Map<String, DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager.getDataColumnsByDisplayNames(names);
        for (DataColumnDirectoryDTO dto : dtos.values()) {
            factorAttributes.addAll(getFactorAttributes(dto, startDate, endDate, type, credentials));
        }

        return factorAttributes;
    }

    /**
     * Returns a set of full factor attribute object for given factor attribute name and date range
     *  @param factorAttributeName the of the FactorAttributes to be retrieved,
     * @param startDate
     * @param endDate
     * @param type the resultType, FULL or NORMAL to indicate if returning full factor attribute or header only
     * @param credentials user information of signed in user
     */
    private SortedSet<FactorAttribute> getFactorAttributes(String factorAttributeName, LocalDate startDate, LocalDate endDate, ResultType type, IUserCredentials credentials) {
        // getSet handles the null case before calling this method, so null here means a caller
        // skipped that branch.
        if (factorAttributeName == null) {
            throw new DataException("Internal Error, factorAttributeName cannot be null at this point.");
        }

        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(factorAttributeName);
        return getFactorAttributes(dto, startDate, endDate, type, credentials);
    }

    /**
     * Bulk get factor attribute values for a a set of factor attribute headers. If it is a FactorAttribute and the resultType is FULL
     * will retrieve factor values for across entire date range.
     *
     * @param dto data column directory entry
     * @param startDate start date of the range to be fetched
     * @param endDate end date of the range to be fetched
     * @param type description of the range of data to be fetched
     * @param credentials user information of signed in user
     * @return list of objects, could be FactorAttribute if returning full items
     */
    private SortedSet<FactorAttribute> getFactorAttributes(DataColumnDirectoryDTO dto, LocalDate startDate, LocalDate endDate, ResultType type, IUserCredentials credentials) {

        SortedSet<FactorAttribute> attributes = new TreeSet<>();
        if (dto == null || !validator.isValidName(dto)) {
            return attributes;
        }

        // FULL issues one header query and one value query per occurrence date. Every other result
        // type returns headers only, with empty value maps.
        switch (type) {
            case FULL:
                Set<LocalDate> occurrenceDates = getOccurrenceDates(dto, startDate, endDate);
                for (LocalDate occurrenceDate : occurrenceDates) {
                    // Each date found here has an occurrence, so getFromHeader is expected to find
                    // a header for it.
                    attributes.add(getFromHeader(dto, occurrenceDate, credentials));
                }
                return attributes;
            default:
                return getHeadersForAttribute(dto, startDate, endDate, credentials);
        }
    }

    /**
     * Returns a filled in FactorAttribute for the given factorAttribute header object. This is
     * used by several methods when returning normal and FULL resultTypes.
     *
     * @param factorAttribute header object
     * @param credentials user credentials
     * @return the filled-in factor attribute
     */
    @Override
    public FactorAttribute getFromHeader(FactorAttribute factorAttribute, IUserCredentials credentials) {
        return getFromHeader(factorAttribute.getName(), factorAttribute.getDate(), credentials);

    }

    /**
     * Fetch up an existing FactorAttribute object, including the data value,
     * using just its name and the date.
     *
     * @param name name to search for
     * @param date
     * @param credentials user information of signed in user
     */
    public FactorAttribute getFromHeader(String name, LocalDate date, IUserCredentials credentials){
        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(name);
        return getFromHeader(dto, date, credentials);
    }

    /**
     * Turns a factor attribute name passed in into a set with just that name, or if null, returns all names for
     * the signed in user
     * @param name
     * @param credentials
     */
    protected Set<String> getNames(String name, IUserCredentials credentials) {
        // A null name expands to every readable attribute name, and otherwise to a one-element
        // set.
        if (name == null) {
            return getNames(credentials);
        } else {
            return Sets.newHashSet(name);
        }
    }


    /**
     * get all factor attribute names (excluding factor names)
     * @param credentials User information about the signed in user
     * @return set of names of all attributes that user can read and are not factor names
     */
    @Override
    @FilterNames
    public SortedSet<String> getNames(IUserCredentials credentials) {
        try {
            SortedSet<String> factorAttributeNames = findAllDataColumnInModelFactorTables(credentials);
            Collection<String> factorNames = findAllFactorColumNames();
            // Names that are also factor names are dropped, so only attributes remain. The same
            // exclusion is applied in getNamesForTag and getFactorAttributeViewSummaries.
            factorAttributeNames.removeAll(factorNames);
            return factorAttributeNames;

        } catch (SQLException ex) {
            throw new DataException("Error getting factorAttribute names.", ex);
        }
    }

    /**
     * Fetch all FactorAttribute names
     * @param startDate
     * @param endDate
     * @param credentials user information of signed in user
     * @return set of names of all active factor attributes
     */
    @FilterNames
    public SortedSet<String> getActiveNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        try {
            //Find all active Columns Of Data Type FactorAttribute
            List<DataTableType> assetTypes = new ArrayList<>();
            assetTypes.add(DataTableType.MODEL_FACTOR);
            List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager.getActiveDataColumnsByTypeList(assetTypes, startDate, endDate); //throws SQLException
            SortedSet<String> names = Sets.newTreeSet();
            for (DataColumnDirectoryDTO dto : dtos) {
                names.add(dto.getColumnDisplayName());
            }
            return names;

        } catch (SQLException ex) {
            throw new DataException("Error getting factor attribute names", ex);
        }
    }

    /**
     * Find all attribute names that have a specific tag on them and returns just the names.
     * @param tag  the attribute tag
     * @param startDate
     * @param endDate
     * @param credentials user information of signed in user
     */
    @FilterNames
    public SortedSet<String> getActiveNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        List<DataTableType> factorAttributeTypes = new ArrayList<>();
        factorAttributeTypes.add(DataTableType.MODEL_FACTOR);
        SortedSet<String> attributeNamesByTag = attributeTagManager.getNamesByTag(tag.getName(), factorAttributeTypes, startDate, endDate);
        return attributeNamesByTag;
    }

    /**
     * Finds all FactorAttribute names contained in the factor attribute tables
     * that the user can read.
     *
     * @throws SQLException
     */
    private SortedSet<String> findAllDataColumnInModelFactorTables(IUserCredentials credentials) throws SQLException {
        SortedSet<String> factorAttributeNames = new TreeSet<>();

        List<DataColumnDirectorySummaryDTO> dtos = dataColumnDirectoryManager.getDataColumnNamesByTypeList(Lists.newArrayList(DataTableType.MODEL_FACTOR));
        for (DataColumnDirectorySummaryDTO dto : dtos) {
            // Only columns the user may read are kept. Columns that fail the check are skipped
            // silently rather than raising an error.
            if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
                factorAttributeNames.add(dto.getColumnDisplayName());
            }
        }

        return factorAttributeNames;
    }
    
    private Set<DataColumnDirectoryDTO> findAllDataColumnDirectoryDTOInModelFactorTables(IUserCredentials credentials){
        Set<DataColumnDirectoryDTO> factorAttributeUserCanRead = Sets.newHashSet();
        List<DataColumnDirectoryDTO> dtos = Lists.newArrayList();
        try{
            dtos = dataColumnDirectoryManager.getDataColumnsByTypeList(Lists.newArrayList(DataTableType.MODEL_FACTOR));
        } catch (SQLException ex) {
            throw new DataException("Error getting Data Column Directory for : " + DataTableType.MODEL_FACTOR.name(), ex);
        }       
        for (DataColumnDirectoryDTO dto : dtos) {
            // This is the same read check as findAllDataColumnInModelFactorTables, but it keeps
            // whole DTOs, so each set entry depends on DataColumnDirectoryDTO equality.
            if (AuthorizationUtils.userCanRead(dto, credentials.getUser(), credentials.getGroups())) {
                factorAttributeUserCanRead.add(dto);
            }
        }
        return factorAttributeUserCanRead;
    }

    /**
     * Finds all the factor names
     * @throws SQLException
     */
    private Collection<String> findAllFactorColumNames() throws SQLException {
        return factorDAO.findAllNames();
    }

    /**
     * Gets the set of full factor attribute objects between the date range, that are in the given tag
     *
     * @param tag  the attribute tag
     * @param startDate
     * @param endDate
     * @param type the resultType, FULL or NORMAL to indicate if returning full factor attribute or header only
     * @param credentials user information of signed in user
     */
     @Override
    public SortedSet<FactorAttribute> getSetForTag(Tag tag, LocalDate startDate, LocalDate endDate, ResultType type, IUserCredentials credentials) {
        
        SortedSet<FactorAttribute> attributes = new TreeSet<>();
        Set<String> attributeNames = getNamesForTag(tag, credentials);
        for (String name : attributeNames){
            attributes.addAll(getFactorAttributes(name, startDate, endDate, type, credentials));
        }
        
        return attributes;
    }
    
    /**
     *  gets attribute names for a given tag
     * @param tag
     * @param credentials contains information about the authorized user
     */
    @FilterNames
    @Override
    public SortedSet<String> getNamesForTag(Tag tag, IUserCredentials credentials){
        try {
            //Find all Columns Of Data Type FactorAttribute
            List<DataTableType> assetTypes = new ArrayList<>();
            assetTypes.add(DataTableType.MODEL_FACTOR);
            SortedSet<String> factorAttributeNames = attributeTagManager.getNamesByTag(tag.getName(), assetTypes); //throws SQLException.
            Collection<String> factorNames = findAllFactorColumNames();
            // Factor names are removed here the same way as in getNames, so tag lookups and name
            // lookups yield the same kind of names.
            factorAttributeNames.removeAll(factorNames);
            return factorAttributeNames;

        } catch (SQLException ex) {
            throw new DataException("Error getting factorAttribute names by tag name: " + tag.getName(), ex);
        }
    }
    
    /** Gets the list of tags one name/tablefamily object has.
     * @param name the attribute (factor) name
     * @param credentials contains information about the authorized user
     */

    @Override
    public Set<Tag> getTagsForName(String name, IUserCredentials credentials) {
        return attributeTagManager.getTags(name);
    }

 

    /**
     * creates a row in the data column directory for the factorAttribute, if necessary.
     * creates the tags for the factorAttribute
     * creates the row in the data column occurrence table
     * saves out the values for the factorAttribute
     *
     * @param factorAttribute the FactorAttribute to save
     * @param credentials contains information about the authorized user
     */
    @Override
    public void save(FactorAttribute factorAttribute, IUserCredentials credentials) {
        try {
            DataTableConfiguration tableConfiguration = getDataTableConfiguration(factorAttribute.getName());
            DataColumnDirectoryDTO dto = createFactorAttributeColumn(tableConfiguration, factorAttribute, credentials);
            LocalDate factorAttributeDate = factorAttribute.getDate();
            // The table configuration suffix doubles as the model name. It is used both to load
            // the risk model and to find and create its factor rows, so the two stay in step.
            String modelName = tableConfiguration.getSuffix();
            FactorRiskModelEntity model = factorRiskModelManager.getEntity(modelName, credentials);
            // store individual factor values in the daily table
            List<DataFactorColumnDTO> dataFactorColumnDTOs = Lists.newArrayList();
            // The names are read once, before the loop, and copied into a HashSet because
            // Iterables.transform returns a lazy view that would re-run the function on every
            // contains call. Factors created inside this loop are not added to the set.
            Set<String> names = Sets.newHashSet(findAllFactorNames(tableConfiguration));
            for (Map.Entry<String, Double> entry : factorAttribute.entrySet()) {
                String factorName = entry.getKey();
                Double factorValue = entry.getValue();
                // Each value is stored under its factor name plus COVARIANCE_ENDING, so factor
                // "Size" is written as "Size.cov". getFromHeader strips the ending on read and
                // delete appends it again, so the map keys a caller saves are the keys it gets
                // back.
                String factorDataColumnDisplayName = factorName + COVARIANCE_ENDING;

                DataFactorColumnDTO dataFactorColumnDTO = new DataFactorColumnDTO();
                dataFactorColumnDTO.setFactorColumnDisplayName(factorAttribute.getName());
                dataFactorColumnDTO.setDate(factorAttributeDate);
                dataFactorColumnDTO.setFactorName(factorDataColumnDisplayName);
                dataFactorColumnDTO.setVal(factorValue);

                dataFactorColumnDTOs.add(dataFactorColumnDTO);

                // Only factors not yet known for this model get a factor row. createFactor uses
                // saveOrUpdate, so a repeated call for the same factor updates that row rather
                // than failing.
                if (!names.contains(factorName)) {
                    createFactor(factorDataColumnDisplayName, model.getSpecificRiskAttributeName(), modelName);
                }
            }

            // All values for this name and date go out in one batch call before the occurrence row
            // is written. If the batch throws SQLException, no occurrence is recorded and the date
            // never appears as a header. Factor rows written by createFactor before the failure
            // remain.
            dataFactorColumnDAO.saveOrReplaceColumnBatch(factorAttribute.getName(), factorAttributeDate, dataFactorColumnDTOs);

            //add column occurrence row as well
            dataColumnOccurrenceMgr.addOccurrence(dto, factorAttribute.getDate(),credentials);
            // Tags are saved last, after the values and the occurrence row.
            attributeTagManager.saveTags(factorAttribute, credentials);

        } catch (IllegalArgumentException iae) {
            // Errors while resolving the table configuration or saving are rethrown as
            // DataException with the attribute name.
            throw new DataException("Cannot save FactorAttribute without proper name prefix: " + factorAttribute.getName(), iae);
        } catch (SQLException ex) {
            throw new DataException("Cannot save FactorAttribute without proper name prefix: " + factorAttribute.getName(), ex);
        }
    }

    /**
     * Inserts or updates a record in the factor table for the provided factor name and model name.
     *
     * @param factorName
     * @param columnDisplayName
     * @param modelName
     * @throws SQLException
     */
    private void createFactor(String factorName, String columnDisplayName, String modelName) throws SQLException {
        FactorDTO dto = new FactorDTO();
        dto.setName(factorName);
        // Factors created during save have no description.
        dto.setDescription(null);
        dto.setColumnDisplayName(columnDisplayName);
        dto.setModelName(modelName);
        factorDAO.saveOrUpdate(dto);
    }

    /**
     *
     * @param tableConfiguration table configuration
     * @return a list of all factor names associated with the provided model configuration name
     * @throws SQLException
     */
    private Iterable<String> findAllFactorNames(DataTableConfiguration tableConfiguration) throws SQLException {
        List<FactorDTO> factors = factorDAO.findAllByModelName(tableConfiguration.getSuffix());
        // This returns a lazy view. Each iteration re-applies the function to the list fetched
        // here, with no second query.
        Iterable<String> names = Iterables.transform(factors, new Function<FactorDTO, String>() {
            @Override
            public String apply(FactorDTO input) {
                return input.getColumnDisplayName();
            }
        });

        return names;
    }

    /**
     * runs a for loop for each FactorAttribute passed in, calling the save
     * method on each factorattribute
     *
     * @param factorAttributes set of FactorAttributes to save out
     * @param credentials contains information about the authorized user
     */
    @Override
    public void saveSet(Set<? extends FactorAttribute> factorAttributes, IUserCredentials credentials) {
        for (FactorAttribute factorAttribute : factorAttributes) {
            save(factorAttribute, credentials);
        }
    }

    /**
     * Remove the specified factor value. If there are no more row/value
     * associated with this factor attribute, remove it and its tags.
     *
     * @param factorAttributeName name of factor attribute to delete
     * @param date date of factor attribute value to delete
     * @param credentials contains information about the authorized user
     */
    @Override
    public void delete(String factorAttributeName, LocalDate date, IUserCredentials credentials) {
        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(factorAttributeName);
        // Unlike the read paths, which return empty results, delete reports a missing or invalid
        // attribute as ModelObjectNotFoundException.
        if (dto == null || !validator.isValidName(dto)) {
            throw new ModelObjectNotFoundException(String.format("Factor Attribute %s does not exist in database", factorAttributeName));
        }

        // att is null when there is no occurrence on this date. Then no value rows are deleted,
        // but the occurrence is still removed below.
        FactorAttribute att = getFromHeader(dto, date, credentials);
        try {
            if (att != null) {
                for (String factorName : att.keySet()) {
                    // This rebuilds the stored key from the stripped name returned by
                    // getFromHeader, for example "Size" becomes "Size.cov".
                    String factorColumnName = factorName + COVARIANCE_ENDING;
                    DataFactorColumnKey key = new DataFactorColumnKey(factorAttributeName, factorColumnName, date);
                    dataFactorColumnDAO.delete(key);
                }
            }

            // Remove occurrence from column occurrence table and if there's no more
            // occurrence for that factor attribute, remove the factor attribute
            // from the factor attribute directory
            dataColumnOccurrenceMgr.removeOccurrence(dto, date);
            Set<LocalDate> dates = dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, null, null);
            // Tags are removed before the directory column, so no tags are left for a name that is
            // no longer in the directory.
            if (dates.isEmpty() == true) {
                attributeTagManager.deleteTags(factorAttributeName);
                dataColumnDirectoryManager.removeTableColumn(factorAttributeName);
            }

        } catch (SQLException e) {
            throw new DataException("Error deleting factor attribute: " + factorAttributeName + " on date:" + date, e);
        }
    }

    /**
     * creates an entry in the Data column directory for the provided
     * factorAttribute, or updates its description if it already exists
     *
     * @param factorAttribute factor to create
     * @param credentials contains information about the authorized user
     * @return the created or updated directory entry
     * @throws SQLException
     */
    private DataColumnDirectoryDTO createFactorAttributeColumn(DataTableConfiguration tableConfig, FactorAttribute factorAttribute, IUserCredentials credentials) throws SQLException {
        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(factorAttribute.getName());
        // A new directory column is always created with EncryptionType.NONE, in line with
        // IDataManagerSaveUnEncrypted. For an existing column, only the description is updated.
        if (dto == null) {
            LOG.debug("creating FactorAttribute column " + factorAttribute.getName());
            return dataColumnDirectoryManager.createDataColumn(tableConfig, factorAttribute.getName(), factorAttribute.getDescription(),
                    factorAttribute.getUnitType(), credentials, EncryptionType.NONE);
        } else {
            return dataColumnDirectoryManager.updateDataColumn(factorAttribute.getDescription(), dto, credentials);
        }
    }

    /**
     * Retrieves a list of dates for specific factor attribute that occurred in the database
     * for the given start and end dates.
     *
     * @param name Name of factor attribute
     * @param userCredentials
     */
    public SortedSet<LocalDate> getDateRange(String name, LocalDate startDate, LocalDate endDate, IUserCredentials userCredentials) {
        try {
            return dataColumnOccurrenceMgr.getAttributeDateRange(name, startDate, endDate);

        } catch (SQLException e) {
            throw new DataException("Error while trying to get date range for factor attribute: " + name, e);
        }
    }

    /**
     * get attribute entity
     *
     * @param name attribute entity to get
     * @param credentials  contains information about the authorized user
     */
    public AttributeEntity getEntity(String name, IUserCredentials credentials) {
        return dataColumnDirectoryManager.getAttributeEntity(name, validator, credentials);
    }

    /**
     * creates an entry in the Data column directory for the provided attribute
     * entity, or throws exception if it already exists
     *
     * @param entity entity to create
     * @param credentials  contains information about the authorized user
     */
    public void createEntity(AttributeEntity entity, IUserCredentials credentials) {
        DataTableConfiguration tableConfiguration = getDataTableConfiguration(entity.getName());
        dataColumnDirectoryManager.createEntity(tableConfiguration, entity, credentials);
    }

    private DataTableConfiguration getDataTableConfiguration(String name) {
        try {
            // SQLException is wrapped in DataException, so callers such as save and createEntity
            // need not declare it.
            return dataTableConfigurationFactory.getDataTableConfigurationForFactorAttribute(name);
        } catch (SQLException e) {
            throw new DataException("Error while getting table information for factor attribute " + name, e);
        }
    }

    /**
     * Get fully filled in attribute entity objects for all factor attribute
     * names the user can read.
     *
     * @param credentials  contains information about the authorized user
     */

    public Set<AttributeEntity> getEntities(IUserCredentials credentials) {
        SortedSet<String> names = getNames(credentials);
        return dataColumnDirectoryManager.getAttributeEntities(names, credentials);
    }

    /**
     * Builds view summaries for all factor attributes (excluding factor names) the user can read.
     *
     * @param credentials contains information about the authorized user
     */
    public Set<FactorAttributeViewSummary> getFactorAttributeViewSummaries(IUserCredentials credentials) {
        Set<DataColumnDirectoryDTO> dataColumnDirectoryDtos = findAllDataColumnDirectoryDTOInModelFactorTables(credentials);
        Set<DataColumnDirectoryDTO> dataColumnDirectoryDtosfiltered = Sets.newHashSet();
        try {
            Collection<String> factorNames = findAllFactorColumNames();

            // Directory entries whose display name is a factor name are excluded, matching the
            // names returned by getNames.
            dataColumnDirectoryDtosfiltered = dataColumnDirectoryDtos.stream().filter(dcd -> !factorNames.contains(dcd.getColumnDisplayName())).collect(Collectors.toSet());
        } catch (SQLException ex) {
            throw new DataException("Error getting factorAttribute names.", ex);
        }

        return buildFactorAttributeViewSummaryFromDTOs(dataColumnDirectoryDtosfiltered, credentials);
    }

    private Set<FactorAttributeViewSummary> buildFactorAttributeViewSummaryFromDTOs(Collection<DataColumnDirectoryDTO> dtos, IUserCredentials credentials) {
        Set<FactorAttributeViewSummary> viewSummaries = Sets.newHashSet();
        // An empty input returns at once, so the bulk tag lookup is never called with an empty id
        // set.
        if (dtos.isEmpty()) {
            return viewSummaries;
        }
        Set<Integer> columnIds = dtos.stream().map(DataColumnDirectoryDTO::getDataColumnId).collect(Collectors.toSet());
        SetMultimap<String, Tag> allTags = attributeTagManager.getTags(columnIds);

        for (DataColumnDirectoryDTO dto : dtos) {
            // The tags are keyed by display name. Guava's SetMultimap.get returns an empty set,
            // never null, for an attribute with no tags.
            Set<Tag> tags = allTags.get(dto.getColumnDisplayName());
            FactorAttributeViewSummary viewSummary = buildFactorAttributeViewSummaryFromDTO(dto, tags, credentials);
            viewSummaries.add(viewSummary);
        }
        return viewSummaries;
    }

    private FactorAttributeViewSummary buildFactorAttributeViewSummaryFromDTO(DataColumnDirectoryDTO dto, Set<Tag> tags, IUserCredentials credentials) {
        Boolean userCanWrite = AuthorizationUtils.userCanWrite(dto, credentials.getUser(), credentials.getGroups());
        return new FactorAttributeViewSummary(dto.getColumnDisplayName(), dto.getOwnerUsername(), dto.getGroupName(), tags, userCanWrite);
    }

    /**
     * Get all attribute entity objects with provided tag. If the tag is null, then all the entities are returned.
     *
     * @param tag the attribute tag
     * @param credentials  contains information about the authorized user
     */
    public Set<AttributeEntity> getEntities(Tag tag, IUserCredentials credentials) {

        if (tag == null) {
            return getEntities(credentials);
        }

        SortedSet<String> names = getNamesForTag(tag, credentials);
        return dataColumnDirectoryManager.getAttributeEntities(names, credentials);
    }

    /**
     * Retrives all AttributeEntity's with the given tag on it, and only returns results for the given set of names.
     * If names is null, then it returns entities for the given tag. If tag is also null, then it returns all
     * AttributeEntity's for the given user.
     *
     * @param tag search for AttributeEntity with this tag
     * @param names search for AttributeEntity with these names, If null, get all AttributeEntity's with the given tag
     * @param credentials  contains information about the authorized user
     */
    public Set<AttributeEntity> getEntities(Tag tag, Set<String> names, IUserCredentials credentials) {
        // An empty name set is treated the same as null, that is, no name restriction.
        if(names == null || names.isEmpty()){
            return getEntities(tag, credentials);
        }
        Set<String> namesToSearch = names;

        if (tag != null) {
            SortedSet<String> namesForTag = getNamesForTag(tag, credentials);
            // Sets.intersection returns a live, unmodifiable view. With no overlap, the result is
            // empty and no entities are returned.
            namesToSearch = Sets.intersection(namesForTag, namesToSearch);
        }

        return dataColumnDirectoryManager.getAttributeEntities(namesToSearch, credentials);
    }

    /**
     * Returns a map of dates to factor attribute value for the given factor name and date range
     * @param factorAttribute name of factor/factor cov attribute
     * @param factorName name of factor covariance attribute
     * @param startDate start date of data range
     * @param endDate end date of date range
     * @param credentials info about signed in user
     */
    public Map<LocalDate, Double> getFactorAttributeTimeSeriesData(String factorAttribute, String factorName, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        try {
            List<DataFactorColumnDTO> dtos = dataFactorColumnDAO.findFactorAttributeForTimeSeries(factorAttribute, correctFactorNameEnding(factorName), startDate, endDate);
            // The TreeMap returns dates in ascending order. If two rows share a date, the later
            // one in the list wins.
            Map<LocalDate, Double> factorTimeSeriesValues = Maps.newTreeMap();
            for (DataFactorColumnDTO dto : dtos) {
                factorTimeSeriesValues.put(dto.getDate(), dto.getVal());
            }
            return factorTimeSeriesValues;
        } catch (SQLException ex) {
            throw new DataException("Error getting factor attribute time series data", ex);
        }
    }

    /**
     * Updates the provided attribute entity.
     *
     * @param entity the entity to update
     * @param credentials contains information about the authorized user
     */
    public void updateEntity(AttributeEntity entity, IUserCredentials credentials) {
        dataColumnDirectoryManager.updateAttributeEntity(entity, credentials);
    }

    /**
     * removes factor attribute names tagged with RMM_INTERNAL
     */
    @Override
    public SortedSet<String> filterNames(Set<String> names) {
        SortedSet<String> internalNames = attributeTagManager.getNamesByTag(Tag.RMM_INTERNAL.getName());
        // Sets.difference is a live view of both sets. Copying it into a new TreeSet detaches the
        // result from later changes to either one.
        Sets.SetView<String> difference = Sets.difference(names, internalNames);
        return Sets.newTreeSet(difference);
    }

    /**
     * Tacks on the covariance ending to the factor name, as stored in DB
     * @param factorName
     */
    private String correctFactorNameEnding(String factorName) {
        StringBuilder factorNameCov = new StringBuilder();
        factorNameCov.append(factorName);
        // Callers may pass the name with or without the ending. "Size" becomes "Size.cov", while
        // "Size.cov" is left as is and never becomes "Size.cov.cov".
        if (!factorName.endsWith(COVARIANCE_ENDING)) {
            factorNameCov.append(COVARIANCE_ENDING);
        }
        return factorNameCov.toString();
    }
}
