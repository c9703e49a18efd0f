/*
 * Answers currency queries directly from CurrencyDAO, keeping nothing between calls. getAll,
 * getIdMap and getMap each load the full table through findAll, and getSome builds on getMap, so a
 * single getSome call reads every currency. DTOs become Currency objects through getCurrency, and
 * SQL failures surface as an unchecked DataException.
 */
package com.teltavo.datacontroller.internal.cache.inner;

import com.teltavo.dataaccess.dao.CurrencyDAO;
import com.teltavo.dataaccess.dto.CurrencyDTO;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.currency.Currency;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DisabledCurrencyCache extends DisabledCache implements ICurrencyCache
{
   @Inject
   private CurrencyDAO currencyDAO;      

   @Inject
   public DisabledCurrencyCache(EventBus eventBus)
   {
      super("currencies");
   }

   @Override
   public Map<Integer, Currency> getIdMap()
   {
      Map<Integer, Currency> map = new HashMap<Integer, Currency>();
      List<CurrencyDTO> all = findAll();
      for (CurrencyDTO dto : all)
      {
         // Keyed by the DTO's currency id; if two rows share an id, the later one in the DAO's
         // list wins.
         map.put(dto.getCurrencyId(), getCurrency(dto));
      }
      return map;
   }
   
   @Override
   public Currency get(String isoCode)
   {
      try
      {
         CurrencyDTO dto = currencyDAO.findByIsoCode(isoCode);
         // getCurrency maps a null DTO to null, so an unknown code yields null rather than an
         // exception.
         return getCurrency(dto);         
      }
      catch (SQLException e)
      {
         throw new DataException("Error retrieving currency " + isoCode, e);
      }
   }

   @Override
   public Set<Currency> getSome(Set<String> names)
   {
      Set<Currency> assets = new HashSet<Currency>();      
      // An empty request returns an empty set without touching the database; names absent from the
      // map are skipped silently.
      if (!names.isEmpty())
      {
         Map<String, Currency> map = getMap();
         for (String symbol : names)
         {
            Currency asset = map.get(symbol);
            if (asset != null)
            {
               assets.add(asset);
            }
         }
      }
      return assets;
   }

   @Override
   public Set<Currency> getAll()
   {
      Set<Currency> results = new HashSet<Currency>();
      List<CurrencyDTO> currencies = findAll();
      for (CurrencyDTO dto : currencies)
      {
         results.add(getCurrency(dto));
      }            
      return results;
   }

   private Currency getCurrency(CurrencyDTO dto)
   {
      return (dto == null) ? null : new Currency(dto.getIsoCode(), dto.getDescription());      
   }
  
   private List<CurrencyDTO> findAll()
   {
      try
      {
         return currencyDAO.findAll();
      }
      catch (SQLException e)
      {
         throw new DataException("Error retrieving currencies.", e);
      }   
   }

   @Override
   public Map<String, Currency> getMap()
   {
      Map<String, Currency> map = new HashMap<String, Currency>();
      Set<Currency> all = getAll();
      for (Currency currency : all)
      {
         // Keyed by Currency.getID rather than the DTO's numeric id; entries with equal IDs
         // overwrite earlier ones.
         map.put(currency.getID(), currency);
      }
      return map;
   }
}
