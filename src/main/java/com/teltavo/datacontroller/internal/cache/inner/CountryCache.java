/*
 * Caches countries under their three-letter ISO code through AbstractCollectionCache. Each reload
 * also rebuilds a map from two-letter to three-letter codes, so getByIsoCode accepts either form.
 * clear empties both maps.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.CountryDAO;
import com.teltavo.dataaccess.dto.CountryDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.country.Country;
import com.teltavo.model.country.CountryFactory;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CountryCache extends AbstractCollectionCache<Country> implements ICountryCache {
	
	private static final Logger LOG = Logger.getLogger(CountryCache.class);
	private static final Function<Country, String> TO_KEY = new Function<Country, String>() {
		
		@Override
		public String apply(Country input) {
			// The three-letter code is the cache key, so lookups by two-letter code must go
			// through iso2toIso3Map.
			return input.getIsoCountryCode3();
		}
	};

	
	private final Map<String, String> iso2toIso3Map = Maps.newHashMap();
	@Inject
	private CountryDAO countryDAO;

	@Inject
	public CountryCache(EventBus eventBus) {
		super("countries", TO_KEY, eventBus);
	}

	private void initIso2toIso3Map(List<CountryDTO> countries) {
		synchronized (this) {
			iso2toIso3Map.clear();
			for(CountryDTO country : countries) {
				// Rows with an empty two-letter code are left out of the side map but are still
				// cached under their three-letter code.
				if (StringUtils.isNotEmpty(country.getIsoCountryCode2())) {
					iso2toIso3Map.put(country.getIsoCountryCode2(), country.getIsoCountryCode3());
				}
			}
		}
	}
	
	@Override
	protected Collection<Country> findAll() {
		LOG.debug("Starting to reload country cache");
		Collection<Country> results = new ArrayDeque<Country>();
		
		try {
			List<CountryDTO> countries = countryDAO.findAll();
			// The side map is filled from the same rows, before the Country objects are built.
			initIso2toIso3Map(countries);
			
			for(CountryDTO country : countries) {
				results.add(CountryFactory.getCountry(country.getIsoCountryCode2(), country.getIsoCountryCode3(), country.getDescription(), country.getGmtOffset()));
			}
			
			return results;
		} catch (SQLException e) {
			throw new DataException("Error retrieving countries.", e);
		}
	}
	
	/**
	 * Gets country object using iso code.
	 * 
	 * @param isoCountryCode iso 2 or iso 3 country code.
	 * @return Country object
	 */
	@Override
	public Country getByIsoCode(String isoCountryCode) {
		// getMap runs first so any reload, and with it the side map refill, happens before the
		// side map is read. The result is a copy of the cache.
		Map<String, Country> mapByIsoCode3 = getMap();
		
		String code = getIsoCode3(isoCountryCode);

		// Example: "US" maps to "USA" and finds that country. "USA" is not a two-letter key, so
		// code is null and the input is looked up directly as a three-letter code.
		if (StringUtils.isNotEmpty(code)) {
			return mapByIsoCode3.get(code);
		}
		
		return mapByIsoCode3.get(isoCountryCode);
	}

	private String getIsoCode3(String isoCountryCode) {
		synchronized (this) {
			// Locked because initIso2toIso3Map and clear change this map under the same monitor.
			return iso2toIso3Map.get(isoCountryCode);	
		}
	}
	
	@Override
	protected void clear() {
		synchronized (this) {
			// Both maps are cleared under one lock, so a reader never sees a cleared cache
			// alongside a full code map.
			super.clear();
			iso2toIso3Map.clear();
		}
	}
}
