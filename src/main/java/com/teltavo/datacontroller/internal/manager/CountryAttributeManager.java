/*
 * Reads and writes per-country attribute series kept in the MARKET_COUNTRY data table. Each
 * attribute is a named directory column whose values are keyed by date and by the two-letter ISO
 * country code. Every read goes through getAttributes, which checks the column and then builds one
 * of two results: full attributes, by grouping DAO rows by name and date, or empty header
 * attributes, one for each recorded occurrence date. A save checks the name prefix and the
 * countries, creates or updates the column, records the date occurrence and the tags, and then
 * batch-writes the values typed by the unit type. The entity and summary methods delegate to the
 * inherited directory manager, limited to this table type.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.DataCountryColumnDAO;
import com.teltavo.dataaccess.dto.DataColumnDirectoryDTO;
import com.teltavo.dataaccess.dto.DataCountryColumnDTO;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.MarketCountryDataTableConfiguration;
import com.teltavo.datacontroller.internal.enums.ResultType;
import com.teltavo.datacontroller.internal.manager.tag.AttributeTagManager;
import com.teltavo.datacontroller.internal.table.DataTableConfigurationFactory;
import com.teltavo.db.commons.type.DataTableType;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.AttributeEntity;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.country.Country;
import com.teltavo.model.country.CountryAttribute;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.view.CountryAttributeViewSummary;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class CountryAttributeManager extends AbstractDataManagerTemplate implements IDataManagerGet<CountryAttribute<?>>,
        IDataManagerSaveUnEncrypted<CountryAttribute<?>> {

    // The log4j Logger
    private static final Logger LOG = Logger.getLogger(CountryAttributeManager.class);

    /**
     * Used on save to reject unknown countries and on read to turn stored ISO codes back into
     * Country objects.
     */
    @Inject
    private CountryManager countryMgr;

    /**
     * Supplies tag lookups by attribute name and stores an attribute's tags during save.
     */
    @Inject
    private AttributeTagManager attributeTagMgr;

    /**
     * Reads and writes the per-country value rows for a given attribute name and date.
     */
    @Inject
    private DataCountryColumnDAO dataCountryColumnDAO;

    /**
     * Chooses the table configuration used by createEntity from the entity's name.
     */
    @Inject
    private DataTableConfigurationFactory dataTableConfigurationFactory;

    public CountryAttributeManager() {
        // Fixes the superclass to MARKET_COUNTRY; several directory queries below also pass this
        // type explicitly.
        super(DataTableType.MARKET_COUNTRY);
    }

    @Override
    public SortedSet<CountryAttribute<?>> getSet(String attributeName, LocalDate startDate, LocalDate endDate, ResultType type,
            IUserCredentials credentials) {
        // A null name means every name from getNames, each loaded separately and merged into one
        // sorted set, so attributes that compare as equal keep only one copy.
        if (attributeName != null) {
            return getAttributes(attributeName, startDate, endDate, type, credentials);
        } else {
            // get all country attributes
            SortedSet<CountryAttribute<?>> attributes = new TreeSet<CountryAttribute<?>>();

            Set<String> countryAttributeNames = getNames(credentials);
            for (String countryAttName : countryAttributeNames) {
                attributes.addAll(getAttributes(countryAttName, startDate, endDate, type, credentials));
            }
            return attributes;
        }
    }

    /**
     * Retrieve a specific country attribute by name and date
     * 
     * @param attributeName
     *            The name of the country attribute to retrieve
     * @param date
     *            the date of the country attribute to retrieve
     * @param resultType
     *            Determines whether the headers or full series should be retrieved
     * @param credentials
     *            The user's credentials
     * @return The CountryAttribute, or null if there was no country attribute with the given names and date
     */
    @SuppressWarnings("unchecked")
    public CountryAttribute<?> get(String attributeName, LocalDate date, ResultType resultType, IUserCredentials credentials) {
        // Passing the date as both start and end limits the range to one day, so one name normally
        // yields at most one attribute, because full rows are grouped by name and date.
        Set<CountryAttribute<?>> attributes = getAttributes(attributeName, date, date, resultType, credentials);
        // Several matches are treated as a data error rather than resolved by picking one.
        if (attributes.size() > 1) {
            throw new DataException("database returned more than 1 instance of country attribute: " + attributeName + "for date:"
                    + date);
        } else if (attributes.size() <= 0) {
            return null;
        } else {
            return attributes.iterator().next();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public CountryAttribute<?> getFromHeader(CountryAttribute<?> attributeHeader, IUserCredentials credentials) {
        // Reloads the header's name and date with FULL so the values are filled in; a null header
        // name takes getSet's all-names branch, which can return several attributes and so throw
        // below.
        Set<CountryAttribute<?>> attributes = getSet(attributeHeader.getName(), attributeHeader.getDate(),
                attributeHeader.getDate(), ResultType.FULL, credentials);
        if (attributes.isEmpty()) {
            return null;
        } else if (attributes.size() > 1) {
            throw new DataException("Unable to get a unique country attribute from the header. getFromHeader for country attribute name "
                    + attributeHeader.getName() + " and date " + attributeHeader.getDate() + " returned " + attributes.size()
                    + " results.");
        } else {
            return attributes.iterator().next();
        }
    }

    @Override
    public SortedSet<String> getNames(IUserCredentials credentials) {
        try {
            SortedSet<String> names = new TreeSet<String>();
            // Display names of every directory column for this table type; the TreeSet sorts them
            // and drops duplicates.
            List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager.getDataColumnsByTableType(DataTableType.MARKET_COUNTRY);

            for (DataColumnDirectoryDTO dto : dtos) {
                names.add(dto.getColumnDisplayName());
            }
            return names;

        } catch (SQLException ex) {
            // When the SQLException has a chained next exception, its message is used instead,
            // since it usually carries the underlying cause of a batch failure.
            String message = ex.getNextException() != null ? ex.getNextException().getMessage() : ex.getMessage();
            throw new DataException("Error getting country attribute names." + message, ex);
        }
    }

    @Override
    public SortedSet<CountryAttribute<?>> getSetForTag(Tag tag, LocalDate startDate, LocalDate endDate, ResultType type,
            IUserCredentials credentials) {
        SortedSet<CountryAttribute<?>> attributes = new TreeSet<CountryAttribute<?>>();

        // Each tagged name is loaded on its own; a name whose column fails validation contributes
        // nothing.
        for (String name : getNamesForTag(tag, credentials)) {
            attributes.addAll(getAttributes(name, startDate, endDate, type, credentials));
        }

        return attributes;
    }

    @Override
    public SortedSet<String> getNamesForTag(Tag tag, IUserCredentials credentials) {
        // Restricts the tag lookup to names from this table type.
        List<DataTableType> assetTypes = new ArrayList<DataTableType>();
        assetTypes.add(DataTableType.MARKET_COUNTRY);

        return attributeTagMgr.getNamesByTag(tag.getName(), assetTypes);
    }

    public SortedSet<String> getActiveNames(LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {

        try {
            List<DataTableType> assetTypes = new ArrayList<DataTableType>();
            assetTypes.add(DataTableType.MARKET_COUNTRY);
            // Only columns the directory reports as active between the two dates are returned, by
            // display name.
            List<DataColumnDirectoryDTO> dtos = dataColumnDirectoryManager.getActiveDataColumnsByTypeList(assetTypes, startDate,
                    endDate);
            SortedSet<String> names = Sets.newTreeSet();
            for (DataColumnDirectoryDTO dto : dtos) {
                names.add(dto.getColumnDisplayName());
            }
            return names;

        } catch (SQLException ex) {
            throw new DataException("Error getting country attribute names", ex);
        }
    }

    public SortedSet<String> getActiveNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate, IUserCredentials credentials) {
        List<DataTableType> assetTypes = new ArrayList<DataTableType>();
        assetTypes.add(DataTableType.MARKET_COUNTRY);
        // Same tag lookup as getNamesForTag, but narrowed to names active within the date range.
        SortedSet<String> attributeNamesByTag = attributeTagMgr.getNamesByTag(tag.getName(), assetTypes, startDate, endDate);
        return attributeNamesByTag;
    }

    @Override
    public Set<Tag> getTagsForName(String name, IUserCredentials credentials) {
        return attributeTagMgr.getTags(name);
    }

    @Override
    public void saveSet(Set<? extends CountryAttribute<?>> countryAttributes, IUserCredentials credentials) {
        // Each attribute goes through save separately, so an exception on one stops the loop at
        // that element.
        if (countryAttributes.isEmpty()) {
            return;
        }

        // Save one at a time
        for (CountryAttribute<?> countryAttribute : countryAttributes) {
            save(countryAttribute, credentials);
        }
    }

    @Override
    public void save(CountryAttribute<?> countryAttribute, IUserCredentials credentials) {
        // Credentials are required even though a null attribute is then silently ignored.
        Preconditions.checkNotNull(credentials, "credentials cannot be null");
        if (countryAttribute == null) {
            return;
        }

        UnitType unitType = countryAttribute.getUnitType();
        // Both checks run before any database write: first the name prefix, then every country
        // must be known to countryMgr.
        validateCountryAttribute(countryAttribute);
        validateCountries(countryAttribute.getCountries());
        try {
            // create and or update the column
            DataColumnDirectoryDTO dto = createCountryAttributeColumn(countryAttribute, credentials);

            // add data to table
            dataColumnOccurrenceMgr.addOccurrence(dto, countryAttribute.getDate(), credentials);

            // Tags are written after the column and its occurrence exist.
            attributeTagMgr.saveTags(countryAttribute, credentials);

            // The unit type picks the value class: the attribute is cast to a Double or String
            // view so the DTOs carry typed values; units in neither set are rejected at this
            // point, after the column, occurrence and tags have already been written.
            if (UnitType.DOUBLE_UNITS.contains(unitType)) {
                List<DataCountryColumnDTO<Double>> dtos = getDataCountryColumnDTOs(CountryAttribute.cast(countryAttribute,
                        Double.class));
                // All country values for this name and date are written in one batch call.
                dataCountryColumnDAO.saveOrReplaceColumnBatch(countryAttribute.getName(), countryAttribute.getDate(), dtos);
            } else if (UnitType.STRING_UNITS.contains(unitType)) {
                List<DataCountryColumnDTO<String>> dtos = getDataCountryColumnDTOs(CountryAttribute.cast(countryAttribute,
                        String.class));
                dataCountryColumnDAO.saveOrReplaceColumnBatch(countryAttribute.getName(), countryAttribute.getDate(), dtos);
            } else {
                throw new DataException("ERROR: country attribute: " + countryAttribute + " has data type:" + unitType
                        + " not supported.");
            }

        } catch (SQLException sqlex) {
            // Any SQLException from the column, occurrence, tag or value writes surfaces as a
            // DataException naming the attribute.
            throw new DataException("ERROR saving country attribute: " + countryAttribute.getName() + ".\nReason: "
                    + sqlex.getMessage(), sqlex);
        }
    }

    private void validateCountries(SortedSet<Country> countries) {
        for (Country aCountry : countries) {
            // Looks up by the two-letter code through countryMgr's cache; an unknown code throws
            // ModelObjectNotFoundException.
            if (null == countryMgr.getByIsoCountryCode(aCountry.getIsoCountryCode2())) {
                throw new ModelObjectNotFoundException("Invalid country name: " + aCountry.getIsoCountryCode2());
            }
        }
    }

    /**
     * Builds one DTO per map entry, each carrying the attribute's name and date plus the country
     * code; an empty map gives an empty list.
     */
    private <V> List<DataCountryColumnDTO<V>> getDataCountryColumnDTOs(CountryAttribute<V> countryAttribute) {
        // prepare saving data into db
        List<DataCountryColumnDTO<V>> dtos = new ArrayList<>();

        for (Map.Entry<Country, V> entry : countryAttribute.entrySet()) {
            Country country = entry.getKey();
            DataCountryColumnDTO<V> dataCountryColumnDTO = new DataCountryColumnDTO<>();
            dataCountryColumnDTO.setValue(entry.getValue());
            dataCountryColumnDTO.setColumnDisplayName(countryAttribute.getName());
            dataCountryColumnDTO.setDate(countryAttribute.getDate());
            dataCountryColumnDTO.setIsoCountryCode2(country.getIsoCountryCode2());
            dtos.add(dataCountryColumnDTO);
        }
        return dtos;
    }

    private SortedSet<CountryAttribute<?>> getAttributes(String attributeName, LocalDate startDate, LocalDate endDate, ResultType type,
            IUserCredentials credentials) {

        // Callers that accept null names, such as getSet, resolve them before reaching here.
        if (attributeName == null) {
            throw new DataException("Internal Error, attributeName cannot be null.");
        }
        SortedSet<CountryAttribute<?>> attributes = Sets.newTreeSet();
        try {
            DataColumnDirectoryDTO column = dataColumnDirectoryManager.getDataColumnByDisplayName(attributeName);
            // The inherited validator decides whether the directory column is usable; if not, the
            // empty set created above is returned.
            if (validator.isValidName(column)) {
                if (type.equals(ResultType.FULL)) {
                    // The DAO rows are stamped with the display name because getFullAttributes
                    // groups them by name and date; for example, rows (d1, US), (d1, GB) and (d2,
                    // US) become two attributes, one with two countries and one with one.
                    List<DataCountryColumnDTO<?>> dtos = dataCountryColumnDAO.findAllByDateRange(attributeName, startDate, endDate);
                    for (DataCountryColumnDTO<?> dto : dtos) {
                        dto.setColumnDisplayName(attributeName);
                    }
                    attributes = getFullAttributes(dtos);
                } else {
                    // A header request reads no values: it fetches the occurrence dates in range
                    // and builds one empty attribute per date.
                    SortedSet<LocalDate> dates = dataColumnOccurrenceMgr.getOccurrencesByColumn(column, startDate, endDate);
                    attributes = getHeaderAttributes(column, dates);
                }
            }
        } catch (SQLException ex) {
            throw new DataException("Error getting country attributes", ex);
        }
        return attributes;
    }

    private SortedSet<CountryAttribute<?>> getFullAttributes(List<DataCountryColumnDTO<?>> dtos) throws SQLException {
        // Groups rows by the (name, date) pair, which compares by content; for example (X, d1,
        // US), (X, d1, GB) and (X, d2, US) give key (X, d1) with two rows and key (X, d2) with
        // one.
        Map<Pair<String, LocalDate>, List<DataCountryColumnDTO<?>>> results = Maps.newHashMap();
        for (DataCountryColumnDTO<?> dto : dtos) {
            String name = dto.getColumnDisplayName();
            LocalDate date = dto.getDate();

            Pair<String, LocalDate> key = Pair.of(name, date);
            List<DataCountryColumnDTO<?>> sublist = results.get(key);
            if (sublist == null) {
                sublist = new ArrayList<DataCountryColumnDTO<?>>();
                results.put(key, sublist);
            }
            sublist.add(dto);
        }

        return getFullAttributes(results);
    }

    private SortedSet<CountryAttribute<?>> getFullAttributes(Map<Pair<String, LocalDate>, List<DataCountryColumnDTO<?>>> results)
            throws SQLException {

        SortedSet<CountryAttribute<?>> attributes = new TreeSet<CountryAttribute<?>>();

        // The code-to-country map is fetched once and shared by every group.
        Map<String, Country> countries = countryMgr.getAsMap();

        for (Map.Entry<Pair<String, LocalDate>, List<DataCountryColumnDTO<?>>> entry : results.entrySet()) {
            String name = entry.getKey().getLeft();
            LocalDate date = entry.getKey().getRight();
            List<DataCountryColumnDTO<?>> data = entry.getValue();

            String desc = "";
            // The description stays empty when the directory has no entry for the name.
            DataColumnDirectoryDTO dataColumnInfo = dataColumnDirectoryManager.getDataColumnByDisplayName(name);
            if (dataColumnInfo != null) {
                desc = dataColumnInfo.getColumnDescription();
            }

            Set<Tag> tags = attributeTagMgr.getTags(name);

            // The directory's unit type chooses Double or String values; a group whose unit is in
            // neither set is skipped and produces no attribute.
            UnitType unit = UnitType.fromName(dataColumnInfo.getUnitTypeName());
            if (UnitType.DOUBLE_UNITS.contains(unit)) {
                // TODO: Potential casting issue
                @SuppressWarnings({ "unchecked", "rawtypes" })
                CountryAttribute<Double> countryAttribute = (CountryAttribute) CountryAttribute.getInstance(name, desc, date, unit,
                        new HashMap<Country, Double>(), tags, Double.class);

                attributes.add(getFullAttribute(data, countryAttribute, countries));
            } else if (UnitType.STRING_UNITS.contains(unit)) {
                // TODO: Potential casting issue
                @SuppressWarnings({ "unchecked", "rawtypes" })
                CountryAttribute<String> countryAttribute = (CountryAttribute) CountryAttribute.getInstance(name, desc, date, unit,
                        new HashMap<Country, String>(), tags, String.class);
                attributes.add(getFullAttribute(data, countryAttribute, countries));
            }
        }
        return attributes;
    }

    // Potential type mismatch
    @SuppressWarnings("rawtypes")
    private <V> CountryAttribute<V> getFullAttribute(List<DataCountryColumnDTO<?>> dtos, CountryAttribute<V> countryAttribute,
            Map<String, Country> countries) {

        for (DataCountryColumnDTO<?> dto : dtos) {
            // A code absent from the map yields a null key; values go in through the raw type, so
            // their class is not checked here.
            Country country = countries.get(dto.getIsoCountryCode2());

            ((CountryAttribute) countryAttribute).put(country, dto.getCountryValue());
        }
        return countryAttribute;
    }

    private SortedSet<CountryAttribute<?>> getHeaderAttributes(DataColumnDirectoryDTO dto, SortedSet<LocalDate> dates)
            throws SQLException {
        SortedSet<CountryAttribute<?>> attributes;

        // Tags and unit type are read once and reused for every date.
        Set<Tag> tags = attributeTagMgr.getTags(dto.getColumnDisplayName());
        UnitType unitType = UnitType.fromName(dto.getUnitTypeName());
        attributes = new TreeSet<CountryAttribute<?>>();
        for (LocalDate date : dates) {
            CountryAttribute<?> header = null;
            if (UnitType.DOUBLE_UNITS.contains(unitType)) {
                header = CountryAttribute.getInstance(dto.getColumnDisplayName(), dto.getColumnDescription(), date, unitType,
                        new HashMap<Country, Double>(), tags, Double.class);
            } else if (UnitType.STRING_UNITS.contains(unitType)) {
                header = CountryAttribute.getInstance(dto.getColumnDisplayName(), dto.getColumnDescription(), date, unitType,
                        new HashMap<Country, String>(), tags, String.class);
            }
            // The header is null when the unit type is in neither set, so those dates produce no
            // attribute.
            if (header != null) {
                attributes.add(header);
            }
        }
        return attributes;
    }

    private void validateCountryAttribute(CountryAttribute<?> countryAttribute) {
        String attributeName = countryAttribute.getName();
        // The prefix that AttributeUtils derives from the name must be exactly "country"; anything
        // else throws IllegalArgumentException.
        String attributePrefix = AttributeUtils.getAttributePrefix(attributeName);
        if (!attributePrefix.equals("country")) {
            throw new IllegalArgumentException("ERROR saving country attribute '" + attributeName
                    + "' because it does not have the proper prefixed name");
        }
    }

    private <V> DataColumnDirectoryDTO createCountryAttributeColumn(CountryAttribute<V> countryAttribute, IUserCredentials credentials)
            throws SQLException {

        // see if column aready exists
        DataColumnDirectoryDTO dto = dataColumnDirectoryManager.getDataColumnByDisplayName(countryAttribute.getName());

        // With no directory entry, a new unencrypted column is created in a MARKET_COUNTRY
        // configuration; otherwise the existing entry is passed to updateDataColumn with the new
        // description.
        if (dto == null) {
            LOG.debug("creating CountryAttribute column " + countryAttribute.getName());
            DataTableConfiguration tableConfig = new MarketCountryDataTableConfiguration();
            return dataColumnDirectoryManager.createDataColumn(tableConfig, countryAttribute.getName(),
                    countryAttribute.getDescription(), countryAttribute.getUnitType(), credentials, EncryptionType.NONE);

        } else {
            LOG.debug("updating CountryAttribute column " + countryAttribute.getName());
            return dataColumnDirectoryManager.updateDataColumn(countryAttribute.getDescription(), dto, credentials);
        }
    }

    @Override
    public void delete(String name, LocalDate date, IUserCredentials credentials) {
        // Deleting country attributes is not supported; callers always get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public void createEntity(AttributeEntity entity, IUserCredentials credentials) {
        DataTableConfiguration tableConfiguration = dataTableConfigurationFactory
                .getDataTableConfigurationForCountryAttribute(entity.getName());
        dataColumnDirectoryManager.createEntity(tableConfiguration, entity, credentials);
    }

    public AttributeEntity getEntity(String name, IUserCredentials credentials) {
        // The inherited validator is passed along so the directory applies the same name check as
        // the reads.
        return dataColumnDirectoryManager.getAttributeEntity(name, validator, credentials);
    }

    public Set<AttributeEntity> getEntities(Tag tag, Set<String> names, IUserCredentials userCredentials) {
        // A null or empty name set falls back to the tag-only overload.
        if (names == null || names.isEmpty()) {
            return getEntities(tag, userCredentials);
        }
        Set<String> namesToSearch = names;
        if (tag != null) {
            SortedSet<String> namesForTag = getNamesForTag(tag, userCredentials);
            // Guava returns a view of names present in both sets; for example names {a, b} and
            // tagged names {b, c} search only {b}.
            namesToSearch = Sets.intersection(namesForTag, namesToSearch);
        }
        return dataColumnDirectoryManager.getAttributeEntities(namesToSearch, userCredentials);
    }

    public Set<AttributeEntity> getEntities(Tag tag, IUserCredentials credentials) {
        // Without a tag, every entity of this table type is returned.
        if (tag == null) {
            return getEntities(credentials);
        } else {
            SortedSet<String> names = getNamesForTag(tag, credentials);
            return dataColumnDirectoryManager.getAttributeEntities(names, credentials);
        }
    }

    public Set<AttributeEntity> getEntities(IUserCredentials credentials) {
        List<DataTableType> dataTableTypes = Lists.newArrayList(DataTableType.MARKET_COUNTRY);
        return dataColumnDirectoryManager.getAttributeEntities(dataTableTypes, credentials);
    }

    public Set<CountryAttributeViewSummary> getCountryAttributeViewSummaries(IUserCredentials credentials) {
        List<DataTableType> dataTableTypes = Lists.newArrayList(DataTableType.MARKET_COUNTRY);
        return dataColumnDirectoryManager.getCountryAttributeViewSummaries(dataTableTypes, credentials);
    }

    public SortedSet<LocalDate> getCountryAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate,
            IUserCredentials credentials) {
        try {
            // Delegates to the occurrence manager and wraps any SQLException in a DataException.
            return dataColumnOccurrenceMgr.getAttributeDateRange(name, minDate, maxDate);
        } catch (SQLException e) {
            throw new DataException(String.format("Error while trying to get date range for currency attribute: '%s'", name), e);
        }
    }

    public void updateEntity(AttributeEntity entity, IUserCredentials credentials) {
        dataColumnDirectoryManager.updateAttributeEntity(entity, credentials);
    }
}
