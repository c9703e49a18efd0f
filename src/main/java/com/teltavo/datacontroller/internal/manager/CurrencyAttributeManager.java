/*
 * Stores and reads currency attributes, which are named columns of the market-currency table that
 * hold one numeric value per currency for each date. A save runs in a fixed order: it creates or
 * updates the column's directory entry, saves the currencies, adds any missing currency/date rows,
 * records the date as an occurrence, replaces the stored values and then saves the tags. A read
 * resolves the display name through the column directory, then either loads every stored value in
 * the date range and groups it by date and by name, or builds value-less headers from the recorded
 * occurrence dates. Tag lookups go through the attribute tag manager, limited to MARKET_CURRENCY.
 * Checked SQLExceptions are rethrown as DataException.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.DataCurrencyColumnDAO;
import com.teltavo.dataaccess.dao.DataCurrencyDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataCurrencyColumnDTO;
import com.teltavo.dataaccess.dto.DataCurrencyDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.table.DataTableConfigurationFactory;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.CurrencyAttributeViewSummary;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * The column directory, occurrence manager and validator used below are not declared here, so they
 * come from the superclass, which is bound to the market-currency table type in the constructor.
 */
public final class CurrencyAttributeManager extends AbstractDataManagerTemplate implements
        IDataManagerGet<CurrencyAttribute>, IDataManagerSaveUnEncrypted<CurrencyAttribute> {

    private static final Logger LOG = Logger.getLogger(CurrencyAttributeManager.class);

    @Inject
    private CurrencyManager currencyMgr;

    @Inject
    private AttributeTagManager attributeTagMgr;

    @Inject
    private DataCurrencyDAO dataCurrencyDAO;

    @Inject
    private DataCurrencyColumnDAO dataCurrencyColumnDAO;

    @Inject
    private DataTableConfigurationFactory dataTableConfigurationFactory;

    public CurrencyAttributeManager() {
        super(DataTableType.MARKET_CURRENCY);
    }

    @Override
    public void save(final CurrencyAttribute attribute, final IUserCredentials credentials) {
        // Both flags are true, so every save also saves the attribute's currencies and adds its
        // missing currency/date rows before writing values.
        saveAttribute(attribute, credentials, true, true);
    }

    @Override
    public void saveSet(final Set<? extends CurrencyAttribute> attributes, final IUserCredentials credentials) {
        // An empty set returns at once; otherwise each attribute goes through the full save path
        // one by one, in the set's iteration order.
        if (attributes.isEmpty()) {
            return;
        }

        for (CurrencyAttribute attribute : attributes) {
            save(attribute, credentials);
        }
    }

    @Override
    public SortedSet<CurrencyAttribute> getSet(final String attributeName, final LocalDate startDate,
            final LocalDate endDate, final ResultType type, final IUserCredentials credentials) {
        // A non-null name reads that one attribute; a null name reads every name that getNames
        // returns.
        if (attributeName != null) {
            return getAttributes(attributeName, startDate, endDate, type, credentials);
        }

        // Results of all names merge into one TreeSet, so order and duplicate removal follow
        // CurrencyAttribute's own ordering.
        SortedSet<CurrencyAttribute> attributes = new TreeSet<CurrencyAttribute>();
        Set<String> names = getNames(credentials);
        for (String name : names) {
            attributes.addAll(getAttributes(name, startDate, endDate, type, credentials));
        }
        return attributes;
    }

    @Override
    public CurrencyAttribute getFromHeader(final CurrencyAttribute attributeHeader, final IUserCredentials credentials) {
        // Start and end are both the header's date, so the range covers a single day, and FULL
        // loads the values as well.
        Set<CurrencyAttribute> attributes =
                getSet(attributeHeader.getName(), attributeHeader.getDate(), attributeHeader.getDate(),
                        ResultType.FULL, credentials);
        // No stored attribute for that name and date gives null rather than an exception.
        if (attributes.isEmpty()) {
            return null;
        }
        // More than one result is an error here, because the caller expects one attribute for each
        // name and date.
        if (attributes.size() > 1) {
            throw new DataException(
                    "Unable to get a unique attribute from the header. getFromHeader for attribute name " + attributeHeader.getName() + " and date "
                            + attributeHeader.getDate() + " returned " + attributes.size() + " results.");
        }
        return attributes.iterator().next();
    }

    @Override
    public SortedSet<String> getNames(final IUserCredentials credentials) {
        try {
            List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager.getDataColumnsByTableType(DataTableType.MARKET_CURRENCY);
            SortedSet<String> names = new TreeSet<String>();
            for (DataColumnDirectoryDTO dto : dtos) {
                names.add(dto.getColumnDisplayName());
            }

            return names;
        } catch (SQLException ex) {
            throw new DataException("Error getting currency attribute names", ex);
        }
    }
    
    /**
     * Like getNames, but the directory returns only the columns it treats as active between the
     * two dates.
     */
    public SortedSet<String> getActiveNames(final LocalDate startDate,
                final LocalDate endDate, final IUserCredentials credentials) {
        try {
            java.util.List<DataTableType> assetTypes = new java.util.ArrayList<DataTableType>();
            assetTypes.add(DataTableType.MARKET_CURRENCY);
            List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager.getActiveDataColumnsByTypeList(assetTypes, startDate, endDate);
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
     * Returns one currency's values for one attribute, keyed by date.
     */
    public Map<LocalDate,Double> getCurrencyAttributeTimeSeriesData(final String currencyAttribute,
                                                            final String currencyIsoCode, 
                                                            final LocalDate startDate,
                                                            final LocalDate endDate, 
                                                            final IUserCredentials credentials) {
            
            try {
                List<DataCurrencyColumnDTO<Double>> dtos = dataCurrencyColumnDAO.findCurrencyAttributeForTimeSeries(currencyAttribute, currencyIsoCode, startDate, endDate);
                // A TreeMap keeps the dates in ascending order; if two rows share a date, the
                // later row's value overwrites the earlier one.
                Map<LocalDate,Double> currencyTimeseriesValues = Maps.newTreeMap();
                for(DataCurrencyColumnDTO<Double> dto : dtos) {
                    currencyTimeseriesValues.put(dto.getDate(), dto.getCurrencyValue());
                }
                return currencyTimeseriesValues;
            } catch (SQLException ex) {
                throw new DataException("Error getting currency attribute time series data", ex);
            }
        }
    
    /**
     * Uses the date-bounded form of getNamesByTag, so only names the tag manager finds within the
     * range are returned.
     */
    public SortedSet<String> getActiveNamesForTag(final Tag tag,
            final LocalDate startDate, final LocalDate endDate, final IUserCredentials credentials) {
        java.util.List<DataTableType> assetTypes = new java.util.ArrayList<DataTableType>();
        
        assetTypes.add(DataTableType.MARKET_CURRENCY);
        SortedSet<String> attributeNamesByTag = attributeTagMgr.getNamesByTag(tag.getName(), assetTypes, startDate, endDate);
        return attributeNamesByTag;
    } 

    @Override
    public SortedSet<CurrencyAttribute> getSetForTag(final Tag tag, final LocalDate startDate,
            final LocalDate endDate, final ResultType type, final IUserCredentials credentials) {
    java.util.List<DataTableType> assetTypes = new java.util.ArrayList<DataTableType>();
        
        assetTypes.add(DataTableType.MARKET_CURRENCY);     
        SortedSet<CurrencyAttribute> attributes = new TreeSet<CurrencyAttribute>();

        Set<String> attributeNames = attributeTagMgr.getNamesByTag(tag.getName(),assetTypes);
        for (String name : attributeNames) {
            attributes.addAll(getAttributes(name, startDate, endDate, type, credentials));
        }
        return attributes;
    }
    
       
    @Override
    public SortedSet<String> getNamesForTag(final Tag tag, final IUserCredentials credentials) {
        java.util.List<DataTableType> assetTypes = new java.util.ArrayList<DataTableType>();
        
        assetTypes.add(DataTableType.MARKET_CURRENCY);
        return attributeTagMgr.getNamesByTag(tag.getName(),assetTypes);

    }

    @Override
    public Set<Tag> getTagsForName(final String name, final IUserCredentials credentials) {
        return attributeTagMgr.getTags(name);
    }

    /**
     * Returns the physical column name for a display name, or null when the directory has no such
     * column.
     */
    String getTableName(final String attributeName, final IUserCredentials credentials) throws SQLException {
        DataColumnDirectoryDTO column = dataColumnDirectoryManager.getDataColumnByDisplayName(attributeName);
        if (column == null) {
            return null;
        }
        return column.getColumnName();
    }

    /**
     * Reads one attribute name into one CurrencyAttribute per date, full or header-only depending
     * on type.
     */
    private SortedSet<CurrencyAttribute> getAttributes(final String attributeName, final LocalDate startDate,
            final LocalDate endDate, final ResultType type, final IUserCredentials credentials) {
        // Callers resolve a null name to concrete names first, so a null reaching this point is an
        // internal error.
        if (attributeName == null) {
            throw new DataException("Internal Error, attributeName cannot be null at this point.");
        }

        SortedSet<CurrencyAttribute> attributes = Sets.newTreeSet();
        // The tags are loaded once and the same set is handed to every attribute built below.
        SortedSet<Tag> tags = attributeTagMgr.getTags(attributeName);


        try {
            DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(attributeName);
            // A name the validator rejects, for example one with no directory entry, gives an
            // empty set rather than an error.
            if (validator.isValidName(dto)) {
                if (type.equals(ResultType.FULL)) {
                    List<DataCurrencyColumnDTO<?>> dtos =
                            dataCurrencyColumnDAO.findAllByDateRange(attributeName, startDate, endDate);
                    attributes = getFullAttributes(dtos, tags);
                } else {
                    SortedSet<LocalDate> dates = dataColumnOccurrenceMgr.getOccurrencesByColumn(dto, startDate, endDate);
                    attributes = getHeaderAttributes(dto, dates, tags);
                }
            }
        } catch (SQLException ex) {
            throw new DataException("Error getting attributes", ex);
        }
        return attributes;
    }

    /**
     * Builds one attribute for each occurrence date, with the column's name and description and an
     * empty currency map.
     */
    private SortedSet<CurrencyAttribute> getHeaderAttributes(final DataColumnDirectoryDTO dto,
            final SortedSet<LocalDate> dates, final Set<Tag> tags) throws SQLException {
        SortedSet<CurrencyAttribute> attributes = new TreeSet<CurrencyAttribute>();
        for (LocalDate date : dates) {
            CurrencyAttribute header =
                    new CurrencyAttribute(dto.getColumnDisplayName(), dto.getColumnDescription(), date,
                            new HashMap<Currency, Double>(), tags);
            attributes.add(header);
        }
        return attributes;
    }

    /**
     * Turns raw value rows into one attribute per date and name, each filled with its per-currency
     * values.
     */
    private SortedSet<CurrencyAttribute> getFullAttributes(final List<DataCurrencyColumnDTO<?>> dtos,
            final Set<Tag> tags) throws SQLException {
        SortedSet<CurrencyAttribute> attributes = new TreeSet<CurrencyAttribute>();

        // Fetched once for the whole call, so that map() can look up currency descriptions without
        // a query for each row.
        Map<String, Currency> currencies = currencyMgr.getAsMap();
        Map<LocalDate, Set<DataCurrencyColumnDTO<?>>> dateMap = parseAsDateMap(dtos);

        for (Map.Entry<LocalDate, Set<DataCurrencyColumnDTO<?>>> entry : dateMap.entrySet()) {
            LOG.debug("dateMap processing date -  " + entry.getKey());

            // The rows were grouped by date first, so each group handed to the name grouping
            // shares one date and passes its same-date check.
            Map<String, Set<DataCurrencyColumnDTO<?>>> nameMap = parseAsNameMapDateConsistent(dateMap.get(entry.getKey()));
            for (Map.Entry<String, Set<DataCurrencyColumnDTO<?>>> subEntry : nameMap.entrySet()) {
                LOG.debug("  nameMap processing column -  " + subEntry.getKey());

                // Each name group is non-empty, because a group is created only when a row is
                // added to it, so map() never returns null here.
                CurrencyAttribute car = map(subEntry.getValue(), currencies, tags);
                attributes.add(car);
            }
        }

        return attributes;
    }

    /**
     * Groups rows by date; the HashMap leaves the date order unspecified, and the caller's TreeSet
     * restores an order.
     */
    private Map<LocalDate, Set<DataCurrencyColumnDTO<?>>> parseAsDateMap(
            final List<DataCurrencyColumnDTO<?>> dtos) {
        Map<LocalDate, Set<DataCurrencyColumnDTO<?>>> map = new HashMap<LocalDate, Set<DataCurrencyColumnDTO<?>>>();

        for (DataCurrencyColumnDTO<?> dto : dtos) {
            LocalDate date = dto.getDate();

            Set<DataCurrencyColumnDTO<?>> dateSet = map.get(date);
            if (dateSet == null) {
                dateSet = new HashSet<DataCurrencyColumnDTO<?>>();
                map.put(date, dateSet);
            }
            dateSet.add(dto);
        }

        return map;
    }

    /**
     * Groups rows by display name and fails as soon as two rows carry different dates.
     */
    private Map<String, Set<DataCurrencyColumnDTO<?>>> parseAsNameMapDateConsistent(
            final Set<DataCurrencyColumnDTO<?>> dtos) {
        Map<String, Set<DataCurrencyColumnDTO<?>>> map = new HashMap<String, Set<DataCurrencyColumnDTO<?>>>();

        LocalDate prevDate = null;
        for (DataCurrencyColumnDTO<?> dto : dtos) {
            LocalDate date = dto.getDate();
            // The first row only sets prevDate; every later row must match it, so rows dated D, D,
            // E throw on the E row.
            if (prevDate != null && !date.equals(prevDate)) {
                throw new DataException("Error, cannot parse name map using dtos with different dates");
            }
            prevDate = date;

            Set<DataCurrencyColumnDTO<?>> nameSet = map.get(dto.getColumnDisplayName());
            if (nameSet == null) {
                nameSet = new HashSet<DataCurrencyColumnDTO<?>>();
                map.put(dto.getColumnDisplayName(), nameSet);
            }
            nameSet.add(dto);
        }

        return map;
    }

    /**
     * Folds rows that share one name and date into a single CurrencyAttribute; an empty set
     * returns null.
     */
    private CurrencyAttribute map(final Set<DataCurrencyColumnDTO<?>> dtos,
            final Map<String, Currency> currencies, final Set<Tag> tags) throws SQLException {
        CurrencyAttribute car = null;

        for (DataCurrencyColumnDTO<?> dto : dtos) {
            String desc = null;

            // Only the first row creates the attribute and looks up its description; the rows that
            // follow only add currency values.
            if (car == null) {
                DataColumnDirectoryDTO dataColumnInfo =
                        dataColumnDirectoryManager.getDataColumnByDisplayName(dto.getColumnDisplayName());
                // A name missing from the directory still gives an attribute, with a null
                // description.
                if (dataColumnInfo != null) {
                    desc = dataColumnInfo.getColumnDescription();
                }

                car =
                        new CurrencyAttribute(dto.getColumnDisplayName(), desc, dto.getDate(),
                                new HashMap<Currency, Double>(), tags);
            }

            // Every row's ISO code must be a key in currencies, because getDescription is called
            // on the result; each value must be a Double for the cast.
            car.put(new Currency(dto.getIsoCode(), currencies.get(dto.getIsoCode()).getDescription()),
                    (Double) dto.getCurrencyValue());
        }

        return car;
    }

    /**
     * The flags choose whether currencies are saved and whether currency/date rows are inserted
     * before the values.
     */
    private void saveAttribute(final CurrencyAttribute attribute, final IUserCredentials credentials,
            final boolean insertCurrencies, final boolean insertCurrencyIdAndDates) {
        try {
            // Runs first because the returned directory entry supplies the table display name used
            // for the currency/date rows.
            DataColumnDirectoryDTO dto = createDataColumn(attribute, credentials);
            if (insertCurrencies) {
                currencyMgr.saveSet(attribute.keySet(), credentials);
            }
            if (insertCurrencyIdAndDates) {
                // These rows are added before the values are replaced, so every currency for the
                // date has its row first.
                insertDataCurrencyRecords(dto.getDataTableDisplayName(), attribute.getDate(), attribute.keySet());
            }
            insertAttributeValues(dto, attribute, credentials);
            // Tags are saved last, only after every value write has finished without an
            // SQLException.
            attributeTagMgr.saveTags(attribute, credentials);
        } catch (SQLException ex) {
            throw new DataException("Error saving attribute: " + attribute.getName(), ex);
        }
    }

    /**
     * Returns the directory entry for the attribute, creating the column when the name is new.
     */
    private DataColumnDirectoryDTO createDataColumn(final CurrencyAttribute attribute,
            final IUserCredentials credentials) throws SQLException {
        DataColumnDirectoryDTO dto =
                dataColumnDirectoryManager.getDataColumnByDisplayName(attribute.getName());
        // A new column is created as a NUMBER with EncryptionType.NONE; an existing one only has
        // its description updated.
        if (dto == null) {
            LOG.debug("creating column " + attribute.getName());
            DataTableConfiguration tableHelper =
                    dataTableConfigurationFactory.getDataTableConfigurationForCurrencyAttribute(attribute.getName());
            return dataColumnDirectoryManager.createDataColumn(tableHelper, attribute.getName(),
                    attribute.getDescription(), UnitType.NUMBER, credentials, EncryptionType.NONE);
        }
        return dataColumnDirectoryManager.updateDataColumn(attribute.getDescription(), dto, credentials);
    }

    /**
     * Adds currency/date rows only for currencies that the table does not yet have on that date.
     */
    private void insertDataCurrencyRecords(final String tableDisplayName, final LocalDate date,
            final Set<Currency> currencies) throws SQLException {
        LOG.debug("insertDataCurrencyRecords");
        List<DataCurrencyDTO> existingDataCurrencies = dataCurrencyDAO.findAllByDate(tableDisplayName, date);
        Set<String> existingIsoCodes = getIsoCodesFromDataCurrencyDTOs(existingDataCurrencies);

        List<DataCurrencyDTO> dataCurrencyDTOs = new ArrayList<DataCurrencyDTO>();
        for (Currency currency : currencies) {
            // Example: the table already has USD and EUR for the date and the attribute holds USD
            // and GBP, so only a GBP row is built.
            if (!existingIsoCodes.contains(currency.getID())) {
                DataCurrencyDTO dto = new DataCurrencyDTO();
                dto.setIsoCode(currency.getID());
                dto.setDate(date);
                dto.setTableDisplayName(tableDisplayName);
                dataCurrencyDTOs.add(dto);
            }
        }

        // When every currency is already present, no batch insert is issued at all.
        if (!dataCurrencyDTOs.isEmpty()) {
            LOG.debug("insert dataCurrencyDTOs");
            dataCurrencyDAO.insertBatch(dataCurrencyDTOs);
            LOG.debug("Currency/Date rows (" + dataCurrencyDTOs.size() + ") are inserted");
        }
    }

    private Set<String> getIsoCodesFromDataCurrencyDTOs(final List<DataCurrencyDTO> dtos) {
        // A null list counts as no existing codes, so every currency is treated as new.
        if (dtos == null) {
            return Collections.emptySet();
        }

        Set<String> symbols = new HashSet<String>(dtos.size());
        for (DataCurrencyDTO dto : dtos) {
            symbols.add(dto.getIsoCode());
        }

        return symbols;
    }

    /**
     * Records the date as an occurrence, then replaces all values for this attribute name and date
     * in a single batch.
     */
    private void insertAttributeValues(final DataColumnDirectoryDTO dto, final CurrencyAttribute attribute,
            final IUserCredentials credentials) throws SQLException {
        // The occurrence is recorded before any check on the values, so even an attribute with no
        // currencies leaves its date recorded.
        dataColumnOccurrenceMgr.addOccurrence(dto, attribute.getDate(), credentials);
        List<DataCurrencyColumnDTO<Object>> dataCurrencyColumnDTOs = new LinkedList<DataCurrencyColumnDTO<Object>>();

        Set<Currency> currenciesExisting = currencyMgr.getSet();
        Set<Currency> currenciesToAdd = new HashSet<Currency>();
        // Each map entry becomes one value row carrying the attribute's name and date, the
        // currency's ID as ISO code, and the value.
        for (Map.Entry<Currency, Double> entry : attribute.entrySet()) {
            Currency currency = entry.getKey();

            // Compared against every currency currencyMgr knows, so only currencies it does not
            // yet hold are added to the save set.
            if (!currenciesExisting.contains(currency)) {
                currenciesToAdd.add(currency);
            }

            DataCurrencyColumnDTO<Object> dataCurrencyColumnDTO = new DataCurrencyColumnDTO<Object>();
            dataCurrencyColumnDTO.setColumnDisplayName(attribute.getName());
            dataCurrencyColumnDTO.setDate(attribute.getDate());
            dataCurrencyColumnDTO.setValue(entry.getValue());
            dataCurrencyColumnDTO.setIsoCode(currency.getID());
            dataCurrencyColumnDTOs.add(dataCurrencyColumnDTO);
        }

        currencyMgr.saveSet(currenciesToAdd, credentials);

        // replaceBatch runs only when there are rows, so an empty attribute leaves existing values
        // for that name and date in place.
        if (!dataCurrencyColumnDTOs.isEmpty()) {
            dataCurrencyColumnDAO.replaceBatch(attribute.getName(), attribute.getDate(), dataCurrencyColumnDTOs);
            LOG.debug("Currency values (" + dataCurrencyColumnDTOs.size() + ") are inserted for attribute "
                    + attribute.getName());
        }
    }

    @Override
    public void delete(final String name, final LocalDate date, final IUserCredentials credentials) {
        // Deleting a currency attribute value is not supported and always throws.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the occurrence dates recorded for the name between the two dates.
     */
    public SortedSet<LocalDate> getCurrencyAttributeDateRange(String name, LocalDate minDate, 
            LocalDate maxDate, IUserCredentials userCredentials) {
        try {
            return dataColumnOccurrenceMgr.getAttributeDateRange(name, minDate, maxDate);
        } catch (SQLException e) {
            throw new DataException(String.format("Error while trying to get date range for currency attribute: '%s'",name), e );
        }
    }
    
    public Set<AttributeEntity> getEntities(IUserCredentials credentials) {
         // Lists entities for all market-currency columns, filtered by the directory manager using
         // the caller's credentials.
         List<DataTableType> dataTableTypes = Lists.newArrayList(DataTableType.MARKET_CURRENCY);
         
         return dataColumnDirectoryManager.getAttributeEntities(dataTableTypes,credentials);
     }
    
    /**
     * Returns view summaries for the market-currency columns that the directory manager reports
     * for these credentials.
     */
    public Set<CurrencyAttributeViewSummary> getCurrencyAttributeViewSummaries(IUserCredentials credentials){
        List<DataTableType> dataTableTypes = Lists.newArrayList(DataTableType.MARKET_CURRENCY);
        return dataColumnDirectoryManager.getCurrencyAttributeViewSummaries(dataTableTypes, credentials);
    }
     
    public Set<AttributeEntity> getEntities(Tag tag, Set<String> names, IUserCredentials credentials) {
        // A null or empty name set falls back to filtering by tag alone, or to all entities when
        // the tag is also null.
        if (names == null || names.isEmpty())
            return getEntities(tag,credentials);
        Set<String> namesToSearch = names;
        if (tag != null){
            SortedSet<String> namesForTag = getNamesForTag(tag, credentials);
            // Sets.intersection returns a live view; for example, names {A, B} with tag names {B,
            // C} search only B.
            namesToSearch = Sets.intersection(namesForTag, namesToSearch);
        }
        
        return dataColumnDirectoryManager.getAttributeEntities(namesToSearch, credentials);
    }
     
    public Set<AttributeEntity> getEntities(Tag tag, IUserCredentials credentials){
        // A null tag means no filter, so entities for every market-currency column are returned.
        if (tag == null)
            return getEntities(credentials);
        SortedSet<String> names = getNamesForTag(tag, credentials);
        
        return dataColumnDirectoryManager.getAttributeEntities(names, credentials);
        
    }

     public AttributeEntity getEntity(String name, IUserCredentials credentials) {
         // The validator is passed through, so the directory manager can check the name when
         // looking up the entity.
         return dataColumnDirectoryManager.getAttributeEntity(name,validator,credentials);
     }

     public void createEntity(AttributeEntity entity, IUserCredentials credentials) {
         // The table configuration comes from the entity name in the same way as in
         // createDataColumn, so both paths place columns alike.
         DataTableConfiguration tableConfiguration = dataTableConfigurationFactory.getDataTableConfigurationForCurrencyAttribute(entity.getName());
         dataColumnDirectoryManager.createEntity(tableConfiguration,entity,credentials);
     }

     public void updateEntity(AttributeEntity entity, IUserCredentials credentials) {
         // Updates are passed straight to the directory manager with no table configuration
         // lookup.
         dataColumnDirectoryManager.updateAttributeEntity(entity,credentials);
     }
}
