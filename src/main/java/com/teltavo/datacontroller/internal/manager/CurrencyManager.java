/*
 * Manages currencies by pairing a cache for reads with a DAO for writes. Lookups and the full set
 * come from the cache, except that get() first asks CurrencyFactory. saveSet inserts only the
 * currencies the cache does not already hold, and deleteCurrency first checks that the code is
 * present in the cache. Each successful insert or delete then calls increaseGeneration on the
 * cache with the acting user's name. getId and getCurrencyDTOMap query the DAO directly and skip
 * the cache.
 */
package com.teltavo.datacontroller.internal.manager;

import com.teltavo.dataaccess.dao.CurrencyDAO;
import com.teltavo.dataaccess.dto.CurrencyDTO;
import com.teltavo.datacontroller.internal.cache.inner.ICurrencyCache;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class CurrencyManager implements IDataManagerSaveUnEncrypted<Currency>{
  private final CurrencyDAO currencyDAO_;
  private final ICurrencyCache currencyCache;

  @Inject
  public CurrencyManager(CurrencyDAO currencyDAO, ICurrencyCache currencyCache) {
    currencyDAO_ = currencyDAO;
    this.currencyCache = currencyCache;
  }

  public Set<Currency> getSet() {
    return currencyCache.getAll();
  }

  /**
   * Codes CurrencyFactory already knows are built by the factory with a null second argument; any
   * other code is looked up in the cache.
   */
  public Currency get(String isoCode) {
    if (CurrencyFactory.currencyCodeExists(isoCode)) {
      return CurrencyFactory.getCurrency(isoCode, null);
    } else {
      return currencyCache.get(isoCode);
    }
  }

  public Map<Integer, Currency> getIdMap() {
    return currencyCache.getIdMap();
  }

  @Override
  public void saveSet(Set<? extends Currency> currencies, IUserCredentials credentials) {
    try {
      // Currencies the cache already has are dropped here, so saving an existing currency inserts
      // nothing.
      Set<Currency> currenciesNotInTable = getCurrenciesNotInTable(currencies);
      List<CurrencyDTO> dtos = Lists.newLinkedList();
      for (Currency currency : currenciesNotInTable) {
        CurrencyDTO dto = createCurrencyDto(currency);
        dtos.add(dto);
      }

      // The generation is raised only when rows were inserted, so a set made up entirely of
      // existing currencies changes nothing.
      if (!dtos.isEmpty()) {
        currencyDAO_.insertBatch(dtos);
        currencyCache.increaseGeneration(credentials.getUsername());
      }
    } catch (SQLException e) {
      throw new DataException("Error saving Currencies", e);
    }
  }

  @Override
  public void save(Currency currency, IUserCredentials credentials) {
    // Wraps the single currency in a set and reuses saveSet; Guava's newTreeSet requires Currency
    // to be Comparable.
    Set<Currency> currencies = Sets.newTreeSet();
    currencies.add(currency);
    saveSet(currencies, credentials);
  }

  public void deleteCurrency(String currencyCode, IUserCredentials userCredentials) {
    try {
      // The existence check runs before the DAO delete, so an unknown code throws
      // ModelObjectNotFoundException and the table is never touched.
      validateCountryCode(currencyCode);
      currencyDAO_.deleteByIsoCode(currencyCode);
      currencyCache.increaseGeneration(userCredentials.getUsername());
    } catch (SQLException e) {
      throw new DataException(e);
    }
  }

  /**
   * Scans every cached currency for one whose ID equals the code and throws
   * ModelObjectNotFoundException naming the code if none matches.
   */
  private void validateCountryCode(String currencyCode) {
    Set<Currency> allCountries = currencyCache.getAll();
    allCountries.stream().filter(currency -> (currency.getID().equals(currencyCode)))
                   .findFirst()
                   .orElseThrow(() -> new ModelObjectNotFoundException(
      String.format("Currency %s does not exist in database", currencyCode)));
  }

  protected Map<String, Currency> getAsMap() {
    return currencyCache.getMap();
  }

  /**
   * Builds a map from ISO code to DTO over every row the DAO returns; if two rows share an ISO
   * code, the later one wins, and the result is read-only.
   */
  protected Map<String, CurrencyDTO> getCurrencyDTOMap() {
    Map<String, CurrencyDTO> currencies = Maps.newHashMap();

    List<CurrencyDTO> currencyDtos = null;
    try {
      currencyDtos = currencyDAO_.findAll();
    } catch (SQLException e) {
      throw new DataException("Error getting Currencies", e);
    }
    for (CurrencyDTO dto : currencyDtos) {
      currencies.put(dto.getIsoCode(), dto);
    }

    return Collections.unmodifiableMap(currencies);
  }

  /**
   * Collects the input IDs, asks the cache for those it holds, and returns the read-only
   * difference; for example, input {USD, XYZ} with only USD cached yields {XYZ}.
   */
  private Set<Currency> getCurrenciesNotInTable(Set<? extends Currency> currencies) throws SQLException {
    Set<String> names = Sets.newHashSet();
    for (Currency currency : currencies) {
      names.add(currency.getID());
    }
    Set<Currency> allInTable = currencyCache.getSome(names);
    return Collections.unmodifiableSet(Sets.difference(currencies, allInTable));
  }

  private CurrencyDTO createCurrencyDto(Currency currency) {
    CurrencyDTO dto = new CurrencyDTO();
    dto.setIsoCode(currency.getID());
    dto.setDescription(currency.getDescription());
    return dto;
  }

  /**
   * Returns null when no row has the currency's ISO code and wraps any SQLException in a
   * DataException.
   */
  public Integer getId(Currency currency) {
    try {
      CurrencyDTO dto = currencyDAO_.findByIsoCode(currency.getID());
      return (dto == null) ? null : dto.getCurrencyId();
    } catch (SQLException e) {
      throw new DataException("Error retrieving currency " + currency.getID(), e);
    }
  }
}
