/*
 * Caches currencies under Currency.getID through AbstractCollectionCache. Each reload also
 * rebuilds a map from numeric currency id to ISO code. getIdMap joins the two to key currencies by
 * numeric id.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.CurrencyDAO;
import com.teltavo.dataaccess.dto.CurrencyDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.currency.Currency;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CurrencyCache extends AbstractCollectionCache<Currency> implements ICurrencyCache {
	
	private static final Logger LOG = Logger.getLogger(CurrencyCache.class);
	private static final Function<Currency, String> TO_KEY = new Function<Currency, String>() {
		@Override
		public String apply(Currency input) {
			// getIdMap looks the cache up by ISO code, so its results depend on getID returning
			// the ISO code given to the Currency constructor.
			return input.getID();
		}
	};
	
	private final Map<Integer, String> currencyIdToIsoMap = Maps.newHashMap();
	@Inject
	private CurrencyDAO currencyDAO;

	@Inject
	public CurrencyCache(EventBus eventBus) {
		super("currencies", TO_KEY, eventBus);
	}

	protected void initCurrencyIdToIsoMap(List<CurrencyDTO> currencies) {
		synchronized (this) {
			currencyIdToIsoMap.clear();
			for(CurrencyDTO currency: currencies) {
				// If two rows share a currency id, the later row's ISO code wins.
				currencyIdToIsoMap.put(currency.getCurrencyId(),currency.getIsoCode());
			}
		}
	}

	@Override
	protected Collection<Currency> findAll() {
		LOG.debug("Starting to reload currency cache");
		Collection<Currency> results = new ArrayDeque<Currency>();
		try {
			List<CurrencyDTO> currencies = currencyDAO.findAll();
			initCurrencyIdToIsoMap(currencies);
			for (CurrencyDTO currency : currencies) {
				results.add(new Currency(currency.getIsoCode(), currency.getDescription()));
			}

			return results;
		} catch (SQLException e) {
			throw new DataException("Error retrieving currencies.", e);
		}
	}

	@Override
	public Map<Integer, Currency> getIdMap() {
		Map<Integer, Currency> idMap = Maps.newHashMap();	
		// getMap runs first to trigger any reload. The side map is then read under the lock that
		// initCurrencyIdToIsoMap and clear use.
		Map<String, Currency> map = getMap();
		synchronized (this) {
			for(Map.Entry<Integer, String> ids : currencyIdToIsoMap.entrySet()) {
				Currency currency = map.get(ids.getValue());
				// An id whose ISO code has no cached currency is still added, with a null value.
				// Example: id 7 → "EUR" with no "EUR" entry gives 7 → null.
				idMap.put(ids.getKey(), currency);
			}
		}
		return idMap;
	}
	
	@Override
	protected void clear() {
		synchronized (this) {
			// Cached currencies and the id map are cleared together under one lock.
			super.clear();
			currencyIdToIsoMap.clear();
		}
	}
}
