/*
 * Manages country records: reads are served from an injected cache, while saves and deletes go to
 * CountryDAO in batch calls. After a successful write the cache generation is increased with the
 * caller's username. Delete first checks every code against the cached countries and fails before
 * touching the database. CountryAttributeManager uses getByIsoCountryCode and getAsMap to validate
 * and resolve countries.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.CountryDAO;
import com.teltavo.dataaccess.dto.CountryDTO;
import com.teltavo.datacontroller.internal.cache.inner.ICountryCache;
import com.teltavo.db.commons.sql.exception.ForeignKeyException;
import com.teltavo.db.commons.sql.exception.UniqueException;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.country.Country;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class CountryManager implements IDataManagerSaveUnEncrypted<Country> {

    // The log4j Logger
    private static final Logger LOG = Logger.getLogger(CountryManager.class);

    private final CountryDAO countryDAO;

    private final ICountryCache countryCache;

    @Inject
    public CountryManager(CountryDAO countryDAO, ICountryCache countryCache) {
        this.countryDAO = countryDAO;
        this.countryCache = countryCache;
    }

    public SortedSet<Country> getSet(Set<String> isoCodes) {
        // A null or empty code set returns all cached countries; either way the result is sorted
        // by Country's natural ordering.
        if (CollectionUtils.isEmpty(isoCodes)) {
            return Sets.newTreeSet(countryCache.getAll());
        }
        return Sets.newTreeSet(countryCache.getSome(isoCodes));
    }

    public Country getByIsoCountryCode(String isoCountryCode) {
        return countryCache.getByIsoCode(isoCountryCode);
    }

    public void delete(String isoCountryCode, IUserCredentials credentials) {
        // A single code is wrapped in a set so it follows the same validation and batch path.
        delete(Sets.newHashSet(isoCountryCode), credentials);
    }

    public void delete(Set<String> isoCountryCodes, IUserCredentials credentials) {
        try {
            // Validations
            validateIsoCountryCodes(isoCountryCodes);
            deleteByIsoCountryCodes(isoCountryCodes);
        } catch (ForeignKeyException e) {
            String message = "Error deleting country from database. The country is in use.";
            LOG.warn("Error deleting country from database. The country is in use.", e);
            throw new DataException("Error deleting country from database. The country is in use.");
        } catch (SQLException e) {
            throw new DataException(e);
        }

        // Reached only when the delete succeeded, since every failure above throws.
        countryCache.increaseGeneration(credentials.getUsername());
    }

    private void validateIsoCountryCodes(Set<String> isoCountryCodes) {
        Set<Country> allCountries = countryCache.getAll();
        // Each code must equal some cached country's two-letter code, otherwise
        // ModelObjectNotFoundException names the code.
        isoCountryCodes.forEach(isoCountryCode -> {
            Country country = allCountries.stream()
                    .filter(t -> (t.getIsoCountryCode2().equals(isoCountryCode) || t.getIsoCountryCode2().equals(isoCountryCode)))
                    .findFirst().orElseThrow(
                            () -> new ModelObjectNotFoundException(String.format("Country %s does not exist in database", isoCountryCode)));
        });
    }

    @Override
    public void save(Country country, IUserCredentials credentials) {
        // A single save goes through the batch path with a one-element set.
        saveSet(Sets.newHashSet(country), credentials);
    }

    @Override
    public void saveSet(Set<? extends Country> countries, IUserCredentials credentials) {

        List<CountryDTO> dtos = new ArrayList<>();
        for (Country country : countries) {
            CountryDTO countryDTO = createCountryDto(country);

            dtos.add(countryDTO);
            LOG.info("Country " + country.getIsoCountryCode2() + " " + country.getDescription() + " to be saved into database");
        }
        try {
            // One batch call for all countries; a unique constraint violation on ISO code or
            // description becomes an IllegalArgumentException.
            countryDAO.saveOrUpdateBatch(dtos);
        } catch (UniqueException ex) {
            throw new IllegalArgumentException("Cannot save country because one of isocode or description already exist on database.",
                    ex);
        } catch (SQLException e) {
            // As in CountryAttributeManager, the chained next exception's message is preferred
            // when present.
            String message = e.getNextException() != null ? e.getNextException().getMessage() : e.getMessage();
            throw new DataException("Error saving Countries in a batch: " + message, e);
        }

        // Credentials must be non-null here, since the username is read to bump the cache
        // generation.
        countryCache.increaseGeneration(credentials.getUsername());
    }

    protected Map<String, Country> getAsMap() {
        // Keyed by two-letter code; CountryAttributeManager uses it to turn stored codes back into
        // Country objects.
        Map<String, Country> countryMap = Maps.newHashMap();
        Set<Country> countries = countryCache.getAll();
        for (Country country : countries) {
            countryMap.put(country.getIsoCountryCode2(), country);
        }
        return countryMap;
    }

    private void deleteByIsoCountryCodes(Set<String> isoCountryCodes) throws SQLException {
        countryDAO.deleteByIsoCode2sInBatch(isoCountryCodes);
    }

    private CountryDTO createCountryDto(Country country) {
        CountryDTO countryDTO = new CountryDTO();
        countryDTO.setIsoCountryCode2(country.getIsoCountryCode2());
        countryDTO.setIsoCountryCode3(country.getIsoCountryCode3());
        countryDTO.setDescription(country.getDescription());
        countryDTO.setGmtOffset(country.getGmtOffset());
        return countryDTO;
    }

}
